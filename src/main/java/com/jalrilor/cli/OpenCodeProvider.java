/*
 * Wires OpenCode into a session: prepareWorkspace writes opencode.json with the MCP entry and any
 * model provider block, and environment supplies the variables that file's {env:} references name.
 * The launch passes a transcript port as --port; the other launch arguments come from the settings
 * through withExtraArgs.
 */
package com.jalrilor.cli;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/** OpenCode CLI. */
final class OpenCodeProvider extends AbstractCliProvider {

    @Override public String id() {
        return "opencode";
    }

    @Override public String displayName() {
        return "OpenCode";
    }

    @Override public String instructionsFileName() {
        return "AGENTS.md";
    }

    @Override public List<String> binaryCandidates() {
        return npmCandidates("opencode");
    }

    @Override public String installHint() {
        return installLines("OpenCode", "brew install sst/tap/opencode", "npm install -g opencode-ai");
    }

    /**
     * The MCP endpoint reaches OpenCode through opencode.json rather than flags.
     */
    @Override public List<String> launchArgs(LaunchSettings settings, McpEndpoint mcp) {
        return withExtraArgs(List.of(), settings);
    }

    @Override public boolean wantsTranscriptPort() {
        return true;
    }

    /**
     * For example, port 4096 yields ["--port", "4096"].
     */
    @Override public List<String> transcriptArgs(int port) {
        return List.of("--port", String.valueOf(port));
    }

    /**
     * The model backend variables are added after the base environment, so on a shared name they
     * win; they must match the {env:JALRILOR_MODEL_API_KEY} and JALRILOR_MODEL_HEADER_n references
     * written into opencode.json.
     */
    @Override public Map<String, String> environment(LaunchSettings settings, McpEndpoint mcp) {
        Map<String, String> env = baseEnvironment(mcp);
        env.putAll(ModelBackend.opencodeEnv(settings));
        return env;
    }

    @Override public void prepareWorkspace(Path workDir, LaunchSettings settings, McpEndpoint mcp)
            throws IOException {
        McpConfigWriter.writeOpenCodeConfig(workDir, mcp, settings);
        writeAgentSkillsWorkspace(workDir);
    }
}
