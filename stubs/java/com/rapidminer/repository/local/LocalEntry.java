// Stand-in for the host program RapidMiner Studio: an entry of a local repository.
package com.rapidminer.repository.local;

import com.rapidminer.repository.Entry;
import com.rapidminer.repository.Folder;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.repository.RepositoryLocation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** An entry of a local repository, backed by one file or folder. */
public abstract class LocalEntry implements Entry {

    private final String name;
    private final File file;
    private final RepositoryLocation location;
    private final Folder parent;

    LocalEntry(String name, File file, RepositoryLocation location, Folder parent) {
        this.name = name;
        this.file = file;
        this.location = location;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public RepositoryLocation getLocation() {
        return location;
    }

    @Override
    public Folder getContainingFolder() {
        return parent;
    }

    /** The file or folder that holds this entry. */
    public File getFile() {
        return file;
    }

    @Override
    public void delete() throws RepositoryException {
        try (Stream<Path> walk = Files.walk(file.toPath())) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        } catch (IOException e) {
            throw new RepositoryException("Cannot delete " + location + ": " + e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return location.getAbsoluteLocation();
    }
}
