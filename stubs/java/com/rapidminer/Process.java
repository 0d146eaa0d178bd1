// Stand-in for the host program RapidMiner Studio (com.rapidminer.Process).
package com.rapidminer;

import com.rapidminer.operator.ExecutionUnit;
import com.rapidminer.operator.IOContainer;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorChain;
import com.rapidminer.operator.OperatorCreationException;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessRootOperator;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.parameter.Parameters;
import com.rapidminer.tools.OperatorService;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A process: the root operator with its tree, read from and written to process XML, and run by
 * a plain engine ({@link #run()}).
 *
 * <p>XML: a {@code <process>} document holding one {@code <operator class="process">}; each
 * {@code <operator>} has {@code class}, {@code name} and {@code activated}, {@code <parameter
 * key value>}, {@code <list>}/{@code <enumeration>} and one {@code <process>} per subprocess,
 * which holds its operators and {@code <connect from_op from_port to_op to_port>} elements (no
 * {@code from_op}/{@code to_op}: the subprocess' own port). A key the registry does not know
 * gives a placeholder operator with the ports the connections name.</p>
 */
public class Process {

    private final ProcessRootOperator rootOperator;
    private ProcessLocation processLocation;
    private volatile boolean stopRequested;

    /** A new empty process. */
    public Process() {
        rootOperator = newRoot();
    }

    /** The process the XML describes. */
    public Process(String xml) throws IOException {
        Element doc;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document d = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            doc = d.getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Cannot parse process XML: " + e.getMessage(), e);
        }
        Element rootElement = null;
        if (doc.getTagName().equals("process")) {
            for (Element e : children(doc, "operator")) {
                rootElement = e;
            }
        }
        if (rootElement == null || !"process".equals(rootElement.getAttribute("class"))) {
            throw new IOException("The document must be a <process> holding one <operator class=\"process\">.");
        }
        rootOperator = newRoot();
        readOperator(rootElement, rootOperator);
    }

    private ProcessRootOperator newRoot() {
        try {
            ProcessRootOperator root = (ProcessRootOperator) OperatorService.createOperator("process");
            root.setProcess(this);
            return root;
        } catch (OperatorCreationException e) {
            throw new IllegalStateException("The operator registry has no root operator", e);
        }
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && e.getTagName().equals(tag)) {
                out.add(e);
            }
        }
        return out;
    }

    private void readOperator(Element element, Operator op) throws IOException {
        op.rename(element.getAttribute("name").isEmpty() ? op.getName() : element.getAttribute("name"));
        op.setEnabled(!"false".equals(element.getAttribute("activated")));
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element e)) {
                continue;
            }
            if (e.getTagName().equals("parameter")) {
                op.setParameter(e.getAttribute("key"), e.getAttribute("value"));
            } else if (e.getTagName().equals("list") || e.getTagName().equals("enumeration")) {
                List<String[]> entries = new ArrayList<>();
                for (Element p : children(e, "parameter")) {
                    entries.add(new String[] {p.getAttribute("key"), p.getAttribute("value")});
                }
                op.getParameters().setListParameter(e.getAttribute("key"),
                        new Parameters.ListValue(e.getTagName(), entries));
            }
        }
        List<Element> units = children(element, "process");
        if (!units.isEmpty() && !(op instanceof OperatorChain)) {
            throw new IOException("Operator '" + op.getName() + "' (" + op.getOperatorDescription().getKey()
                    + ") has no subprocesses.");
        }
        for (int i = 0; i < units.size(); i++) {
            OperatorChain chain = (OperatorChain) op;
            if (i >= chain.getNumberOfSubprocesses()) {
                throw new IOException("Operator '" + op.getName() + "' has only "
                        + chain.getNumberOfSubprocesses() + " subprocess(es).");
            }
            readUnit(units.get(i), chain.getSubprocess(i));
        }
    }

    private void readUnit(Element element, ExecutionUnit unit) throws IOException {
        for (Element e : children(element, "operator")) {
            String key = e.getAttribute("class");
            Operator op;
            try {
                op = OperatorService.createOperator(key);
            } catch (OperatorCreationException ex) {
                op = new Operator(OperatorDescription.unknown(key));
            }
            unit.addOperator(op);
            readOperator(e, op);
        }
        for (Element c : children(element, "connect")) {
            OutputPort from;
            InputPort to;
            String fromOp = c.getAttribute("from_op");
            String toOp = c.getAttribute("to_op");
            String fromPort = c.getAttribute("from_port");
            String toPort = c.getAttribute("to_port");
            from = fromOp.isEmpty() ? unit.getInnerSources().getPortByName(fromPort)
                    : operatorIn(unit, fromOp).getOutputPorts().getPortByName(fromPort);
            to = toOp.isEmpty() ? unit.getInnerSinks().getPortByName(toPort)
                    : operatorIn(unit, toOp).getInputPorts().getPortByName(toPort);
            if (from == null || to == null) {
                throw new IOException("Unknown port in <connect>: "
                        + (from == null ? (fromOp.isEmpty() ? "subprocess source" : fromOp) + "." + fromPort
                                : (toOp.isEmpty() ? "subprocess sink" : toOp) + "." + toPort));
            }
            try {
                from.connectTo(to);
            } catch (IllegalStateException ex) {
                throw new IOException(ex.getMessage(), ex);
            }
        }
    }

    private static Operator operatorIn(ExecutionUnit unit, String name) throws IOException {
        for (Operator op : unit.getOperators()) {
            if (op.getName().equals(name)) {
                return op;
            }
        }
        throw new IOException("<connect> names operator '" + name + "', which is not in subprocess '"
                + unit.getName() + "'.");
    }

    public ProcessRootOperator getRootOperator() {
        return rootOperator;
    }

    /** Every operator of the process, the root first, then depth first in subprocess order. */
    public List<Operator> getAllOperators() {
        List<Operator> out = new ArrayList<>();
        collect(rootOperator, out);
        return out;
    }

    private static void collect(Operator op, List<Operator> out) {
        out.add(op);
        if (op instanceof OperatorChain chain) {
            for (ExecutionUnit unit : chain.getSubprocesses()) {
                for (Operator child : unit.getOperators()) {
                    collect(child, out);
                }
            }
        }
    }

    /** The operator with this exact name, or null. */
    public Operator getOperator(String name) {
        for (Operator op : getAllOperators()) {
            if (op.getName().equals(name)) {
                return op;
            }
        }
        return null;
    }

    /** {@code name}, or with {@code " (2)"}, {@code " (3)"}, ... when another operator has it. */
    public String uniqueName(String name, Operator self) {
        String candidate = name;
        for (int i = 2; takenByOther(candidate, self); i++) {
            candidate = name + " (" + i + ")";
        }
        return candidate;
    }

    private boolean takenByOther(String name, Operator self) {
        for (Operator op : getAllOperators()) {
            if (op != self && op.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    public ProcessLocation getProcessLocation() {
        return processLocation;
    }

    public void setProcessLocation(ProcessLocation processLocation) {
        this.processLocation = processLocation;
    }

    /**
     * Runs the process: the operators of each subprocess along their connections, data passing
     * through the ports.
     *
     * @return the objects on the connected result ports of the main subprocess, in port order
     * @throws OperatorException when an operator fails ({@code getOperator()} names it), or a
     *         {@link com.rapidminer.operator.ProcessStoppedException} after {@link #stop()}
     */
    public IOContainer run() throws OperatorException {
        stopRequested = false;
        rootOperator.clearAllData();
        rootOperator.execute();
        List<Object> results = new ArrayList<>();
        for (InputPort sink : rootOperator.getSubprocess(0).getInnerSinks().getAllPorts()) {
            if (sink.getData() != null) {
                results.add(sink.getData());
            }
        }
        return new IOContainer(results);
    }

    /** Asks a running process to stop before its next operator. */
    public void stop() {
        stopRequested = true;
    }

    /** Whether {@link #stop()} was asked since the run began. */
    public boolean shouldStop() {
        return stopRequested;
    }

    @Override
    public String toString() {
        return processLocation != null ? processLocation.toString() : rootOperator.getName();
    }
}
