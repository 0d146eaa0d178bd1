/*
 * Caches the token-usage records and model names parsed from the current session's file. refresh
 * resolves the file through the provider's FileTranscriptSource and hands its lines to
 * TokenUsage.parse. between, total and models read the cached results under the same lock. A
 * change of provider drops everything cached before any new read.
 */
package com.jalrilor.transcript;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the parsed token-usage timeline for the current session, re-reading the session file only
 * when its path, size or timestamp changes.
 */
public final class UsageIndex {

    private static final Logger LOG = Logger.getLogger(UsageIndex.class.getName());

    /**
     * volatile because supported() reads it without taking the lock.
     */
    private volatile String providerId = "";
    private Path file;
    /**
     * The -1 size and the MIN_VALUE stamp are sentinels that no real file matches, so the first
     * refresh always reads.
     */
    private long size = -1;
    private long stamp = Long.MIN_VALUE;
    private List<TokenUsage.Record> records = new ArrayList<>();
    private Set<String> models = new LinkedHashSet<>();

    public boolean supported() {
        return TokenUsage.supports(providerId);
    }

    /**
     * Re-parses when the session file differs from the last read. Returns true when new records
     * were read, so the caller can skip work on an unchanged session.
     */
    public synchronized boolean refresh(TranscriptSession session) {
        if (session == null) {
            return false;
        }
        String wasProvider = providerId;
        providerId = session.providerId == null ? "" : session.providerId;

        // Clearing file makes the unchanged-file check below fail, forcing a fresh read for the
        // new provider.
        if (!providerId.equals(wasProvider)) {
            records = new ArrayList<>();
            models = new LinkedHashSet<>();
            file = null;
        }
        // For providers that do not report a model, it returns before any read, leaving the
        // just-cleared or earlier cache as it is.
        if (!TokenUsage.reportsModel(providerId)) {
            return false;
        }

        TranscriptSource source = TranscriptService.sourceFor(providerId);
        // Only file-backed sources expose a session file to measure and read.
        if (!(source instanceof FileTranscriptSource fileSource)) {
            return false;
        }
        Path found = fileSource.sessionFile(session);
        if (found == null || !Files.isRegularFile(found)) {
            return false;
        }
        try {
            long nowSize = Files.size(found);
            long nowStamp = Files.getLastModifiedTime(found).toMillis();
            // All three must match to skip a read, so a file rewritten with the same size and
            // modification time is not re-read.
            if (found.equals(file) && nowSize == size && nowStamp == stamp) {
                return false;
            }
            // The cache fields are assigned only after parsing succeeds, so a read or parse
            // exception keeps the previous records.
            List<String> lines = Files.readAllLines(found, StandardCharsets.UTF_8);
            TokenUsage.Parsed parsed = TokenUsage.parse(providerId, lines);
            records = parsed.records;
            models = parsed.models;
            file = found;
            size = nowSize;
            stamp = nowStamp;
            return true;
        } catch (Exception e) {
            // Failures are logged at FINE and reported as "nothing new".
            LOG.log(Level.FINE, "could not read usage from " + found, e);
            return false;
        }
    }

    public synchronized TokenUsage.Totals between(long fromMs, long toMs) {
        return TokenUsage.sum(records, fromMs, toMs);
    }

    /**
     * Restores the initial sentinels so the next refresh reads from scratch.
     */
    public synchronized void reset() {
        providerId = "";
        file = null;
        size = -1;
        stamp = Long.MIN_VALUE;
        records = new ArrayList<>();
        models = new LinkedHashSet<>();
    }

    public synchronized Set<String> models() {
        // Returns a copy, so callers cannot change the cached set.
        return new LinkedHashSet<>(models);
    }

    public synchronized TokenUsage.Totals total() {
        return TokenUsage.sum(records, 0, 0);
    }
}
