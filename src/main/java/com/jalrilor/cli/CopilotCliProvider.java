/*
 * Launches GitHub Copilot CLI with the AI Studio MCP server supplied as a config file instead of
 * flags or environment. `prepareWorkspace` writes the skills and then the MCP config. `launchArgs`
 * points the CLI at that file through an `@` path relative to the working directory, so the
 * workspace must be prepared before launch for the file to exist.
 */
package com.jalrilor.cli;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class CopilotCliProvider extends AbstractCliProvider {

    @Override public String id() { return "copilot"; }

    @Override public String displayName() { return "GitHub Copilot CLI"; }

    @Override public String instructionsFileName() { return "AGENTS.md"; }

    @Override public List<String> binaryCandidates() { return npmCandidates("copilot"); }

    @Override public String installHint() {
        return installLines("GitHub Copilot CLI", null, "npm install -g @github/copilot")
                + "\nRequires a Copilot subscription.";
    }

    @Override public List<String> launchArgs(LaunchSettings s, McpEndpoint mcp) {
        List<String> args = new ArrayList<>();
        // Auto-approve maps to allowing every tool without prompting.
        if (s.autoApprove) {
            args.add("--allow-all-tools");
        }
        // The AI Studio MCP server is read from the workspace config file
        // written in prepareWorkspace, passed with the @file syntax.
        args.add("--additional-mcp-config");
        // The `@` prefix tells the CLI to read the value from this relative file rather than take
        // it as inline JSON.
        args.add("@.jalrilor/copilot-mcp.json");
        // The user's extra arguments come after the fixed flags.
        return withExtraArgs(args, s);
    }

    @Override public Map<String, String> environment(LaunchSettings s, McpEndpoint mcp) {
        // No JALRILOR_MCP_TOKEN variable is set for this provider.
        return baseEnvironment(mcp);
    }

    @Override public void prepareWorkspace(Path workDir, LaunchSettings s, McpEndpoint mcp)
            throws IOException {
        writeAgentSkillsWorkspace(workDir);
        // This writes the config file that the `@.jalrilor/copilot-mcp.json` argument refers to.
        McpConfigWriter.writeCopilotMcpConfig(workDir, mcp);
    }
}
