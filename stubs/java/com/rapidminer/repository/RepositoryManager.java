// Stand-in for the host program RapidMiner Studio (com.rapidminer.repository.RepositoryManager).
package com.rapidminer.repository;

import com.rapidminer.repository.local.LocalRepository;
import com.rapidminer.tools.FileSystemService;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The mounted repositories. Every folder under {@code repositories/} in the user folder
 * ({@link FileSystemService#getUserRapidMinerDir()}) is a local repository of that name;
 * "Local Repository" is created there when missing. The "Samples" repository ships with the
 * stand-in, next to this class, and is mounted unless the user folder has one of that name.
 * The mounts are read afresh on every call.
 */
public final class RepositoryManager {

    /** The repository every user has. */
    public static final String LOCAL_REPOSITORY = "Local Repository";
    /** The shipped repository of sample processes. */
    public static final String SAMPLES = "Samples";

    private static final RepositoryManager INSTANCE = new RepositoryManager();

    private RepositoryManager() {
    }

    /** The manager; the accessor argument is not used by the stand-in. */
    public static RepositoryManager getInstance(Object accessor) {
        return INSTANCE;
    }

    /** The folder under the user folder that holds the local repositories. */
    public static File getRepositoriesFolder() {
        return new File(FileSystemService.getUserRapidMinerDir(), "repositories");
    }

    public List<Repository> getRepositories() {
        File base = getRepositoriesFolder();
        new File(base, LOCAL_REPOSITORY).mkdirs();
        List<Repository> out = new ArrayList<>();
        File[] dirs = base.listFiles(File::isDirectory);
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File dir : dirs) {
                out.add(new LocalRepository(dir.getName(), dir));
            }
        }
        File samples = shippedSamples();
        if (samples != null && out.stream().noneMatch(r -> r.getName().equals(SAMPLES))) {
            out.add(new LocalRepository(SAMPLES, samples));
        }
        return out;
    }

    /** The repository of that name. */
    public Repository getRepository(String name) throws RepositoryException {
        for (Repository r : getRepositories()) {
            if (r.getName().equals(name)) {
                return r;
            }
        }
        throw new RepositoryException("Requested repository " + name + " does not exist.");
    }

    private static File shippedSamples() {
        URL url = RepositoryManager.class.getResource(SAMPLES);
        if (url == null || !"file".equals(url.getProtocol())) {
            return null;
        }
        try {
            return new File(url.toURI());
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
