package com.jalrilor.transcript;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared plumbing for sources whose transcript is a local file. The session's file is
 * located on every poll, and the entries are replayed from scratch when that file changes.
 * Append-only files are tailed and replayed when they shrink. Rewritten files are parsed
 * whole whenever their size or mtime changes. A {@code version} counter is bumped whenever
 * the content changes.
 *
 * <p>Subclasses differ only in two hooks: how to {@link #locate} the session's file, and
 * how to build a {@link #newParser() parser} for it.
 */
public abstract class FileTranscriptSource implements TranscriptSource {

    private Path activePath;
    private TranscriptTailer tailer;
    private final List<TranscriptEntry> entries = new ArrayList<>();
    /**
     * -1 matches no real file size, so the first stat of a file always counts as a change. In
     * append-only mode the missing tailer forces the replay anyway.
     */
    private long lastSize = -1L;
    /**
     * Also the value TranscriptFiles.mtime reports for an unreadable file. Whole-file mode still
     * reads on the first pass because lastSize starts at -1.
     */
    private long lastMtime = Long.MIN_VALUE;
    private long version;

    /** Resolve the session's transcript file, or null if none is found yet. */
    protected abstract Path locate(TranscriptSession session);

    /**
     * Resolve the session's transcript file, treating any runtime failure during discovery
     * as "not found yet" (null).
     */
    public final Path sessionFile(TranscriptSession session) {
        try {
            return locate(session);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A fresh parser for one pass over the session's file. */
    protected abstract TranscriptParser newParser();

    /**
     * Whether the transcript is an append-only file tailed by byte offset (replayed when the
     * file shrinks). False means the file is rewritten in place and is parsed whole on every
     * poll that finds its size or mtime changed.
     */
    protected boolean appendOnly() {
        return true;
    }

    @Override
    public final synchronized TranscriptSnapshot poll(TranscriptSession session) {
        Path target = session == null ? null : sessionFile(session);
        if (target == null) {
            return null; // not discoverable yet -- keep the last render
        }

        // A new file resets every piece of state. The version bump makes viewers redraw even if
        // the new file parses to the same number of rows.
        if (!target.equals(activePath)) {
            activePath = target;
            tailer = null; // replay the new active file from offset 0
            entries.clear();
            lastSize = -1;
            lastMtime = Long.MIN_VALUE;
            version++;
        }

        try {
            long size = Files.size(target);
            if (appendOnly()) {
                // Only a shrink counts as truncation. Equal or larger sizes keep tailing from the
                // current offset.
                if (tailer == null || size < lastSize) {
                    // No tailer yet, or the file shrank (truncated): parse from 0.
                    tailer = new TranscriptTailer(target, newParser());
                    entries.clear();
                    version++;
                }
                lastSize = size;
                List<TranscriptEntry> fresh = tailer.poll();
                if (!fresh.isEmpty()) {
                    entries.addAll(fresh);
                    version++;
                }
            } else {
                long mtime = TranscriptFiles.mtime(target);
                // Either stat changing triggers a full re-read. An edit that keeps both size and
                // mtime is not seen.
                if (size != lastSize || mtime != lastMtime) {
                    // A whole-file source may rewrite the file between the stat and the read --
                    // the read can throw or return torn JSON; that failure is contained below.
                    String text = new String(Files.readAllBytes(target), StandardCharsets.UTF_8);
                    // The bytes are read and parsed before the clear, so a read or parse that
                    // throws leaves the previous entries in place.
                    List<TranscriptEntry> parsed = newParser().parseAll(text);
                    entries.clear();
                    entries.addAll(parsed);
                    // The stats are recorded only once the file was read, so a failed read is
                    // retried at the next poll.
                    lastSize = size;
                    lastMtime = mtime;
                    version++;
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // File vanished or is mid-write; keep what we have.
        }

        // Returned even after a failed read, so the caller keeps the last entries. copyOf
        // decouples the snapshot from later polls.
        return new TranscriptSnapshot(target.getFileName().toString(), List.copyOf(entries), version);
    }
}
