package com.jalrilor.transcript;

/** Which AI CLI session a transcript should follow. Immutable. */
public final class TranscriptSession {

    public final String providerId;        // "claude" | "copilot" | "codex" | ...
    public final String providerName;      // human label for messages
    public final String workDir;           // the folder the CLI was launched in
    public final long launchedAtMillis;
    public final int port;                 // MCP port the CLI was passed

    public TranscriptSession(String providerId, String providerName, String workDir,
                             long launchedAtMillis, int port) {
        // Nulls are replaced at construction, so readers of these fields never need null checks.
        this.providerId = providerId == null ? "" : providerId;
        this.providerName = providerName == null ? "CLI" : providerName;
        this.workDir = workDir == null ? "" : workDir;
        this.launchedAtMillis = launchedAtMillis;
        this.port = port;
    }
}
