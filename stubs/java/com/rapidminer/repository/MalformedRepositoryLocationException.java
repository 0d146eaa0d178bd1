// Stand-in for the host program RapidMiner Studio
// (com.rapidminer.repository.MalformedRepositoryLocationException).
package com.rapidminer.repository;

/** A repository path that is not of the form {@code //Repository/folder/entry}. */
public class MalformedRepositoryLocationException extends RepositoryException {

    private static final long serialVersionUID = 1L;

    public MalformedRepositoryLocationException(String message) {
        super(message);
    }
}
