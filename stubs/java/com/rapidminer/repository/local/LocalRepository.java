// Stand-in for the host program RapidMiner Studio (com.rapidminer.repository.local.LocalRepository).
package com.rapidminer.repository.local;

import com.rapidminer.repository.MalformedRepositoryLocationException;
import com.rapidminer.repository.Repository;
import com.rapidminer.repository.RepositoryLocation;

import java.io.File;

/** A repository kept in a folder of the file system. */
public class LocalRepository extends LocalFolder implements Repository {

    public LocalRepository(String name, File root) {
        super(name, root, rootLocation(name), null);
    }

    private static RepositoryLocation rootLocation(String name) {
        try {
            return new RepositoryLocation("//" + name);
        } catch (MalformedRepositoryLocationException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** The folder that holds this repository. */
    public File getRoot() {
        return getFile();
    }
}
