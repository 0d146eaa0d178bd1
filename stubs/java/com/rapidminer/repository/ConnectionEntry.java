// Stand-in for the host program RapidMiner Studio (com.rapidminer.repository.ConnectionEntry).
package com.rapidminer.repository;

/** A stored connection (database, cloud service, ...) that operators name in a parameter. */
public interface ConnectionEntry extends DataEntry {

    String TYPE_NAME = "connection";

    /** The connection's type, such as {@code jdbc_connectors:jdbc}. */
    String getConnectionType() throws RepositoryException;
}
