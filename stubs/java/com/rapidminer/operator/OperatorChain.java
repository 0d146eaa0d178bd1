// Stand-in for the host program RapidMiner Studio (com.rapidminer.operator.OperatorChain).
package com.rapidminer.operator;

import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An operator holding subprocesses, as its description declares them. */
public class OperatorChain extends Operator {

    private final List<ExecutionUnit> subprocesses = new ArrayList<>();

    public OperatorChain(OperatorDescription description) {
        super(description);
        for (OperatorDescription.Subprocess s : description.getSubprocesses()) {
            subprocesses.add(new ExecutionUnit(this, s.name, s.sources, s.sinks));
        }
    }

    public List<ExecutionUnit> getSubprocesses() {
        return Collections.unmodifiableList(subprocesses);
    }

    public ExecutionUnit getSubprocess(int index) {
        return subprocesses.get(index);
    }

    public int getNumberOfSubprocesses() {
        return subprocesses.size();
    }

    /**
     * Runs each subprocess in turn, each getting the chain's inputs on its inner sources in
     * order; the chain's outputs take the last subprocess' inner sinks in order.
     */
    @Override
    public void doWork() throws OperatorException {
        List<InputPort> in = getInputPorts().getAllPorts();
        List<OutputPort> out = getOutputPorts().getAllPorts();
        for (ExecutionUnit unit : subprocesses) {
            List<OutputPort> sources = unit.getInnerSources().getAllPorts();
            for (int i = 0; i < Math.min(in.size(), sources.size()); i++) {
                sources.get(i).deliver(in.get(i).getData());
            }
            unit.execute();
        }
        if (!subprocesses.isEmpty()) {
            List<InputPort> sinks = subprocesses.get(subprocesses.size() - 1).getInnerSinks().getAllPorts();
            for (int i = 0; i < Math.min(sinks.size(), out.size()); i++) {
                out.get(i).deliver(sinks.get(i).getData());
            }
        }
    }

    @Override
    void clearData() {
        super.clearData();
        for (ExecutionUnit unit : subprocesses) {
            unit.clearData();
        }
    }

    @Override
    void appendInnerXML(StringBuilder sb, String indent) {
        for (ExecutionUnit unit : subprocesses) {
            unit.appendXML(sb, indent);
        }
    }
}
