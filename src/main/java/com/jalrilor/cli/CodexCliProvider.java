package com.jalrilor.cli;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Codex gets the AI Studio MCP server through -c overrides on every launch rather than from a
 * workspace file. The bearer token itself never goes on the command line; only the name of the
 * variable that holds it does.
 */
final class CodexCliProvider extends AbstractCliProvider {

    /** Environment variable carrying the MCP bearer token into the CLI process. */
    static final String MCP_TOKEN_ENV = "JALRILOR_MCP_TOKEN";

    /** Codex flag that skips approvals and the sandbox. */
    static final String BYPASS_FLAG = "--dangerously-bypass-approvals-and-sandbox";

    /** Override key for the AI Studio MCP server entry. */
    static final String MCP_KEY_PREFIX = "mcp_servers.ai-studio.";

    /** Per-call tool timeout in seconds, passed as a config override at launch. */
    static final int TOOL_TIMEOUT_SEC = 600;

    /** Token cap on MCP tool output, passed as a config override at launch. */
    static final int TOOL_OUTPUT_TOKEN_LIMIT = 8000;

    @Override public String id() { return "codex"; }

    @Override public String displayName() { return "OpenAI Codex CLI"; }

    @Override public String instructionsFileName() { return "AGENTS.md"; }

    @Override public List<String> binaryCandidates() { return npmCandidates("codex"); }

    @Override public String installHint() {
        return installLines("OpenAI Codex CLI", "brew install --cask codex",
                "npm install -g @openai/codex")
                + "\nRun 'codex' once in a normal terminal to sign in with ChatGPT.";
    }

    /**
     * Order of the result: bypass flag, MCP overrides, backend and model flags, then the user's
     * extra arguments from withExtraArgs.
     */
    @Override public List<String> launchArgs(LaunchSettings s, McpEndpoint mcp) {
        List<String> args = new ArrayList<>();
        if (s.autoApprove) {
            args.add(BYPASS_FLAG);
        }
        // The MCP server is registered per launch through -c config overrides.
        override(args, MCP_KEY_PREFIX + "url=" + mcp.url);
        if (mcp.hasToken()) {
            // This names the variable, not the token, so the secret stays out of the argument
            // list. environment() sets that variable under the same hasToken() test, so the two
            // conditions have to stay in step.
            override(args, MCP_KEY_PREFIX + "bearer_token_env_var=" + MCP_TOKEN_ENV);
        }
        override(args, MCP_KEY_PREFIX + "tool_timeout_sec=" + TOOL_TIMEOUT_SEC);
        // Top-level key, deliberately without MCP_KEY_PREFIX.
        override(args, "tool_output_token_limit=" + TOOL_OUTPUT_TOKEN_LIMIT);
        // Backend and model flags, placed before the user's extra arguments.
        args.addAll(ModelBackend.codexArgs(s));
        return withExtraArgs(args, s);
    }

    /**
     * Appends a "-c" and "key=value" pair, e.g. "-c",
     * "mcp_servers.ai-studio.tool_timeout_sec=600".
     */
    static void override(List<String> args, String keyValue) {
        args.add("-c");
        args.add(keyValue);
    }

    /**
     * Backend variables go in last, so they overwrite any same-named entry from the base
     * environment.
     */
    @Override public Map<String, String> environment(LaunchSettings s, McpEndpoint mcp) {
        Map<String, String> env = baseEnvironment(mcp);
        if (mcp.hasToken()) {
            env.put(MCP_TOKEN_ENV, mcp.bearerToken);
        }
        // Backend-specific environment variables.
        env.putAll(ModelBackend.codexEnv(s));
        return env;
    }

    @Override public void prepareWorkspace(Path workDir, LaunchSettings s, McpEndpoint mcp)
            throws IOException {
        // Only skills are written here; the MCP server is already set by launchArgs.
        writeAgentSkillsWorkspace(workDir);
    }
}
