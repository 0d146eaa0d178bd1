// Stand-in for the host program RapidMiner Studio (com.rapidminer.operator.ports.InputPorts).
package com.rapidminer.operator.ports;

import java.util.List;

/** The input ports of an operator, or the inner sinks of a subprocess. */
public class InputPorts extends Ports<InputPort> {

    public InputPorts(PortOwner owner, List<String> names) {
        super(owner, names);
    }

    @Override
    protected InputPort create(String name) {
        return new InputPort(this, name);
    }
}
