// Stand-in for the host program RapidMiner Studio (com.rapidminer.operator.ports.metadata.MetaData).
package com.rapidminer.operator.ports.metadata;

/** What kind of object a port holds. */
public class MetaData {

    private final Class<?> objectClass;

    public MetaData(Class<?> objectClass) {
        this.objectClass = objectClass;
    }

    public Class<?> getObjectClass() {
        return objectClass;
    }
}
