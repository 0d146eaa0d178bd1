// Stand-in for the host program RapidMiner Studio: a folder of a local repository.
package com.rapidminer.repository.local;

import com.rapidminer.repository.ConnectionEntry;
import com.rapidminer.repository.DataEntry;
import com.rapidminer.repository.Folder;
import com.rapidminer.repository.IOObjectEntry;
import com.rapidminer.repository.ProcessEntry;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.repository.RepositoryLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A folder of a local repository: a directory. Its entries are subdirectories (folders),
 * {@code <name>.rmp} (processes), {@code <name>.csv} (data) and {@code <name>.conninfo}
 * (connections); other files are not entries.
 */
public class LocalFolder extends LocalEntry implements Folder {

    static final String PROCESS_SUFFIX = ".rmp";
    static final String DATA_SUFFIX = ".csv";
    static final String CONNECTION_SUFFIX = ".conninfo";

    LocalFolder(String name, File dir, RepositoryLocation location, Folder parent) {
        super(name, dir, location, parent);
    }

    @Override
    public String getType() {
        return TYPE_NAME;
    }

    private File[] files() throws RepositoryException {
        File[] files = getFile().listFiles();
        if (files == null) {
            throw new RepositoryException("Cannot read folder " + getLocation());
        }
        Arrays.sort(files);
        return files;
    }

    private RepositoryLocation child(String name) {
        return new RepositoryLocation(getLocation(), name);
    }

    @Override
    public List<Folder> getSubfolders() throws RepositoryException {
        List<Folder> out = new ArrayList<>();
        for (File f : files()) {
            if (f.isDirectory() && !f.getName().startsWith(".")) {
                out.add(new LocalFolder(f.getName(), f, child(f.getName()), this));
            }
        }
        return out;
    }

    @Override
    public List<DataEntry> getDataEntries() throws RepositoryException {
        List<DataEntry> out = new ArrayList<>();
        for (File f : files()) {
            String n = f.getName();
            if (!f.isFile()) {
                continue;
            }
            if (n.endsWith(PROCESS_SUFFIX)) {
                String name = strip(n, PROCESS_SUFFIX);
                out.add(new LocalProcessEntry(name, f, child(name), this));
            } else if (n.endsWith(DATA_SUFFIX)) {
                String name = strip(n, DATA_SUFFIX);
                out.add(new LocalIOObjectEntry(name, f, child(name), this));
            } else if (n.endsWith(CONNECTION_SUFFIX)) {
                String name = strip(n, CONNECTION_SUFFIX);
                out.add(new LocalConnectionEntry(name, f, child(name), this));
            }
        }
        return out;
    }

    private static String strip(String fileName, String suffix) {
        return fileName.substring(0, fileName.length() - suffix.length());
    }

    @Override
    public Folder createFolder(String name) throws RepositoryException {
        File dir = new File(getFile(), name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new RepositoryException("Cannot create folder " + child(name));
        }
        return new LocalFolder(name, dir, child(name), this);
    }

    @Override
    public ProcessEntry createProcessEntry(String name, String processXml) throws RepositoryException {
        LocalProcessEntry e = new LocalProcessEntry(name, new File(getFile(), name + PROCESS_SUFFIX),
                child(name), this);
        e.storeXML(processXml);
        return e;
    }

    @Override
    public IOObjectEntry createIOObjectEntry(String name, Object data) throws RepositoryException {
        LocalIOObjectEntry e = new LocalIOObjectEntry(name, new File(getFile(), name + DATA_SUFFIX),
                child(name), this);
        e.storeData(data, null);
        return e;
    }

    @Override
    public ConnectionEntry createConnectionEntry(String name, String connectionType)
            throws RepositoryException {
        LocalConnectionEntry e = new LocalConnectionEntry(name,
                new File(getFile(), name + CONNECTION_SUFFIX), child(name), this);
        e.store(connectionType);
        return e;
    }
}
