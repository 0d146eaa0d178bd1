package com.jalrilor.cli;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Gemini reads the AI Studio MCP server from the workspace settings, so it needs no MCP arguments
 * or token variable.
 */
final class GeminiCliProvider extends AbstractCliProvider {

    @Override public String id() { return "gemini"; }

    @Override public String displayName() { return "Gemini CLI"; }

    @Override public String instructionsFileName() { return "GEMINI.md"; }

    @Override public List<String> binaryCandidates() { return npmCandidates("gemini"); }

    @Override public String installHint() {
        return installLines("Gemini CLI", "brew install gemini-cli", "npm install -g @google/gemini-cli");
    }

    @Override public List<String> launchArgs(LaunchSettings s, McpEndpoint mcp) {
        List<String> args = new ArrayList<>();
        if (s.autoApprove) {
            // Added only when the user enabled auto-approve.
            args.add("--yolo");
        }
        // The AI Studio MCP server comes from the workspace settings written
        // in prepareWorkspace, so no MCP flags are needed here.
        return withExtraArgs(args, s);
    }

    @Override public Map<String, String> environment(LaunchSettings s, McpEndpoint mcp) {
        // No JALRILOR_MCP_TOKEN variable is set for this provider.
        return baseEnvironment(mcp);
    }

    @Override public void prepareWorkspace(Path workDir, LaunchSettings s, McpEndpoint mcp)
            throws IOException {
        // Writes settings, then agent definitions, then skills; an IOException stops the later
        // writes.
        McpConfigWriter.writeGeminiSettings(workDir, mcp);
        AgentDefinitions.writeGemini(workDir);
        writeAgentSkillsWorkspace(workDir);
    }
}
