// Stand-in for the host program RapidMiner Studio: a process entry of a local repository.
package com.rapidminer.repository.local;

import com.rapidminer.repository.Folder;
import com.rapidminer.repository.ProcessEntry;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.repository.RepositoryLocation;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A process kept as its XML in {@code <name>.rmp}. */
public class LocalProcessEntry extends LocalEntry implements ProcessEntry {

    LocalProcessEntry(String name, File file, RepositoryLocation location, Folder parent) {
        super(name, file, location, parent);
    }

    @Override
    public String getType() {
        return TYPE_NAME;
    }

    @Override
    public String retrieveXML() throws RepositoryException {
        try {
            return Files.readString(getFile().toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RepositoryException("Cannot read process " + getLocation() + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void storeXML(String xml) throws RepositoryException {
        try {
            Files.writeString(getFile().toPath(), xml, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RepositoryException("Cannot write process " + getLocation() + ": " + e.getMessage(), e);
        }
    }
}
