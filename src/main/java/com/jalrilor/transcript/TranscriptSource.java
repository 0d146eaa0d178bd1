package com.jalrilor.transcript;

/** Reads one CLI's session state. */
public interface TranscriptSource {

    /** Label shown for assistant entries. */
    String assistantLabel();

    /** Normalized view, or null when no session exists for {@code session} yet. */
    TranscriptSnapshot poll(TranscriptSession session);

    /** Placeholder text shown while no session has been found. */
    default String waitingHint(TranscriptSession session) {
        // The session must be non-null. Its fields are never null, so "null" never shows in the
        // hint.
        return "Waiting for " + session.providerName + " to start a session in\n"
                + session.workDir + " \u2026";
    }
}
