// Stand-in for the host program RapidMiner Studio (com.rapidminer.operator.ports.Port).
package com.rapidminer.operator.ports;

import com.rapidminer.operator.ports.metadata.MetaData;

/** A named port of an operator or of a subprocess. */
public abstract class Port {

    private final String name;
    private final Ports<? extends Port> ports;

    protected Port(Ports<? extends Port> ports, String name) {
        this.ports = ports;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The port group this port belongs to. */
    public Ports<? extends Port> getPorts() {
        return ports;
    }

    public abstract boolean isConnected();

    /** Removes the connection of this port, if any. */
    public abstract void disconnect();

    /** What the port holds or receives, known once data has passed; else null. */
    public abstract MetaData getMetaData();
}
