package com.jalrilor.cli;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One agent CLI the AI Terminal can launch: where its binary lives, how it is started, and which
 * files it needs in the working directory to find the AI Studio MCP server.
 */
public interface CliProvider {

    /** The stored id, one of the {@code PROVIDER_} constants of {@link LaunchSettings}. */
    String id();

    /** The name shown in the toolbar combo and the preferences. */
    String displayName();

    /** The instruction file this CLI reads from its working directory, e.g. CLAUDE.md. */
    String instructionsFileName();

    /**
     * Where the binary is looked for, in order: paths are checked as files, bare names are
     * looked up on PATH. The bare name comes last. Empty when there is no known binary.
     */
    List<String> binaryCandidates();

    /** The lines shown when the binary is not found. */
    String installHint();

    /**
     * Whether a configured CLI path is taken for this CLI: only when its file name is that of
     * one of the {@link #binaryCandidates()}, extension and case aside. A provider without
     * candidates takes any path.
     */
    default boolean acceptsOverride(String cliPath) {
        List<String> candidates = binaryCandidates();
        if (candidates.isEmpty()) {
            return true;
        }
        String name = baseName(cliPath);
        return candidates.stream().anyMatch(c -> baseName(c).equals(name));
    }

    /** The arguments after the binary. */
    List<String> launchArgs(LaunchSettings s, McpEndpoint mcp);

    /** The variables this CLI is given on top of the inherited environment. */
    Map<String, String> environment(LaunchSettings s, McpEndpoint mcp);

    /** Writes the CLI's MCP config, skills and instruction file into the working directory. */
    void prepareWorkspace(Path workDir, LaunchSettings s, McpEndpoint mcp) throws IOException;

    /** Whether the CLI serves its transcript on a loopback port chosen at launch. */
    default boolean wantsTranscriptPort() {
        return false;
    }

    /** The arguments that open the transcript port; empty when there is none. */
    default List<String> transcriptArgs(int port) {
        return List.of();
    }

    /** The file name of a path, lower-cased and without its extension: C:\x\Claude.EXE gives claude. */
    private static String baseName(String path) {
        String p = path == null ? "" : path.trim();
        String name = p.substring(Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\')) + 1);
        int dot = name.lastIndexOf('.');
        return (dot > 0 ? name.substring(0, dot) : name).toLowerCase(Locale.ROOT);
    }
}
