package com.jalrilor.bridge;

import com.rapidminer.tools.plugin.Plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Finds Marketplace extensions and opens Studio's own Marketplace dialog.
 *
 * <p>Every Marketplace class is looked up reflectively at runtime and every
 * call is wrapped in try/catch, so a missing class, an offline Marketplace or
 * a differing Studio build degrades to an explanatory message instead of a
 * failure.
 *
 * <ol>
 *   <li><b>Installation only over Studio's own dialog.</b> This bridge
 *       downloads and installs nothing itself. The user installs via
 *       Studio's Marketplace dialog and approves the licence there.</li>
 *   <li><b>Network calls are bounded.</b> Everything that contacts the
 *       Marketplace runs on a daemon thread with a timeout;
 *       {@link #installed()} alone is the pure-local view.</li>
 * </ol>
 */
public final class MarketplaceCatalog {

    private static final Logger LOG = Logger.getLogger(MarketplaceCatalog.class.getName());

    /** The public Marketplace address. */
    public static final String MARKETPLACE_URL = "https://marketplace.rapidminer.com/";

    private static final String EXTENSION_SERVICE = "com.rapidminer.search.ExtensionService";
    private static final String UPDATE_MANAGER =
            "com.rapidminer.deployment.update.client.MarketplaceUpdateManager";
    private static final String UPDATE_SERVICE =
            "com.rapidminer.deployment.client.wsimport.UpdateService";

    /** Marketplace descriptor calls are synchronous network calls — never block longer. */
    private static final long DEFAULT_TIMEOUT_MS = 8_000L;

    /** The passive hint right after a miss gets a tighter clock: a slow hint must never be a slow miss. */
    private static final long HINT_TIMEOUT_MS = 3_000L;

    /** package id -> descriptor (null = looked up, nothing found); one lookup per id per process. */
    private static final Map<String, PackageInfo> DESCRIPTOR_CACHE = new LinkedHashMap<>();

    private MarketplaceCatalog() {
    }

    /** One installed extension plugin. */
    public static final class Installed {
        public final String id;
        public final String name;
        public final String version;
        public final String prefix;

        Installed(String id, String name, String version, String prefix) {
            // Null fields become "" (name falls back to id), so callers can compare, sort and test
            // isEmpty without null checks.
            this.id = id == null ? "" : id;
            this.name = name == null ? this.id : name;
            this.version = version == null ? "" : version;
            this.prefix = prefix == null ? "" : prefix;
        }
    }

    /** A keyword hit from the Marketplace index. */
    private record MarketItem(String id, String name, String description) {
    }

    /** The descriptor details worth putting into a report. */
    private record PackageInfo(String name, String version, String description,
                               String license, String minStudioVersion, int sizeBytes) {
    }

    // ---- reflection plumbing -------------------------------------------------

    private static Class<?> cls(String name) {
        try {
            // Throwable also covers linkage errors from a class that exists but cannot load, not
            // just a missing one.
            return Class.forName(name, true, MarketplaceCatalog.class.getClassLoader());
        } catch (Throwable t) {
            LOG.log(Level.FINE, "Marketplace class unavailable: " + name, t);
            return null;
        }
    }

    /** Invokes and returns the result, or null on any failure. */
    private static Object call(Object target, Class<?> declaring, String method,
                               Class<?>[] sig, Object... args) {
        try {
            // Looked up on the given declaring type, so callers can name an API type instead of
            // the runtime class. Only public methods are found.
            Method m = declaring.getMethod(method, sig);
            // A public method on a non-public implementation class still fails reflective
            // invocation without this.
            m.setAccessible(true);
            // A null target works only for static methods, as in updateService().
            return m.invoke(target, args);
        } catch (Throwable t) {
            LOG.log(Level.FINE, "Marketplace call failed: "
                    + declaring.getSimpleName() + "." + method, t);
            return null;
        }
    }

    /** A getter's value as a String, or null. */
    private static String str(Object target, String getter) {
        if (target == null) {
            return null;
        }
        Object v = call(target, target.getClass(), getter, new Class<?>[0]);
        return v == null ? null : String.valueOf(v);
    }

    private static Object extensionService() {
        Class<?> c = cls(EXTENSION_SERVICE);
        if (c == null) {
            return null;
        }
        try {
            // INSTANCE is a static field, hence get(null).
            return c.getField("INSTANCE").get(null);
        } catch (Throwable t) {
            LOG.log(Level.FINE, "ExtensionService.INSTANCE unavailable", t);
            return null;
        }
    }

    private static Object updateService() {
        Class<?> c = cls(UPDATE_MANAGER);
        return c == null ? null : call(null, c, "getService", new Class<?>[0]);
    }

    // ---- the bounded worker --------------------------------------------------

    /**
     * Runs the work on a daemon thread so that a blocking network call can
     * never hang the caller or Studio's shutdown.
     *
     * @return the result, or null on any failure/timeout (logged in detail)
     */
    private static <T> T bounded(String what, long timeoutMs, Callable<T> work) {
        // A fresh single-thread executor per call, so one hung call never blocks the next.
        ExecutorService exec = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "jalrilor-marketplace");
            t.setDaemon(true);
            return t;
        });
        try {
            Future<T> f = exec.submit(work);
            return f.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Throwable t) { // failure or timeout: log and return null
            LOG.log(Level.FINE, what + " failed or timed out", t);
            return null;
        } finally {
            // Interrupts the worker. A worker stuck in a blocking read may ignore that and linger,
            // but as a daemon it never holds up exit.
            exec.shutdownNow();
        }
    }

    // ---- pure-local: the installed set ---------------------------------------

    /** Installed extension plugins, sorted by name. */
    public static List<Installed> installed() {
        List<Installed> out = new ArrayList<>();
        try {
            for (Plugin p : Plugin.getAllPlugins()) {
                out.add(new Installed(p.getExtensionId(), p.getName(), p.getVersion(), p.getPrefix()));
            }
        } catch (Throwable t) { // an empty report beats a broken one
            LOG.log(Level.FINE, "installed extensions unavailable", t);
        }
        out.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        return out;
    }

    /** The installed plugin with this package id (case-insensitive), or null. */
    private static Installed installedById(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        // Scans a fresh installed() list on every call, so each report line costs one full plugin
        // scan.
        for (Installed i : installed()) {
            if (id.equalsIgnoreCase(i.id)) {
                return i;
            }
        }
        return null;
    }

    /** The installed plugin that ships the operators with this prefix, or null. */
    public static Installed installedByPrefix(String prefix) {
        String p = normalisePrefix(prefix);
        if (p == null) {
            return null;
        }
        for (Installed i : installed()) {
            if (p.equals(i.prefix.toLowerCase(Locale.ROOT))) {
                return i;
            }
        }
        return null;
    }

    private static String normalisePrefix(String prefix) {
        if (prefix == null || prefix.isBlank()) {
            return null;
        }
        String p = prefix.trim().toLowerCase(Locale.ROOT);
        // Trims and lowercases, then drops one trailing colon: " Text: " becomes "text".
        return p.endsWith(":") ? p.substring(0, p.length() - 1) : p;
    }

    // ---- the Marketplace itself: network, always bounded ----------------------

    /** True when the Marketplace answers — tells "not found" from "offline". */
    private static boolean reachable() {
        Object service = extensionService();
        if (service == null) {
            return false;
        }
        Boolean ok = bounded("marketplace reachability", DEFAULT_TIMEOUT_MS,
                () -> (Boolean) call(service, service.getClass(), "isMarketplaceReachable", new Class<?>[0]));
        // A timeout (null) counts as unreachable.
        return Boolean.TRUE.equals(ok);
    }

    /**
     * Keyword search over the Marketplace index. If the index is not ready,
     * {@code fetchExtensions()} is called and readiness polled until the
     * deadline before {@code find}.
     */
    private static List<MarketItem> find(String keyword, long timeoutMs) {
        Object service = extensionService();
        if (service == null || keyword == null || keyword.isBlank()) {
            return List.of();
        }
        List<MarketItem> hits = bounded("marketplace search", timeoutMs, () -> {
            Class<?> c = service.getClass();
            Object ready = call(service, c, "isReady", new Class<?>[0]);
            if (!Boolean.TRUE.equals(ready)) {
                call(service, c, "fetchExtensions", new Class<?>[0]);
                // This poll deadline has the same length as the outer timeout but starts later, so
                // the outer timeout usually fires first. Its interrupt then makes Thread.sleep
                // throw and ends the loop.
                long deadline = System.currentTimeMillis() + timeoutMs;
                while (!Boolean.TRUE.equals(call(service, c, "isReady", new Class<?>[0]))
                        && System.currentTimeMillis() < deadline) {
                    Thread.sleep(100L);
                }
            }
            // Called even if the index never became ready. A non-List result yields no hits.
            Object raw = call(service, c, "find", new Class<?>[]{String.class}, keyword);
            List<MarketItem> items = new ArrayList<>();
            if (raw instanceof List<?> list) {
                for (Object item : list) {
                    // Null entries are skipped. Individual fields of a hit may still be null.
                    if (item != null) {
                        items.add(new MarketItem(str(item, "getId"), str(item, "getName"),
                                str(item, "getDescription")));
                    }
                }
            }
            return items;
        });
        // A timeout looks like "no hits". Callers use reachable() to tell offline from no match.
        return hits == null ? List.of() : hits;
    }

    /** Descriptor info for a package id: license, version, requirements. Cached per process. */
    private static PackageInfo describe(String packageId) {
        if (packageId == null || packageId.isBlank()) {
            return null;
        }
        // The check and the store use separate locks so the network call runs unlocked. Two
        // threads may look up the same id, and the later store wins.
        synchronized (DESCRIPTOR_CACHE) {
            if (DESCRIPTOR_CACHE.containsKey(packageId)) {
                return DESCRIPTOR_CACHE.get(packageId);
            }
        }
        PackageInfo info = bounded("package info for " + packageId, DEFAULT_TIMEOUT_MS, () -> {
            Object service = updateService();
            Class<?> api = cls(UPDATE_SERVICE);
            if (service == null || api == null) {
                return null;
            }
            Object d = call(service, api, "getPackageInfo",
                    new Class<?>[]{String.class, String.class, String.class}, packageId, null, "en");
            if (d == null) {
                return null;
            }
            int size = 0;
            Object rawSize = call(d, d.getClass(), "getSize", new Class<?>[0]);
            // A missing or non-numeric size stays 0, which leaves the size out of the report.
            if (rawSize instanceof Number n) {
                size = n.intValue();
            }
            return new PackageInfo(str(d, "getName"), str(d, "getVersion"), str(d, "getDescription"),
                    str(d, "getLicenseName"), str(d, "getMinimalCompatibleRapidMinerVersion"), size);
        });
        // Null is stored too, including after a timeout, so that id is not asked again in this
        // process.
        synchronized (DESCRIPTOR_CACHE) {
            DESCRIPTOR_CACHE.put(packageId, info);
        }
        return info;
    }

    /** Which Marketplace extension claims this operator prefix — id, or null (bounded). */
    public static String extensionIdForPrefix(String prefix) {
        String p = normalisePrefix(prefix);
        if (p == null) {
            return null;
        }
        return bounded("prefix lookup " + p, DEFAULT_TIMEOUT_MS, () -> {
            Object service = updateService();
            Class<?> api = cls(UPDATE_SERVICE);
            if (service == null || api == null) {
                return null;
            }
            Object id = call(service, api, "getRapidMinerExtensionForOperatorPrefix",
                    new Class<?>[]{String.class}, p);
            return id == null ? null : String.valueOf(id);
        });
    }

    // ---- search_marketplace ----------------------------------------------------

    /**
     * Finds extensions on the Altair Marketplace and marks each hit as
     * installed or not installed in this Studio.
     */
    public static String search(String keyword, int limit, String operatorPrefix) {
        // The client counts as absent only when both entry points are missing.
        if (extensionService() == null && updateService() == null) {
            return "The Marketplace client is not available in this Studio build, so extensions "
                    + "cannot be searched from here. Tell the user to open Extensions > Marketplace "
                    + "in Studio, or browse " + MARKETPLACE_URL + ".";
        }
        StringBuilder sb = new StringBuilder();

        // --- operator-prefix resolution ---
        if (operatorPrefix != null && !operatorPrefix.isBlank()) {
            // The local check comes first and needs no network.
            Installed local = installedByPrefix(operatorPrefix);
            if (local != null) {
                String installed = "Operator prefix '" + operatorPrefix + "' is provided by "
                        + local.name + " (" + local.id + ") " + local.version
                        + ", which is INSTALLED in this Studio. Use search_operators to find its "
                        + "operators.";
                // With a keyword as well, the keyword search below still runs.
                if (keyword == null || keyword.isBlank()) return installed;
                sb.append(installed).append('\n');
            }
            String id = local != null ? null : extensionIdForPrefix(operatorPrefix);
            if (id != null && !id.isBlank()) {
                sb.append("Operator prefix '").append(operatorPrefix).append("' is provided by\n")
                        .append(describeOne(id, describe(id), null))
                        .append('\n');
            } else if (local == null) {
                sb.append("No Marketplace extension claims the operator prefix '")
                        .append(operatorPrefix).append('\'')
                        .append(reachable() ? "." : " (the Marketplace could not be reached).")
                        .append('\n');
            }
            // A prefix-only query ends here with the footer.
            if (keyword == null || keyword.isBlank()) {
                return sb.append(footer()).toString();
            }
            sb.append('\n');
        }

        // --- keyword search ---
        if (keyword == null || keyword.isBlank()) {
            // Reached only when neither a keyword nor a prefix was given. A prefix with a blank
            // keyword returned above.
            return "Error: give a 'keyword' to search for, or an 'operator_prefix' to resolve.";
        }
        List<MarketItem> hits = find(keyword, DEFAULT_TIMEOUT_MS);
        if (hits.isEmpty()) {
            // The StringBuilder may already hold the prefix section, which is kept in front of
            // this message.
            if (!reachable()) {
                return sb.append("The Altair Marketplace could not be reached from this Studio ")
                        .append("(offline, or a proxy is blocking it), so I cannot check which ")
                        .append("extensions exist. Installed operators are still searchable with ")
                        .append("search_operators; browse ").append(MARKETPLACE_URL)
                        .append(" manually to confirm.").toString();
            }
            return sb.append("No Marketplace extension matches '").append(keyword).append("'.").toString();
        }
        // Limit 0 or below gives 8, 40 is capped to 15, and 5 stays 5. With 20 hits and limit 0
        // the header reads "8 of 20".
        int max = limit > 0 ? Math.min(limit, 15) : 8;
        int shown = Math.min(max, hits.size());
        sb.append("Marketplace extensions matching '").append(keyword).append("' (")
                .append(shown).append(" of ").append(hits.size()).append("):\n\n");
        for (int i = 0; i < shown; i++) {
            MarketItem item = hits.get(i);
            // Each uncached id is one descriptor lookup of up to 8 s, run one after another. At 15
            // hits the worst case is about 120 s.
            sb.append(describeOne(item.id(), describe(item.id()), item)).append('\n');
        }
        return sb.append(footer()).toString();
    }

    private static String footer() {
        return "\nNot installed and needed? Call open_marketplace_dialog with the extension id "
                + "- Studio's own Marketplace dialog opens and the USER installs it and restarts "
                + "Studio. Nothing is downloaded automatically.";
    }

    /**
     * One extension block of the report: installed state first, then the
     * descriptor facts, then a one-line plain-text description if there is one.
     */
    private static String describeOne(String id, PackageInfo d, MarketItem item) {
        Installed local = installedById(id);
        // Name fallback order: descriptor, then search hit, then installed plugin, then the bare
        // id.
        String name = d != null && d.name() != null ? d.name()
                : item != null && item.name() != null ? item.name()
                : local != null ? local.name : id;
        StringBuilder sb = new StringBuilder();
        sb.append(local != null ? "INSTALLED" : "NOT INSTALLED").append("  ")
                .append(name).append(" (").append(id).append(')');
        if (local != null && !local.version.isEmpty()) {
            sb.append(" v").append(local.version);
        }
        if (d != null) {
            if (d.version() != null && !d.version().isBlank()) {
                // If installed with the same version, only the local version shows. If it differs,
                // both show. If not installed, only the Marketplace version shows.
                if (local != null && !d.version().equals(local.version)) {
                    sb.append(" - Marketplace has v").append(d.version());
                } else if (local == null) {
                    sb.append(" v").append(d.version());
                }
                // same as installed: already shown above
            }
            if (d.minStudioVersion() != null && !d.minStudioVersion().isBlank()) {
                sb.append(", needs Studio >= ").append(d.minStudioVersion());
            }
            if (d.license() != null && !d.license().isBlank()) {
                sb.append(", ").append(d.license());
            }
            if (d.sizeBytes() > 0) {
                // Integer division rounds down and the result is at least 1: 500_000 bytes shows
                // as 1 MB, 5_500_000 as 5 MB.
                sb.append(", ").append(Math.max(1, d.sizeBytes() / (1024 * 1024))).append(" MB");
            }
        }
        if (local != null && !local.prefix.isEmpty()) {
            sb.append(", operators use '").append(local.prefix).append(":'");
        }
        String description = d != null && d.description() != null ? d.description()
                : item != null ? item.description() : null;
        if (description != null && !description.isBlank()) {
            // Tags become spaces, then whitespace collapses: "<p>Text  mining</p>" becomes "Text
            // mining".
            String one = description.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            if (one.length() > 150) {
                // Keeps the line at exactly 150 chars: 147 plus "...".
                one = one.substring(0, 147) + "...";
            }
            sb.append("\n  ").append(one);
        }
        return sb.toString();
    }

    // ---- the passive hint after a missed operator search -----------------------

    /**
     * The tail appended to a "No operator matches" result: from the
     * Marketplace, which extensions match the query and are NOT installed
     * here. Empty string on any failure or a timeout — the hint must never
     * break the miss path.
     */
    public static String hintForMissedOperatorSearch(String keyword, int max) {
        // find already swallows its own failures. This catch also covers the installed-plugin
        // lookups so the miss path always gets a string.
        try {
            List<MarketItem> hits = find(keyword, HINT_TIMEOUT_MS);
            List<String> lines = new ArrayList<>();
            for (MarketItem item : hits) {
                if (installedById(item.id()) != null) {
                    continue; // installed extensions match through search_operators
                }
                lines.add("- " + (item.name() == null ? item.id() : item.name())
                        + " (" + item.id() + ")");
                // Checked after adding, so a max of 0 or below still yields one line. Skipped
                // installed hits do not count.
                if (lines.size() >= max) {
                    break;
                }
            }
            if (lines.isEmpty()) {
                return "";
            }
            return "\n\nNot installed here, but on the Altair Marketplace:\n"
                    + String.join("\n", lines)
                    + "\nsearch_marketplace has the details; open_marketplace_dialog lets the "
                    + "user install one.";
        } catch (Throwable t) {
            LOG.log(Level.FINE, "marketplace hint failed", t);
            return "";
        }
    }

    // ---- open_marketplace_dialog ------------------------------------------------

    /**
     * Opens Studio's own Marketplace update dialog on the EDT, offering the
     * requested id for installation. The user must install it there, accept
     * the licence and restart Studio before the new operators exist.
     */
    public static String openDialog(String extensionId) {
        if (extensionId == null || extensionId.isBlank()) {
            return "Error: 'extension_id' is required (the id from search_marketplace, "
                    + "e.g. rmx_toolbox).";
        }
        // The installed check comes first, so no dialog opens for an extension already present.
        Installed local = installedById(extensionId);
        if (local != null) {
            return local.name + " (" + extensionId + ") " + local.version
                    + " is already installed in this Studio.";
        }
        Class<?> managerClass = cls(UPDATE_MANAGER);
        Class<?> serviceApi = cls(UPDATE_SERVICE);
        if (managerClass == null || serviceApi == null || updateService() == null) {
            return "Error: the Marketplace dialog is not available in this Studio build. "
                    + "Tell the user to open Extensions > Marketplace and search for '"
                    + extensionId + "'.";
        }
        // Runs later on the EDT, so this method returns before the dialog exists. Failures there
        // are only logged, and the returned text has already said it is opening.
        SwingUtilities.invokeLater(() -> {
            try {
                Object manager = managerClass.getConstructor(serviceApi).newInstance(updateService());
                call(manager, managerClass, "showUpdateDialog", new Class<?>[]{boolean.class, String[].class},
                        false, new String[]{extensionId});
            } catch (Throwable t) {
                LOG.log(Level.WARNING, "could not open the Marketplace dialog", t);
            }
        });
        return "Studio's Marketplace dialog is opening on screen for '" + extensionId
                + "'. Tell the user to install it there, accept the licence and restart AI Studio - "
                + "the new operators appear only after a restart. Nothing has been downloaded by "
                + "this tool.";
    }
}
