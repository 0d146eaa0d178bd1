// Stand-in for the host program RapidMiner Studio: a connection entry of a local repository.
package com.rapidminer.repository.local;

import com.rapidminer.repository.ConnectionEntry;
import com.rapidminer.repository.Folder;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.repository.RepositoryLocation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

/** A connection kept in {@code <name>.conninfo}, a properties file whose {@code type} key names its type. */
public class LocalConnectionEntry extends LocalEntry implements ConnectionEntry {

    LocalConnectionEntry(String name, File file, RepositoryLocation location, Folder parent) {
        super(name, file, location, parent);
    }

    @Override
    public String getType() {
        return TYPE_NAME;
    }

    @Override
    public String getConnectionType() throws RepositoryException {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(getFile().toPath())) {
            p.load(in);
        } catch (IOException e) {
            throw new RepositoryException("Cannot read connection " + getLocation() + ": " + e.getMessage(), e);
        }
        return p.getProperty("type", "");
    }

    void store(String connectionType) throws RepositoryException {
        Properties p = new Properties();
        p.setProperty("type", connectionType);
        try (OutputStream out = Files.newOutputStream(getFile().toPath())) {
            p.store(out, "Connection " + getName());
        } catch (IOException e) {
            throw new RepositoryException("Cannot write connection " + getLocation() + ": " + e.getMessage(), e);
        }
    }
}
