// Stand-in for the host program RapidMiner Studio (com.rapidminer.operator.ports.OutputPorts).
package com.rapidminer.operator.ports;

import java.util.List;

/** The output ports of an operator, or the inner sources of a subprocess. */
public class OutputPorts extends Ports<OutputPort> {

    public OutputPorts(PortOwner owner, List<String> names) {
        super(owner, names);
    }

    @Override
    protected OutputPort create(String name) {
        return new OutputPort(this, name);
    }
}
