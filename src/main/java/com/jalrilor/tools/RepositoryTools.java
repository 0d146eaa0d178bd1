package com.jalrilor.tools;

import com.rapidminer.ProcessLocation;
import com.rapidminer.RepositoryProcessLocation;
import com.rapidminer.gui.MainFrame;
import com.rapidminer.gui.RapidMinerGUI;
import com.rapidminer.repository.ConnectionEntry;
import com.rapidminer.repository.DataEntry;
import com.rapidminer.repository.Entry;
import com.rapidminer.repository.Folder;
import com.rapidminer.repository.ProcessEntry;
import com.rapidminer.repository.Repository;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.repository.RepositoryLocation;
import com.jalrilor.bridge.ProcessBridge;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The repository tools: find processes similar to the open one, search a repository, list its
 * connections, and open, save or start a process on the canvas. Paths are {@code //Repo/folder/entry};
 * a null repository is {@link Workspace#effectiveRepository()}; failures begin with "Error:".
 *
 * <p>The open process counts as changed when its XML differs from the stored entry it came from,
 * or, when it has no repository location, from an empty process. Open and new refuse a changed
 * process unless {@code force}.
 */
public final class RepositoryTools {

    private static final Logger LOG = Logger.getLogger(RepositoryTools.class.getName());

    /** Bound the recursion into nested folders. */
    private static final int MAX_DEPTH = 10;
    /** Most entries search_repository lists. */
    private static final int MAX_LISTED = 200;
    private static final int EDT_TIMEOUT_SECONDS = 10;

    private RepositoryTools() {}

    /**
     * The processes of a repository that share operator keys with the open process, best first
     * (most shared keys, then the larger share of their keys), each with the shared keys.
     */
    public static String findSimilarProcesses(String repository, int max) {
        com.rapidminer.Process open = ProcessBridge.currentProcess();
        if (open == null) {
            return "Error: no process is open.";
        }
        Set<String> openKeys = XmlGate.operatorKeys(open.getRootOperator().getXML(false));
        if (openKeys.isEmpty()) {
            return "Error: the open process has no operators to compare.";
        }
        Repository repo = repository(repository);
        if (repo == null) {
            return notMounted(repository);
        }
        String openLocation = Workspace.openProcessLocation();
        record Match(String path, List<String> shared, double share) {}
        List<Match> matches = new ArrayList<>();
        walk(repo, 0, e -> {
            if (!(e instanceof ProcessEntry pe) || location(e).equals(openLocation)) {
                return;
            }
            Set<String> keys;
            try {
                keys = XmlGate.operatorKeys(pe.retrieveXML());
            } catch (RepositoryException ex) {
                return;
            }
            List<String> shared = new ArrayList<>();
            for (String k : openKeys) {
                if (keys.contains(k)) {
                    shared.add(k);
                }
            }
            if (!shared.isEmpty()) {
                matches.add(new Match(location(e), shared, (double) shared.size() / keys.size()));
            }
        });
        if (matches.isEmpty()) {
            return "No process in //" + repo.getName() + " shares an operator key with the open process.";
        }
        matches.sort(Comparator.comparingInt((Match m) -> m.shared().size()).reversed()
                .thenComparing(Comparator.comparingDouble(Match::share).reversed())
                .thenComparing(Match::path));
        int n = Math.min(Math.max(1, max), matches.size());
        StringBuilder sb = new StringBuilder("Processes in //").append(repo.getName())
                .append(" sharing operator keys with the open process (").append(openKeys.size())
                .append(" keys), best first:\n");
        for (int i = 0; i < n; i++) {
            Match m = matches.get(i);
            sb.append(i + 1).append(". ").append(m.path()).append(" - ").append(m.shared().size())
                    .append(" shared: ").append(String.join(", ", m.shared())).append('\n');
        }
        sb.append("Read one with open_process, or mine its wiring with get_operator_usage_example.");
        return sb.toString();
    }

    /**
     * The processes (and data entries when {@code includeData}) of a repository whose name holds
     * {@code keyword}, ignoring case; a blank keyword lists them all.
     */
    public static String searchRepository(String repository, String keyword, boolean includeData) {
        Repository repo = repository(repository);
        if (repo == null) {
            return notMounted(repository);
        }
        String needle = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        List<String> found = new ArrayList<>();
        walk(repo, 0, e -> {
            boolean process = e instanceof ProcessEntry;
            boolean data = includeData && !process && !(e instanceof ConnectionEntry);
            if (!process && !data) {
                return;
            }
            if (e.getName().toLowerCase(Locale.ROOT).contains(needle)) {
                found.add(location(e) + " (" + (process ? "process" : "data") + ")");
            }
        });
        String what = includeData ? "processes or data" : "processes";
        if (found.isEmpty()) {
            return "No " + what + " in //" + repo.getName()
                    + (needle.isEmpty() ? "." : " with '" + keyword.trim() + "' in the name.");
        }
        StringBuilder sb = new StringBuilder(includeData ? "Processes and data" : "Processes")
                .append(" in //").append(repo.getName())
                .append(needle.isEmpty() ? "" : " matching '" + keyword.trim() + "'")
                .append(" (").append(found.size()).append("):\n");
        for (int i = 0; i < found.size() && i < MAX_LISTED; i++) {
            sb.append("- ").append(found.get(i)).append('\n');
        }
        if (found.size() > MAX_LISTED) {
            sb.append("... ").append(found.size() - MAX_LISTED).append(" more; narrow the keyword.\n");
        }
        return sb.toString().stripTrailing();
    }

    /** The stored connections of a repository with their type. */
    public static String listConnections(String repository) {
        Repository repo = repository(repository);
        if (repo == null) {
            return notMounted(repository);
        }
        List<String> lines = new ArrayList<>();
        walk(repo, 0, e -> {
            if (e instanceof ConnectionEntry ce) {
                String type;
                try {
                    type = ce.getConnectionType();
                } catch (RepositoryException ex) {
                    type = "unreadable";
                }
                lines.add("- " + ce.getName() + " (" + type + ") at " + location(e));
            }
        });
        if (lines.isEmpty()) {
            return "No connections are stored in //" + repo.getName()
                    + ". The user creates them in Studio; they cannot be created here.";
        }
        return "Connections in //" + repo.getName() + " (use the exact name in an operator's"
                + " connection parameter):\n" + String.join("\n", lines);
    }

    /** Opens the process stored at {@code path} on the canvas. */
    public static String openProcess(String path, boolean force) {
        if (path == null || path.isBlank()) {
            return "Error: 'path' argument is required (//Repo/folder/process).";
        }
        MainFrame mf = RapidMinerGUI.getMainFrame();
        if (mf == null) {
            return "Error: MainFrame not available.";
        }
        if (!force && hasUnsavedChanges(mf.getProcess())) {
            return unsavedRefusal();
        }
        try {
            RepositoryLocation loc = new RepositoryLocation(path.trim());
            if (!(loc.locateEntry() instanceof ProcessEntry entry)) {
                return "Error: no process at " + loc.getAbsoluteLocation()
                        + ". Call search_repository for the paths.";
            }
            com.rapidminer.Process process = new com.rapidminer.Process(entry.retrieveXML());
            process.setProcessLocation(new RepositoryProcessLocation(loc));
            String edtError = ProcessBridge.runOnEdt(() -> mf.setProcess(process, true), EDT_TIMEOUT_SECONDS);
            if (edtError != null) {
                return "Error opening process: " + edtError;
            }
            return "Opened " + loc.getAbsoluteLocation() + " (" + (process.getAllOperators().size() - 1)
                    + " operators). Call get_process_overview to read it.";
        } catch (Exception e) {
            LOG.log(Level.WARNING, "open_process failed", e);
            return "Error opening " + path.trim() + ": " + SecretScrubber.scrubMessage(e);
        }
    }

    /**
     * Saves the open process: to {@code path} when given, else in place when it has a repository
     * location, else into the default folder under the root operator's name. An existing entry
     * other than the process's own is overwritten only with {@code force}.
     */
    public static String saveProcess(String path, boolean force) {
        MainFrame mf = RapidMinerGUI.getMainFrame();
        if (mf == null) {
            return "Error: MainFrame not available.";
        }
        com.rapidminer.Process process = mf.getProcess();
        if (process == null) {
            return "Error: no process is open.";
        }
        try {
            RepositoryLocation own = ownLocation(process);
            RepositoryLocation target;
            if (path != null && !path.isBlank()) {
                target = new RepositoryLocation(path.trim());
            } else if (own != null) {
                target = own;
            } else {
                target = new RepositoryLocation(Workspace.defaultTargetFolder() + "/"
                        + process.getRootOperator().getName());
            }
            boolean inPlace = own != null && own.getAbsoluteLocation().equals(target.getAbsoluteLocation());
            Entry existing = target.locateEntry();
            if (existing instanceof Folder) {
                return "Error: " + target.getAbsoluteLocation() + " is a folder; give the path of a process.";
            }
            if (existing != null && !inPlace && !force) {
                return "Error: " + target.getAbsoluteLocation() + " already exists. Pass force=true to"
                        + " overwrite it, or choose another path.";
            }
            String xml = process.getRootOperator().getXML(false);
            if (existing instanceof ProcessEntry pe) {
                pe.storeXML(xml);
            } else {
                if (existing != null) {
                    existing.delete();
                }
                folder(target.parent()).createProcessEntry(target.getName(), xml);
            }
            String edtError = ProcessBridge.runOnEdt(
                    () -> process.setProcessLocation(new RepositoryProcessLocation(target)), EDT_TIMEOUT_SECONDS);
            if (edtError != null) {
                return "Error: saved to " + target.getAbsoluteLocation() + " but could not update the"
                        + " process location: " + edtError;
            }
            return "Saved the process to " + target.getAbsoluteLocation()
                    + (existing != null && !inPlace ? " (overwrote the existing entry)." : ".");
        } catch (Exception e) {
            LOG.log(Level.WARNING, "save_process failed", e);
            return "Error saving the process: " + SecretScrubber.scrubMessage(e);
        }
    }

    /** Puts a new, empty process on the canvas. */
    public static String newProcess(boolean force) {
        MainFrame mf = RapidMinerGUI.getMainFrame();
        if (mf == null) {
            return "Error: MainFrame not available.";
        }
        if (!force && hasUnsavedChanges(mf.getProcess())) {
            return unsavedRefusal();
        }
        String edtError = ProcessBridge.runOnEdt(
                () -> mf.setProcess(new com.rapidminer.Process(), true), EDT_TIMEOUT_SECONDS);
        if (edtError != null) {
            return "Error starting a new process: " + edtError;
        }
        return "Started a new, empty process. save_process stores it into "
                + Workspace.defaultTargetFolder() + " unless given a path.";
    }

    private static String unsavedRefusal() {
        return "Error: the open process has unsaved changes. Save it with save_process, or pass"
                + " force=true to discard them.";
    }

    /**
     * Whether the process differs from what it was opened from: its stored entry, or an empty
     * process when it has no repository location. Both sides are written by the same XML writer.
     */
    static boolean hasUnsavedChanges(com.rapidminer.Process process) {
        if (process == null) {
            return false;
        }
        String current = process.getRootOperator().getXML(false);
        try {
            RepositoryLocation own = ownLocation(process);
            com.rapidminer.Process saved;
            if (own == null) {
                saved = new com.rapidminer.Process();
            } else if (own.locateEntry() instanceof ProcessEntry pe) {
                saved = new com.rapidminer.Process(pe.retrieveXML());
            } else {
                // The stored entry is gone, so the open process is held nowhere else.
                return true;
            }
            return !current.equals(saved.getRootOperator().getXML(false));
        } catch (Exception e) {
            LOG.log(Level.FINE, "could not compare the open process with its stored entry", e);
            return true;
        }
    }

    private static RepositoryLocation ownLocation(com.rapidminer.Process process) {
        ProcessLocation loc = process.getProcessLocation();
        return loc instanceof RepositoryProcessLocation rpl ? rpl.getRepositoryLocation() : null;
    }

    /** The folder at {@code loc}, created with its missing parents. */
    private static Folder folder(RepositoryLocation loc) throws RepositoryException {
        Folder f = loc.locateFolder();
        if (f != null) {
            return f;
        }
        return folder(loc.parent()).createFolder(loc.getName());
    }

    /** The mounted repository of that name (null = the effective one), or null. */
    private static Repository repository(String name) {
        String wanted = name == null || name.isBlank() ? Workspace.effectiveRepository() : name.trim();
        for (Repository r : Workspace.repositories()) {
            if (wanted.equalsIgnoreCase(r.getName())) {
                return r;
            }
        }
        return null;
    }

    private static String notMounted(String name) {
        String shown = name == null || name.isBlank() ? Workspace.effectiveRepository() : name.trim();
        return "Error: repository '" + shown + "' is not mounted. Call get_workspace for the names.";
    }

    private static String location(Entry e) {
        return e.getLocation() == null ? e.getName() : e.getLocation().getAbsoluteLocation();
    }

    /** Visits every non-folder entry under {@code folder}, depth first, skipping unreadable folders. */
    private static void walk(Folder folder, int depth, Consumer<DataEntry> visit) {
        if (depth > MAX_DEPTH) {
            return;
        }
        try {
            for (DataEntry e : folder.getDataEntries()) {
                visit.accept(e);
            }
            for (Folder sub : folder.getSubfolders()) {
                walk(sub, depth + 1, visit);
            }
        } catch (RepositoryException e) {
            LOG.fine("Skipping unreadable folder '" + folder.getName() + "': " + e.getMessage());
        }
    }
}
