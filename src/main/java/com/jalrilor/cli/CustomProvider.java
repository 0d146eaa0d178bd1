/*
 * Handles a user-supplied CLI that has no known binary. Launch arguments are only the user's extra
 * arguments. The environment always carries the MCP bearer token, and skills use the shared
 * workspace layout under `.jalrilor/skills`.
 */
package com.jalrilor.cli;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

final class CustomProvider extends AbstractCliProvider {

    @Override public String id() { return "custom"; }

    @Override public String displayName() { return "Custom CLI"; }

    @Override public String instructionsFileName() { return "AGENTS.md"; }

    /**
     * An empty candidate list means nothing is auto-detected, so the CLI path has to come from
     * settings, as `installHint` says.
     */
    @Override public List<String> binaryCandidates() { return List.of(); }

    @Override public String installHint() {
        return "Custom CLI requires a command: set the CLI path in Settings > jalriLor.";
    }

    @Override public List<String> launchArgs(LaunchSettings s, McpEndpoint mcp) {
        // Only the user's free-text args.
        return withExtraArgs(List.of(), s);
    }

    /**
     * The variable name matches `CodexCliProvider.MCP_TOKEN_ENV`, but here it is set whether or
     * not a token exists.
     */
    @Override public Map<String, String> environment(LaunchSettings s, McpEndpoint mcp) {
        Map<String, String> env = baseEnvironment(mcp);
        // The MCP bearer token is always handed to a custom CLI.
        env.put("JALRILOR_MCP_TOKEN", mcp.bearerToken);
        return env;
    }

    @Override public void prepareWorkspace(Path workDir, LaunchSettings s, McpEndpoint mcp)
            throws IOException {
        // Skills go under .jalrilor/skills, not a provider-specific folder.
        writeSharedWorkspace(workDir, ".jalrilor/skills");
    }
}
