// Stand-in for the host program RapidMiner Studio (com.rapidminer.operator.ports.OutputPort).
package com.rapidminer.operator.ports;

import com.rapidminer.operator.ports.metadata.MetaData;

/** A port that delivers data to at most one connected {@link InputPort}. */
public class OutputPort extends Port {

    private InputPort destination;
    private Object data;

    public OutputPort(Ports<OutputPort> ports, String name) {
        super(ports, name);
    }

    public InputPort getDestination() {
        return destination;
    }

    @Override
    public boolean isConnected() {
        return destination != null;
    }

    /**
     * Connects this port to {@code in}; both must lie in the same subprocess and {@code in} must
     * be free.
     */
    public void connectTo(InputPort in) {
        if (destination != null || in.isConnected()) {
            throw new IllegalStateException("Cannot connect " + getName() + " to " + in.getName()
                    + ": a port is already connected.");
        }
        if (getPorts().getOwner().getConnectionContext() != in.getPorts().getOwner().getConnectionContext()) {
            throw new IllegalStateException("Cannot connect " + getName() + " to " + in.getName()
                    + ": the ports lie in different subprocesses.");
        }
        destination = in;
        in.setSource(this);
        getPorts().ensureFreePort();
        in.getPorts().ensureFreePort();
    }

    @Override
    public void disconnect() {
        if (destination != null) {
            destination.setSource(null);
            destination = null;
        }
    }

    /** Hands {@code object} on; the connected input port reads it. */
    public void deliver(Object object) {
        this.data = object;
    }

    /** The data delivered last, or null. */
    public Object getData() {
        return data;
    }

    @Override
    public MetaData getMetaData() {
        return data == null ? null : new MetaData(data.getClass());
    }
}
