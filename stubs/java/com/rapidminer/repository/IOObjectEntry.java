// Stand-in for the host program RapidMiner Studio (com.rapidminer.repository.IOObjectEntry).
package com.rapidminer.repository;

import com.rapidminer.tools.ProgressListener;

/** A stored data object (in the stand-in: an example set). */
public interface IOObjectEntry extends DataEntry {

    String TYPE_NAME = "data";

    Object retrieveData(ProgressListener listener) throws RepositoryException;

    void storeData(Object data, ProgressListener listener) throws RepositoryException;
}
