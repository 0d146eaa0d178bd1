// Stand-in for the host program RapidMiner Studio (com.rapidminer.repository.ProcessEntry).
package com.rapidminer.repository;

/** A stored process, kept as its XML. */
public interface ProcessEntry extends DataEntry {

    String TYPE_NAME = "process";

    String retrieveXML() throws RepositoryException;

    void storeXML(String xml) throws RepositoryException;
}
