package com.jalrilor.tools;

import com.rapidminer.repository.DataEntry;
import com.rapidminer.repository.Folder;
import com.rapidminer.repository.ProcessEntry;
import com.rapidminer.repository.Repository;
import com.rapidminer.repository.RepositoryException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds a REAL, installed process that uses a given operator and returns a compact extract of that
 * usage: the operator element and its {@code <connect>} lines ({@link UsageSnippets}).
 * This is deterministic extraction, NOT generation.
 *
 * <p>Locating installed sample processes is a recursive scan of the mounted sample repositories
 * (or one named repository) for the first processes whose XML mentions the operator's class key.
 * Results are cached per repository scope and operator key.
 */
public final class UsageExampleIndex {
    private static final Logger LOG = Logger.getLogger(UsageExampleIndex.class.getName());

    private static final int MAX_EXAMPLES = 2;      // how many real usages to return
    private static final int MAX_SCANNED = 400;   // bound the walk so a huge repository can't stall the turn
    private static final int MAX_DEPTH = 10;  // bound recursion into nested folders
    /**
     * Cache key is "<repository or *>|<trimmed key>", and the value is whatever scan returned,
     * including "not mounted", "nothing found" and error notes. Entries are never removed here, so
     * those answers are reused for later calls with the same key.
     */
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    private UsageExampleIndex() {}

    public static String find(String operatorKey) {
        return find(operatorKey, null);
    }

    public static String find(String operatorKey, String repository) {
        if (operatorKey == null || operatorKey.isBlank()) {
            return "Error: 'key' argument is required (e.g. 'concurrency:cross_validation').";
        }
        // A blank repository argument means no scope, which searches every repository whose name
        // contains "sample".
        String repo = repository == null || repository.isBlank() ? null : repository.trim();
        // Scope the cache by repository too: a request scoped to one repo must never be served
        // an example scanned from another, and vice versa.
        return CACHE.computeIfAbsent((repo == null ? "*" : repo) + "|" + operatorKey.trim(),
                k -> scan(operatorKey.trim(), repo));
    }

    /**
     * Walks the requested repository, or every mounted repository whose name contains "sample",
     * and returns up to {@link #MAX_EXAMPLES} processes whose XML mentions the target operator
     * class, as wiring snippets. Returns a clear note (not an error) when no such repository is
     * mounted or nothing matches, pointing to get_operator_details instead.
     */
    private static String scan(String key, String repository) {
        try {
            List<String> examples = new ArrayList<>();
            // [0] = processes scanned; an int array is a cheap mutable counter shared across recursion.
            int[] scanned = {0};
            int matchedRepos = 0;
            for (Repository repo : Workspace.repositories()) {
                // A null name becomes "". It then never equals a non-blank requested name and
                // never contains "sample", so that repository is skipped.
                String name = repo.getName() == null ? "" : repo.getName();
                // A named repository must match the whole name, ignoring case. Otherwise a
                // substring test runs in ROOT locale, so the lowercasing does not depend on the
                // user's locale.
                boolean wanted = repository != null
                        ? name.equalsIgnoreCase(repository)
                        : name.toLowerCase(Locale.ROOT).contains("sample");
                if (!wanted) {
                    continue;
                }
                // This is counted before walking, so a mounted repository with no matching process
                // gives "nothing found" rather than "not mounted".
                matchedRepos++;
                collect(repo, key, examples, scanned, 0);
                // The scanned counter is shared across repositories, so MAX_SCANNED caps the total
                // over all of them, not each one.
                if (examples.size() >= MAX_EXAMPLES) {
                    break;
                }
            }
            if (matchedRepos == 0) {
                return repository != null
                        ? "Repository '" + repository + "' is not mounted. Call get_workspace for the names."
                        : "No sample repository is mounted in this AI Studio (looked for a repository whose name contains "
                        + "'Samples'). Use get_operator_details('" + key + "') for the exact port names.";
            }
            if (examples.isEmpty()) {
                return "No process using '" + key + "' was found in "
                        + (repository != null ? "//" + repository : "the sample repositories")
                        + " (scanned " + scanned[0] + " processes). Use get_operator_details('" + key
                        + "') for its exact port names instead.";
            }
            StringBuilder sb = new StringBuilder(
                    "Real usage of '").append(key).append("' from ")
                    .append(repository != null ? "//" + repository : "the installed sample processes")
                    .append(":\n");
            for (String ex : examples) {
                sb.append(ex).append('\n');
            }
            sb.append("Copy the wiring SHAPE (the port names in <connect>), not the repository paths.");
            return sb.toString();
        } catch (Exception e) {
            LOG.log(Level.WARNING, "get_operator_usage_example failed: " + e.getMessage(), e);
            return "Error searching processes: " + e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

    /**
     * Depth-first walk of {@code folder} collecting snippets of processes that use {@code key},
     * stopping at {@link #MAX_EXAMPLES} matches, {@link #MAX_SCANNED} processes, or {@link #MAX_DEPTH}.
     */
    private static void collect(Folder folder, String key, List<String> out, int[] scanned, int depth) {
        // The repository root is depth 0, so folders up to depth 10 inclusive are visited.
        if (depth > MAX_DEPTH || out.size() >= MAX_EXAMPLES || scanned[0] >= MAX_SCANNED) {
            return;
        }
        try {
            // Subfolders are walked before this folder's own entries, so processes in deeper
            // folders can fill the quota first.
            for (Folder sub : folder.getSubfolders()) {
                collect(sub, key, out, scanned, depth + 1);
                if (out.size() >= MAX_EXAMPLES) {
                    return;
                }
            }
        } catch (RepositoryException e) {
            // unreadable subfolders shouldn't abort the whole scan — skip them and keep walking
            LOG.fine("Skipping unreadable subfolders under '" + folder.getName() + "': " + e.getMessage());
        }
        try {
            for (DataEntry entry : folder.getDataEntries()) {
                if (out.size() >= MAX_EXAMPLES || scanned[0] >= MAX_SCANNED) {
                    return;
                }
                if (!(entry instanceof ProcessEntry pe)) {
                    continue;
                }
                // This is counted before the read, so unreadable processes also use up the
                // MAX_SCANNED budget.
                scanned[0]++;
                String xml;
                try {
                    xml = pe.retrieveXML(); // one process unreadable (corrupt/permission) — keep scanning
                } catch (Exception readEx) {
                    continue;
                }
                // This is the same class="key" text that extractUsageSnippet searches for. A hit
                // here yields a snippet unless the operator element cannot be balanced.
                if (xml == null || !xml.contains("class=\"" + key + "\"")) {
                    continue; // cheap text check before extracting a snippet
                }
                String snippet = UsageSnippets.extractUsageSnippet(xml, key);
                if (snippet != null) {
                    // If the location is unavailable the label stays empty, giving "--- from
                    // ---".
                    String path = "";
                    try {
                        if (entry.getLocation() != null) {
                            path = entry.getLocation().getAbsoluteLocation();
                        }
                    } catch (Exception ignored) {
                        // best-effort label only; never let a location lookup break the example
                    }
                    out.add("--- from " + path + " ---\n" + snippet);
                }
            }
        } catch (RepositoryException e) {
            LOG.fine("Skipping unreadable entries in '" + folder.getName() + "': " + e.getMessage());
        }
    }
}
