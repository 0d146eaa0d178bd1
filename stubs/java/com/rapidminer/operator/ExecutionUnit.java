// Stand-in for the host program RapidMiner Studio (com.rapidminer.operator.ExecutionUnit).
package com.rapidminer.operator;

import com.rapidminer.Process;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.InputPorts;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.OutputPorts;
import com.rapidminer.operator.ports.PortOwner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One subprocess of an {@link OperatorChain}: its operators in order, and its own ports. Inner
 * sources hand the chain's inputs into the subprocess; inner sinks take its results out.
 */
public class ExecutionUnit {

    private final OperatorChain enclosingOperator;
    private final String name;
    private final List<Operator> operators = new ArrayList<>();
    private final OutputPorts innerSources;
    private final InputPorts innerSinks;

    public ExecutionUnit(OperatorChain enclosingOperator, String name, List<String> sources, List<String> sinks) {
        this.enclosingOperator = enclosingOperator;
        this.name = name;
        PortOwner owner = new PortOwner() {
            @Override
            public Operator getOperator() {
                // The inner ports' owner gives no operator in this stub, whereas in Studio it
                // gives the enclosing operator chain.
                return null;
            }

            @Override
            public ExecutionUnit getConnectionContext() {
                return ExecutionUnit.this;
            }
        };
        this.innerSources = new OutputPorts(owner, sources);
        this.innerSinks = new InputPorts(owner, sinks);
    }

    public String getName() {
        return name;
    }

    public OperatorChain getEnclosingOperator() {
        return enclosingOperator;
    }

    public List<Operator> getOperators() {
        return Collections.unmodifiableList(operators);
    }

    public int getIndexOfOperator(Operator operator) {
        return operators.indexOf(operator);
    }

    public OutputPorts getInnerSources() {
        return innerSources;
    }

    public InputPorts getInnerSinks() {
        return innerSinks;
    }

    /** Adds the operator at the end. */
    public void addOperator(Operator operator) {
        addOperator(operator, operators.size());
    }

    /**
     * Adds the operator at {@code index}, taking it out of any subprocess it was in. Its name is
     * made unique within the process.
     */
    public void addOperator(Operator operator, int index) {
        operator.remove();
        operators.add(index, operator);
        operator.setExecutionUnit(this);
        if (getEnclosingOperator().getProcess() != null) {
            operator.rename(operator.getName());
        }
    }

    void removeOperator(Operator operator) {
        for (InputPort p : operator.getInputPorts().getAllPorts()) {
            p.disconnect();
        }
        for (OutputPort p : operator.getOutputPorts().getAllPorts()) {
            p.disconnect();
        }
        operators.remove(operator);
        operator.setExecutionUnit(null);
    }

    /**
     * Runs the enabled operators along their connections: an operator runs after every operator
     * feeding it; otherwise the subprocess order holds. Stops between operators once the process
     * was asked to stop.
     */
    public void execute() throws OperatorException {
        Process process = enclosingOperator.getProcess();
        for (Operator op : executionOrder()) {
            if (process != null && process.shouldStop()) {
                throw new ProcessStoppedException();
            }
            op.execute();
        }
    }

    private List<Operator> executionOrder() {
        Map<Operator, Set<Operator>> feeders = new HashMap<>();
        for (Operator op : operators) {
            Set<Operator> in = new LinkedHashSet<>();
            for (InputPort p : op.getInputPorts().getAllPorts()) {
                Operator from = p.getSource() == null ? null : p.getSource().getPorts().getOwner().getOperator();
                if (from != null && from != op && from.isEnabled()) {
                    in.add(from);
                }
            }
            feeders.put(op, in);
        }
        List<Operator> order = new ArrayList<>();
        List<Operator> left = new ArrayList<>();
        for (Operator op : operators) {
            if (op.isEnabled()) {
                left.add(op);
            }
        }
        while (!left.isEmpty()) {
            Operator next = null;
            for (Operator op : left) {
                if (order.containsAll(feeders.get(op))) {
                    next = op;
                    break;
                }
            }
            // A cycle: run the rest in subprocess order.
            if (next == null) {
                order.addAll(left);
                break;
            }
            order.add(next);
            left.remove(next);
        }
        return order;
    }

    void clearData() {
        for (OutputPort p : innerSources.getAllPorts()) {
            p.deliver(null);
        }
        for (Operator op : operators) {
            op.clearData();
        }
    }

    void appendXML(StringBuilder sb, String indent) {
        sb.append(indent).append("<process expanded=\"true\">\n");
        for (Operator op : operators) {
            op.appendXML(sb, indent + "  ");
        }
        for (Operator op : operators) {
            for (OutputPort p : op.getOutputPorts().getAllPorts()) {
                appendConnect(sb, indent + "  ", op, p);
            }
        }
        for (OutputPort p : innerSources.getAllPorts()) {
            appendConnect(sb, indent + "  ", null, p);
        }
        sb.append(indent).append("</process>\n");
    }

    private static void appendConnect(StringBuilder sb, String indent, Operator from, OutputPort p) {
        if (!p.isConnected()) {
            return;
        }
        Operator to = p.getDestination().getPorts().getOwner().getOperator();
        sb.append(indent).append("<connect");
        if (from != null) {
            sb.append(" from_op=\"").append(Operator.escape(from.getName())).append('"');
        }
        sb.append(" from_port=\"").append(Operator.escape(p.getName())).append('"');
        if (to != null) {
            sb.append(" to_op=\"").append(Operator.escape(to.getName())).append('"');
        }
        sb.append(" to_port=\"").append(Operator.escape(p.getDestination().getName())).append("\"/>\n");
    }
}
