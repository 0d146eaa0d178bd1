package com.jalrilor.tools;

import com.rapidminer.ProcessLocation;
import com.rapidminer.RepositoryProcessLocation;
import com.rapidminer.gui.MainFrame;
import com.rapidminer.gui.RapidMinerGUI;
import com.rapidminer.repository.Repository;
import com.rapidminer.repository.RepositoryManager;
import com.rapidminer.repository.local.LocalRepository;
import com.jalrilor.settings.JalriLorSettings;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Where RM Copilot runs, and the repositories it can see. Holds the one piece of mutable state
 * (the CLI working directory) and resolves repository roots defensively.
 */
public final class Workspace {
    private static final Logger LOG = Logger.getLogger(Workspace.class.getName());

    /** RM Copilot's working directory — the folder the CLI is launched from. */
    private static volatile String workingDir;

    private Workspace() {}

    public static void setWorkingDir(String dir) {
        workingDir = dir;
    }

    public static String workingDir() {
        return workingDir;
    }

    /** The repositories mounted in AI Studio, or empty if the manager is unavailable. */
    public static List<Repository> repositories() {
        try {
            // On any failure a fresh empty list is returned, so callers can iterate without a null
            // check.
            return RepositoryManager.getInstance(null).getRepositories();
        } catch (Exception e) {
            LOG.log(Level.FINE, "repositories unavailable", e);
            return new ArrayList<>();
        }
    }

    /**
     * The open process's repository LOCATION in terse {@code //repo/folder/name} form
     * (the same form {@code retrieve} accepts), or the human-readable toString for a non-repository
     * location, or {@code null} when nothing is open. Read from the live Process Designer.
     */
    public static String openProcessLocation() {
        try {
            MainFrame mf = RapidMinerGUI.getMainFrame();
            // With no main frame or no process, the result falls through to null instead of
            // throwing.
            com.rapidminer.Process p = mf == null ? null : mf.getProcess();
            ProcessLocation loc = p == null ? null : p.getProcessLocation();
            if (loc instanceof RepositoryProcessLocation rpl) {
                return rpl.getRepositoryLocation().getAbsoluteLocation(); // "//Local/folder/name"
            }
            // A non-null result is therefore not always a "//repo/..." path.
            return loc == null ? null : loc.toString(); // unsaved / local file — caller falls back
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The bare REPOSITORY name of the open process (e.g. "Local Repository"), which
     * {@link #effectiveRepository()} prefers over the preference. Null when nothing is open or it
     * isn't a repository process.
     */
    public static String openProcessRepository() {
        try {
            MainFrame mf = RapidMinerGUI.getMainFrame();
            com.rapidminer.Process p = mf == null ? null : mf.getProcess();
            ProcessLocation loc = p == null ? null : p.getProcessLocation();
            if (!(loc instanceof RepositoryProcessLocation rpl)) {
                return null;
            }
            return rpl.getRepositoryLocation().getRepositoryName();
        } catch (Exception e) {
            LOG.log(Level.FINE, "open process repository unavailable", e);
            return null;
        }
    }

    /** Preference default repository, or the built-in fallback. */
    public static String configuredRepository() {
        try {
            return JalriLorSettings.read().defaultRepository;
        } catch (Throwable t) {
            return "Local Repository";
        }
    }

    public static String configuredFolder() {
        try {
            return JalriLorSettings.read().defaultFolder;
        } catch (Throwable t) {
            // An empty folder means the repository root, as in defaultTargetFolder.
            return "";
        }
    }

    /**
     * The default-repository rule: the open process's repository if there is one, otherwise the
     * preference.
     */
    public static String effectiveRepository() {
        String open = openProcessRepository();
        // A blank open-process repository counts as none.
        return (open != null && !open.isBlank()) ? open : configuredRepository();
    }

    /** Absolute target folder for a new process, built from the effective repository + default folder. */
    public static String defaultTargetFolder() {
        String folder = configuredFolder();
        // Example: repository "Local Repository" with folder "processes" gives "//Local
        // Repository/processes", and an empty folder gives "//Local Repository".
        return "//" + effectiveRepository() + (folder.isEmpty() ? "" : "/" + folder);
    }

    /**
     * Local root directory of a mounted repository. LocalRepository exposes {@code getRoot()};
     * other repository types may not, so we try that first and fall back to a {@code getRoot()}
     * reflection probe, returning {@code null} if neither yields a root.
     */
    public static Path repositoryRoot(Repository repo) {
        try {
            if (repo instanceof LocalRepository lr && lr.getRoot() != null) {
                return lr.getRoot().toPath();
            }
            try {
                // getMethod only finds a public getRoot. A result that is neither a Path nor a
                // File yields null.
                Object root = repo.getClass().getMethod("getRoot").invoke(repo);
                if (root instanceof Path p) return p;
                if (root instanceof File f) return f.toPath();
            } catch (NoSuchMethodException nsme) {
                // No local root on this repository type: not fatal.
            }
            return null;
        } catch (Exception e) {
            LOG.log(Level.FINE, "repository root unavailable for " + repo.getName(), e);
            return null;
        }
    }

    /**
     * A live description of the workspace: the effective repository, the default save target,
     * the open process, the CLI working directory, and each repository's type and local root.
     */
    public static String describe() {
        StringBuilder sb = new StringBuilder();
        String openRepo = openProcessRepository();
        String effective = effectiveRepository();
        sb.append("Effective repository: //").append(effective)
            .append(openRepo != null ? " (from the open process)"
                : " (Preferences default; no saved process is open)").append('\n');
        String folder = configuredFolder();
        sb.append("Default folder for new processes: ").append(folder.isEmpty() ? "(repository root)" : folder)
            .append(" -> save_process without a path stores into ").append(defaultTargetFolder()).append("/<name>\n");
        String open = openProcessLocation();
        String openName = null;
        try {
            MainFrame mf = RapidMinerGUI.getMainFrame();
            com.rapidminer.Process p = mf == null ? null : mf.getProcess();
            // An unsaved process has no location, so its root operator name separates "(unsaved)"
            // from "(none)".
            openName = p == null ? null : p.getRootOperator().getName();
        } catch (Exception ignore) {
            // best-effort
        }
        sb.append("Open process: ")
            .append(open != null ? open
                : (openName != null ? "(unsaved) \"" + openName + "\"" : "(none)")).append('\n');
        sb.append("CLI working directory: ")
            .append(workingDir != null ? workingDir : "(terminal not launched yet)").append('\n');
        sb.append("Mounted repositories:\n");
        for (Repository r : repositories()) {
            Path root = repositoryRoot(r);
            sb.append("- //").append(r.getName())
                .append(" (").append(r.getClass().getSimpleName()).append(')');
            if (root != null) sb.append(" root=").append(root);
            sb.append('\n');
        }
        sb.append("Repository paths look like //<repository>/<folder>/<entry>; "
            + "use them verbatim in retrieve, read_data, profile_data, open_process and save_process.");
        return sb.toString();
    }
}
