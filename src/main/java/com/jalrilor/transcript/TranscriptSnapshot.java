/*
 * Holds one poll result. The constructor replaces a null label with "" and null entries with an
 * empty immutable list, so readers need no null checks.
 */
package com.jalrilor.transcript;

import java.util.List;

/** Result of one poll. */
public final class TranscriptSnapshot {

    public final String label;
    public final List<TranscriptEntry> entries;
    public final long version;

    public TranscriptSnapshot(String label, List<TranscriptEntry> entries, long version) {
        this.label = label == null ? "" : label;
        this.entries = entries == null ? List.of() : entries;
        this.version = version;
    }
}
