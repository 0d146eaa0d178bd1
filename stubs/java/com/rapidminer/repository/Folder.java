// Stand-in for the host program RapidMiner Studio (com.rapidminer.repository.Folder).
package com.rapidminer.repository;

import java.util.List;

/** A folder of a repository. */
public interface Folder extends Entry {

    String TYPE_NAME = "folder";

    List<Folder> getSubfolders() throws RepositoryException;

    /** The entries that are not folders: processes, data and connections. */
    List<DataEntry> getDataEntries() throws RepositoryException;

    Folder createFolder(String name) throws RepositoryException;

    /** Stores a new process entry with the given process XML. */
    ProcessEntry createProcessEntry(String name, String processXml) throws RepositoryException;

    /** Stores a data object (an example set) as a new data entry. */
    IOObjectEntry createIOObjectEntry(String name, Object data) throws RepositoryException;

    /** Stores a new connection of the given type. */
    ConnectionEntry createConnectionEntry(String name, String connectionType) throws RepositoryException;
}
