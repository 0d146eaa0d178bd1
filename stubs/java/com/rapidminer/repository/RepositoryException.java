// Stand-in for the host program RapidMiner Studio (com.rapidminer.repository.RepositoryException).
package com.rapidminer.repository;

/** A repository could not be read or written, or an entry is not there. */
public class RepositoryException extends Exception {

    private static final long serialVersionUID = 1L;

    public RepositoryException(String message) {
        super(message);
    }

    public RepositoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
