// Stand-in for the host program RapidMiner Studio (com.rapidminer.repository.RepositoryLocation).
package com.rapidminer.repository;

import java.util.ArrayList;
import java.util.List;

/**
 * A path into the mounted repositories, {@code //Repository/folder/entry}. Locating resolves it
 * against the repositories of {@link RepositoryManager}.
 */
public class RepositoryLocation {

    private final String repositoryName;
    private final List<String> path;

    public RepositoryLocation(String absoluteLocation) throws MalformedRepositoryLocationException {
        if (absoluteLocation == null || !absoluteLocation.startsWith("//")) {
            throw new MalformedRepositoryLocationException(
                    "Not a repository location (//Repository/folder/entry): " + absoluteLocation);
        }
        List<String> parts = new ArrayList<>();
        for (String p : absoluteLocation.substring(2).split("/")) {
            if (!p.isEmpty()) {
                parts.add(p);
            }
        }
        if (parts.isEmpty()) {
            throw new MalformedRepositoryLocationException("No repository named in " + absoluteLocation);
        }
        this.repositoryName = parts.remove(0);
        this.path = parts;
    }

    /**
     * The location of {@code name} inside the folder at {@code parent}; {@code name} may be a
     * relative path with {@code ..} and {@code .} elements.
     */
    public RepositoryLocation(RepositoryLocation parent, String name) {
        this.repositoryName = parent.repositoryName;
        this.path = new ArrayList<>(parent.path);
        for (String p : name.split("/")) {
            if (p.equals("..")) {
                if (!path.isEmpty()) {
                    path.remove(path.size() - 1);
                }
            } else if (!p.isEmpty() && !p.equals(".")) {
                path.add(p);
            }
        }
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    /** The last path element (the repository name for a repository's root). */
    public String getName() {
        return path.isEmpty() ? repositoryName : path.get(path.size() - 1);
    }

    /** The path inside the repository, {@code /folder/entry}. */
    public String getPath() {
        return "/" + String.join("/", path);
    }

    public String getAbsoluteLocation() {
        return "//" + repositoryName + (path.isEmpty() ? "" : getPath());
    }

    /** The location of the containing folder, or null for a repository's root. */
    public RepositoryLocation parent() {
        if (path.isEmpty()) {
            return null;
        }
        return new RepositoryLocation(repositoryName, path.subList(0, path.size() - 1));
    }

    private RepositoryLocation(String repositoryName, List<String> path) {
        this.repositoryName = repositoryName;
        this.path = new ArrayList<>(path);
    }

    public Repository getRepository() throws RepositoryException {
        return RepositoryManager.getInstance(null).getRepository(repositoryName);
    }

    /** The folder at this location, or null when there is none. */
    public Folder locateFolder() throws RepositoryException {
        Folder folder = getRepository();
        for (String name : path) {
            Folder next = null;
            for (Folder sub : folder.getSubfolders()) {
                if (sub.getName().equals(name)) {
                    next = sub;
                    break;
                }
            }
            if (next == null) {
                return null;
            }
            folder = next;
        }
        return folder;
    }

    /** The entry (folder or data entry) at this location, or null when there is none. */
    public Entry locateEntry() throws RepositoryException {
        if (path.isEmpty()) {
            return getRepository();
        }
        Folder folder = parent().locateFolder();
        if (folder == null) {
            return null;
        }
        for (DataEntry e : folder.getDataEntries()) {
            if (e.getName().equals(getName())) {
                return e;
            }
        }
        for (Folder sub : folder.getSubfolders()) {
            if (sub.getName().equals(getName())) {
                return sub;
            }
        }
        return null;
    }

    /** The data entry at this location, or null when there is none. */
    public DataEntry locateData() throws RepositoryException {
        Entry e = locateEntry();
        return e instanceof DataEntry d ? d : null;
    }

    @Override
    public String toString() {
        return getAbsoluteLocation();
    }
}
