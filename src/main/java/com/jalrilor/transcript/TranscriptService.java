/*
 * Keeps the one current CLI session in a static field and builds transcript text on demand. render
 * reads that session, picks a source from its provider id, polls it, keeps only the requested tail
 * and passes it to TranscriptRenderer with the source's assistant label. Each failure step returns
 * a readable message instead of null. setSession must run first, or render reports that no session
 * was launched. sourceFor and terminalNote map the same provider ids to a reader and to help text.
 */
package com.jalrilor.transcript;

import java.util.List;

/**
 * Holds the current AI CLI session and answers polls from the matching source. Never stores entries:
 * sources are asked afresh on each render.
 */
public final class TranscriptService {

    /**
     * Upper bound on how many entries one render shows.
     */
    private static final int MAX_ENTRIES = 500;
    /**
     * Per-entry text limit passed to TranscriptRenderer.clip.
     */
    private static final int MAX_TEXT_CHARS = 4000;

    /**
     * volatile so a session set on one thread is seen by render on another.
     */
    private static volatile TranscriptSession session;

    private TranscriptService() {}

    public static void setSession(TranscriptSession s) {
        session = s;
    }

    /** Current session, or null when none has been set. */
    public static TranscriptSession session() {
        return session;
    }

    /**
     * Builds a new source on every call. A null or unknown id gives null, which render and
     * UsageIndex treat as unsupported.
     */
    public static TranscriptSource sourceFor(String providerId) {
        if (providerId == null) {
            return null;
        }
        return switch (providerId) {
            case "claude" -> new ClaudeTranscriptSource();
            case "copilot" -> new CopilotTranscriptSource();
            case "codex" -> new CodexTranscriptSource();
            case "gemini" -> new GeminiTranscriptSource();
            case "antigravity" -> new AntigravityTranscriptSource();
            case "opencode" -> new OpenCodeTranscriptSource();
            default -> null;
        };
    }

    /**
     * What the terminal view contains for a provider, phrased per CLI. Empty string for unknown
     * providers.
     */
    public static String terminalNote(String providerId) {
        if (providerId == null) {
            return "";
        }
        return switch (providerId) {
            case "claude", "copilot" -> "This CLI redraws the screen, so on Windows the terminal "
                    + "loses the start of long answers. This tab keeps the whole conversation.";
            case "gemini", "codex" -> "This CLI prints into the terminal's own history, so "
                    + "scrolling the terminal works too. This tab adds search and copy.";
            case "opencode", "antigravity" -> "This CLI draws its own full-screen view: scroll "
                    + "inside it with PageUp and PageDown, or read the whole conversation here.";
            default -> "";
        };
    }

    /** Rendered transcript of the current session. Read-only: nothing is stored between calls. */
    public static String render(int last, boolean includeToolResults) {
        // The field is read once into a local, so a concurrent setSession cannot swap sessions
        // between the checks below.
        TranscriptSession s = session;
        if (s == null) {
            return "No CLI session has been launched from the AI Terminal yet.";
        }
        TranscriptSource src = sourceFor(s.providerId);
        if (src == null) {
            return "No transcript source for " + s.providerName + ": its session format is unknown.";
        }
        TranscriptSnapshot snap = src.poll(s);
        if (snap == null) {
            return "No session found yet for " + s.providerName + " started in " + s.workDir + ".";
        }
        List<TranscriptEntry> entries = snap.entries;
        // Examples: last 0 shows 20, last 800 is capped to 500, and last 50 shows 50.
        int n = last <= 0 ? 20 : Math.min(last, MAX_ENTRIES);
        List<TranscriptEntry> shown = TranscriptRenderer.last(entries, n);
        // The header gives both the total entry count and the number actually shown.
        return "Transcript " + snap.label + " (" + entries.size() + " entries, showing last "
                + shown.size() + ")\n\n"
                + TranscriptRenderer.render(shown, src.assistantLabel(), includeToolResults,
                MAX_TEXT_CHARS);
    }
}
