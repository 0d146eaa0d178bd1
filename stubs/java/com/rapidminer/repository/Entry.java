// Stand-in for the host program RapidMiner Studio (com.rapidminer.repository.Entry).
package com.rapidminer.repository;

/** Anything in a repository: a folder or a data entry. */
public interface Entry {

    String getName();

    /** The entry's kind: "folder", "process", "data" or "connection". */
    String getType();

    /** Where the entry is, as {@code //Repository/folder/name}. */
    RepositoryLocation getLocation();

    /** The folder holding this entry; null for a repository. */
    Folder getContainingFolder();

    /** Removes the entry (a folder with everything in it). */
    void delete() throws RepositoryException;
}
