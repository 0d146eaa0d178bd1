package com.jalrilor.cli;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Antigravity CLI ({@code agy}) reads the AI Studio MCP server from the workspace
 * {@code .agents/mcp_config.json}, so it needs no MCP arguments or token variable.
 */
final class AntigravityCliProvider extends AbstractCliProvider {

    /** Antigravity CLI flag that skips the permission prompts. */
    static final String SKIP_PERMISSIONS_FLAG = "--dangerously-skip-permissions";

    @Override public String id() { return "antigravity"; }

    @Override public String displayName() { return "Antigravity CLI"; }

    @Override public String instructionsFileName() { return "AGENTS.md"; }

    /** Not an npm package: the installer's place for this OS, then the bare name. */
    @Override public List<String> binaryCandidates() {
        String home = System.getProperty("user.home", ".");
        if (Platform.isWindows()) {
            String local = System.getenv("LOCALAPPDATA");
            String base = local != null && !local.isBlank()
                    ? local : Path.of(home, "AppData", "Local").toString();
            return List.of(Path.of(base, "agy", "bin", "agy.exe").toString(), "agy");
        }
        return List.of(Path.of(home, ".local", "bin", "agy").toString(), "agy");
    }

    @Override public String installHint() {
        return "Install Antigravity CLI with:\n  "
                + (Platform.isWindows() ? "winget install Google.AntigravityCLI"
                        : "curl -fsSL https://antigravity.google/cli/install.sh | bash")
                + "\nRun 'agy' once in a normal terminal to sign in with Google.";
    }

    @Override public List<String> launchArgs(LaunchSettings s, McpEndpoint mcp) {
        List<String> args = new ArrayList<>();
        if (s.autoApprove) {
            args.add(SKIP_PERMISSIONS_FLAG);
        }
        // The MCP server comes from .agents/mcp_config.json, written in prepareWorkspace.
        return withExtraArgs(args, s);
    }

    @Override public Map<String, String> environment(LaunchSettings s, McpEndpoint mcp) {
        // No JALRILOR_MCP_TOKEN variable is set for this provider: the token is in the config.
        return baseEnvironment(mcp);
    }

    @Override public void prepareWorkspace(Path workDir, LaunchSettings s, McpEndpoint mcp)
            throws IOException {
        McpConfigWriter.writeAntigravityMcpConfig(workDir, mcp);
        writeAgentSkillsWorkspace(workDir);
    }
}
