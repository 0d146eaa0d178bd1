// Stand-in for the host program RapidMiner Studio (com.rapidminer.operator.ports.InputPort).
package com.rapidminer.operator.ports;

import com.rapidminer.operator.ports.metadata.MetaData;

/** A port that receives the data of the connected {@link OutputPort}. */
public class InputPort extends Port {

    private OutputPort source;

    public InputPort(Ports<InputPort> ports, String name) {
        super(ports, name);
    }

    public OutputPort getSource() {
        return source;
    }

    void setSource(OutputPort source) {
        this.source = source;
    }

    @Override
    public boolean isConnected() {
        return source != null;
    }

    @Override
    public void disconnect() {
        if (source != null) {
            source.disconnect();
        }
    }

    /** The data delivered by the connected output port, or null when there is none. */
    public Object getData() {
        return source == null ? null : source.getData();
    }

    @Override
    public MetaData getMetaData() {
        return source == null ? null : source.getMetaData();
    }
}
