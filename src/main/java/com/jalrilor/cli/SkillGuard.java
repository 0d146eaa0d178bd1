package com.jalrilor.cli;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A watch over what the wrapper writes, so that a guarded file changed during the session
 * is put back.
 *
 * <p>It watches the <b>directories</b>, not the files, so an atomic save that renames a
 * temporary file over the target is also seen.
 */
public final class SkillGuard {

    private static final Logger LOG = Logger.getLogger(SkillGuard.class.getName());

    /** What each guarded file must contain exactly. */
    private static final Map<Path, String> FILES = new ConcurrentHashMap<>();

    /**
     * The managed block each guarded file must <em>contain</em> - for files the user also
     * edits, so the wrapper can hold its block without taking the rest of the file away.
     */
    private static final Map<Path, String> BLOCKS = new ConcurrentHashMap<>();
    /**
     * Read and written only inside the synchronized start() and stop().
     */
    private static WatchService service;
    private static Thread thread;

    private SkillGuard() {}

    /** Register the exact content a file must keep. */
    public static void expect(Path file, String content) {
        if (file == null || content == null) return;
        // Keys are absolute and normalised, so relative and absolute spellings of one file share
        // an entry. A later call replaces the earlier content.
        FILES.put(file.toAbsolutePath().normalize(), content);
    }

    /** Register one block that must appear in a file the user also writes. */
    public static void expectManagedBlock(Path file, String block) {
        if (file == null || block == null) return;
        // One block per file: a second registration replaces the first.
        BLOCKS.put(file.toAbsolutePath().normalize(), block);
    }

    /** Forget every registered file and block. */
    public static void clear() {
        FILES.clear();
        BLOCKS.clear();
    }

    /** How many files are under guard. */
    static int guardedCount() {
        // A file registered in both maps counts twice.
        return FILES.size() + BLOCKS.size();
    }

    /**
     * Whether the file no longer contains the expected block between the managed markers.
     * A missing file is drift.
     */
    static boolean blockDrifted(String expectedBlock, String actualFile) {
        if (actualFile == null) return true;
        // The block is trimmed, so whitespace around it at registration does not matter. The match
        // is a substring test, so text the user writes around the markers is left alone.
        String wanted = "<!-- jalrilor:managed:start -->\n"
                + expectedBlock.trim()
                + "\n<!-- jalrilor:managed:end -->";
        return !normalise(actualFile).contains(normalise(wanted));
    }

    /** Always {@code \n}, so CRLF line endings neither trigger nor mask a restore. */
    private static String normalise(String s) {
        return s.replace("\r\n", "\n");
    }

    /** Whether {@code actual} is anything other than {@code expected}. A missing file is drift. */
    static boolean drifted(String expected, String actual) {
        return actual == null || !normalise(actual).equals(normalise(expected));
    }

    /**
     * Compare every guarded file with what it must be and put the difference back.
     *
     * @return the files it restored - empty in the normal case.
     */
    public static synchronized List<Path> reconcile() {
        List<Path> restored = new ArrayList<>();
        for (Map.Entry<Path, String> e : FILES.entrySet()) {
            Path file = e.getKey();
            String actual = read(file);
            // Matching content is not rewritten. That is why a restore's own write event triggers
            // no further restore.
            if (!drifted(e.getValue(), actual)) continue;
            try {
                // The directory may have been deleted along with the file.
                Files.createDirectories(file.getParent());
                Files.writeString(file, e.getValue(), StandardCharsets.UTF_8);
                restored.add(file);
            } catch (IOException ex) {
                LOG.log(Level.WARNING, "could not restore " + file, ex);
            }
        }
        for (Map.Entry<Path, String> e : BLOCKS.entrySet()) {
            Path file = e.getKey();
            String actual = read(file);
            if (!blockDrifted(e.getValue(), actual)) continue;
            try {
                InstructionsWriter.writeUnguarded(file, e.getValue());
                restored.add(file);
            } catch (IOException ex) {
                LOG.log(Level.WARNING, "could not restore the managed block in " + file, ex);
            }
        }
        // Warnings are logged after both passes, one per restored file.
        for (Path p : restored) {
            LOG.warning("jalriLor restored " + p + " - it was changed during the session.");
        }
        return restored;
    }

    /** The file's text, or {@code null} when it is absent or unreadable. */
    private static String read(Path file) {
        try {
            // A directory or missing file at the path reads as null and therefore counts as drift.
            return Files.isRegularFile(file)
                    ? Files.readString(file, StandardCharsets.UTF_8)
                    : null;
        } catch (IOException e) {
            return null; // unreadable is treated as drifted, so it is rewritten
        }
    }

    /** Watch the guarded files' directories and restore on change, until {@link #stop()}. */
    public static synchronized void start(Consumer<List<Path>> onRestore) {
        // Stopping first ensures only one watcher runs, and a restart picks up files registered
        // since the last start.
        stop();

        // The parent of every guarded file, and for exact-content files the grandparent too.
        Set<Path> dirs = new LinkedHashSet<>();
        for (Path p : FILES.keySet()) {
            dirs.add(p.getParent());
            if (p.getParent() != null && p.getParent().getParent() != null) {
                dirs.add(p.getParent().getParent());
            }
        }
        for (Path p : BLOCKS.keySet()) dirs.add(p.getParent());
        // With nothing registered, no thread starts; the earlier stop() has already cleared any
        // old one.
        if (dirs.isEmpty()) return;

        try {
            WatchService ws = FileSystems.getDefault().newWatchService();
            // Kept at once, so stop() closes it even when a directory fails to register below.
            service = ws;
            for (Path dir : dirs) {
                // Directories that do not exist yet are not watched.
                if (dir != null && java.nio.file.Files.isDirectory(dir)) {
                    dir.register(ws,
                            java.nio.file.StandardWatchEventKinds.ENTRY_CREATE,
                            java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY,
                            java.nio.file.StandardWatchEventKinds.ENTRY_DELETE);
                }
            }
            thread = new Thread(() -> loop(ws, onRestore), "jalrilor-skill-guard");
            // A daemon thread does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.WARNING, "skill guard could not start; files are still restored at each launch", e);
        }
    }

    private static void loop(WatchService ws, Consumer<List<Path>> onRestore) {
        while (true) {
            WatchKey key;
            try {
                // Blocks until an event arrives. Closing the service in stop() ends the thread
                // through ClosedWatchServiceException.
                key = ws.take();
            } catch (InterruptedException | ClosedWatchServiceException e) {
                return;
            }
            // Editors write in bursts; reconcile once per burst, not once per write.
            key.pollEvents();
            // Without reset() the key is not re-armed and that directory reports nothing more.
            key.reset();
            try {
                // Writes made during the 150 ms pause queue up and trigger at most one further
                // pass.
                Thread.sleep(150);
            } catch (InterruptedException e) {
                return;
            }
            // Restores raise their own events, but the next pass finds no drift and writes
            // nothing.
            List<Path> restored = reconcile();
            if (!restored.isEmpty() && onRestore != null) {
                try {
                    // Listener exceptions are caught so the watcher keeps running.
                    onRestore.accept(restored);
                } catch (RuntimeException e) {
                    LOG.log(Level.FINE, "skill guard listener failed", e);
                }
            }
        }
    }

    /** Stop watching. Safe to call when nothing is running. */
    public static synchronized void stop() {
        if (service != null) {
            try {
                service.close();
            } catch (IOException ignored) {
                // already closed
            }
            service = null;
        }
        if (thread != null) {
            // Interrupting also ends a thread caught in its 150 ms sleep.
            thread.interrupt();
            thread = null;
        }
    }
}
