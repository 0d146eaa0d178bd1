// Stand-in for the host program RapidMiner Studio (com.rapidminer.operator.Operator).
package com.rapidminer.operator;

import com.rapidminer.Process;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.InputPorts;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.OutputPorts;
import com.rapidminer.operator.ports.PortOwner;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.Parameters;

import java.util.List;

/**
 * One step of a process: a named instance of an operator key with parameters and ports.
 *
 * <p>Writing an operator for the registry (the {@code class} field of an entry in
 * {@code com/rapidminer/resources/operators.json}): extend this class (or {@link OperatorChain}),
 * give it a public constructor taking the {@link OperatorDescription}, and override
 * {@link #doWork()}. There, read parameters with {@link #getParameterAsString(String)} (set
 * value, else the declared default), read inputs with {@code getInputPorts().getPortByName(..)
 * .getData()} (the connected output's object, or null) and hand results on with
 * {@code getOutputPorts().getPortByName(..).deliver(object)}. Throw an
 * {@link OperatorException} to fail; the engine sets this operator on it, so
 * {@link OperatorException#getOperator()} names it.</p>
 */
public class Operator {

    private final OperatorDescription description;
    private final Parameters parameters;
    private final InputPorts inputPorts;
    private final OutputPorts outputPorts;
    private String name;
    private boolean enabled = true;
    private ExecutionUnit executionUnit;

    public Operator(OperatorDescription description) {
        this.description = description;
        this.name = description.getName();
        this.parameters = new Parameters(description.getParameterTypes());
        PortOwner owner = new PortOwner() {
            @Override
            public Operator getOperator() {
                return Operator.this;
            }

            @Override
            public ExecutionUnit getConnectionContext() {
                return executionUnit;
            }
        };
        this.inputPorts = new InputPorts(owner, description.getInputPortNames());
        this.outputPorts = new OutputPorts(owner, description.getOutputPortNames());
    }

    public OperatorDescription getOperatorDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    /**
     * Renames the operator. Within a process the name is made unique (a taken name gets
     * {@code " (2)"}, {@code " (3)"}, ...).
     *
     * @return the name the operator now has
     */
    public String rename(String newName) {
        Process process = getProcess();
        this.name = process == null ? newName : process.uniqueName(newName, this);
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public List<ParameterType> getParameterTypes() {
        return description.getParameterTypes();
    }

    public void setParameter(String key, String value) {
        parameters.setParameter(key, value);
    }

    /** The set value of {@code key}, else its declared default, else null. */
    public String getParameterAsString(String key) {
        return parameters.getParameter(key);
    }

    public InputPorts getInputPorts() {
        return inputPorts;
    }

    public OutputPorts getOutputPorts() {
        return outputPorts;
    }

    /** The subprocess holding this operator, or null when it is in none. */
    public ExecutionUnit getExecutionUnit() {
        return executionUnit;
    }

    void setExecutionUnit(ExecutionUnit unit) {
        this.executionUnit = unit;
    }

    /** The process this operator belongs to, or null. */
    public Process getProcess() {
        return executionUnit == null ? null : executionUnit.getEnclosingOperator().getProcess();
    }

    /** Removes the operator and its connections from its subprocess. */
    public void remove() {
        if (executionUnit != null) {
            executionUnit.removeOperator(this);
        }
    }

    /**
     * The work of one run. The default hands the inputs on: the first input's data to the first
     * output, the second to the second, and so on.
     */
    public void doWork() throws OperatorException {
        List<InputPort> in = inputPorts.getAllPorts();
        List<OutputPort> out = outputPorts.getAllPorts();
        for (int i = 0; i < Math.min(in.size(), out.size()); i++) {
            out.get(i).deliver(in.get(i).getData());
        }
    }

    /** Runs {@link #doWork()}; a failure comes out as an exception naming this operator. */
    public void execute() throws OperatorException {
        try {
            doWork();
        } catch (OperatorException e) {
            if (e.getOperator() == null) {
                e.setOperator(this);
            }
            throw e;
        } catch (RuntimeException e) {
            OperatorException oe = new OperatorException(getName() + ": " + e, e);
            oe.setOperator(this);
            throw oe;
        }
    }

    /** Forgets the data on all ports, before a run. */
    void clearData() {
        for (OutputPort p : outputPorts.getAllPorts()) {
            p.deliver(null);
        }
    }

    /** This operator as a process XML {@code <operator>} element. */
    public String getXML(boolean hideDefault) {
        // The hideDefault argument is ignored in this stub, so every defined parameter is written;
        // RapidMiner leaves out default-valued parameters when it is true.
        StringBuilder sb = new StringBuilder();
        appendXML(sb, "");
        return sb.toString();
    }

    void appendXML(StringBuilder sb, String indent) {
        StringBuilder inner = new StringBuilder();
        for (String key : parameters.getDefinedKeys()) {
            Object v = parameters.getRawValue(key);
            if (v instanceof Parameters.ListValue lv) {
                inner.append(indent).append("  <").append(lv.tag).append(" key=\"").append(escape(key)).append("\">\n");
                for (String[] e : lv.entries) {
                    inner.append(indent).append("    <parameter key=\"").append(escape(e[0]))
                            .append("\" value=\"").append(escape(e[1])).append("\"/>\n");
                }
                inner.append(indent).append("  </").append(lv.tag).append(">\n");
            } else {
                inner.append(indent).append("  <parameter key=\"").append(escape(key))
                        .append("\" value=\"").append(escape(v.toString())).append("\"/>\n");
            }
        }
        appendInnerXML(inner, indent + "  ");
        sb.append(indent).append("<operator activated=\"").append(enabled)
                .append("\" class=\"").append(escape(description.getKey()))
                .append("\" name=\"").append(escape(name)).append('"');
        if (inner.length() == 0) {
            sb.append("/>\n");
        } else {
            sb.append(">\n").append(inner).append(indent).append("</operator>\n");
        }
    }

    /** Chains add their subprocesses here. */
    void appendInnerXML(StringBuilder sb, String indent) {
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\n' -> sb.append("&#10;");
                case '\r' -> sb.append("&#13;");
                case '\t' -> sb.append("&#9;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return name + " (" + description.getKey() + ")";
    }
}
