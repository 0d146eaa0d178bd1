package com.jalrilor.cli;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Claude Code reads the AI Studio MCP server from the project {@code .mcp.json}, and its
 * permission deny rules, HTTP hooks, skills and subagents from {@code .claude/}.
 */
final class ClaudeCodeProvider extends AbstractCliProvider {

    /** Claude Code flag that skips the permission prompts. */
    static final String SKIP_PERMISSIONS_FLAG = "--dangerously-skip-permissions";

    @Override public String id() { return "claude"; }

    @Override public String displayName() { return "Claude Code"; }

    @Override public String instructionsFileName() { return "CLAUDE.md"; }

    /** The native installer's place first, then the npm places. */
    @Override public List<String> binaryCandidates() {
        List<String> out = new ArrayList<>();
        out.add(Path.of(System.getProperty("user.home", "."), ".local", "bin",
                Platform.isWindows() ? "claude.exe" : "claude").toString());
        out.addAll(npmCandidates("claude"));
        return out;
    }

    @Override public String installHint() {
        return installLines("Claude Code", "brew install --cask claude-code",
                "npm install -g @anthropic-ai/claude-code")
                + "\nRun 'claude' once in a normal terminal to sign in.";
    }

    @Override public List<String> launchArgs(LaunchSettings s, McpEndpoint mcp) {
        List<String> args = new ArrayList<>();
        if (s.autoApprove) {
            args.add(SKIP_PERMISSIONS_FLAG);
        }
        // The MCP server comes from the .mcp.json written in prepareWorkspace.
        return withExtraArgs(args, s);
    }

    /**
     * The hooks in .claude/settings.json send {@code Bearer $JALRILOR_MCP_TOKEN}, so the token
     * rides the environment; the backend variables go in last.
     */
    @Override public Map<String, String> environment(LaunchSettings s, McpEndpoint mcp) {
        Map<String, String> env = baseEnvironment(mcp);
        env.put(McpConfigWriter.HOOK_TOKEN_ENV, mcp.bearerToken);
        env.putAll(ModelBackend.claudeEnv(s));
        return env;
    }

    @Override public void prepareWorkspace(Path workDir, LaunchSettings s, McpEndpoint mcp)
            throws IOException {
        McpConfigWriter.writeClaudeMcpJson(workDir, mcp);
        McpConfigWriter.writeClaudeSettings(workDir,
                PermissionRules.denyRules(System.getProperty("rapidminer.home")));
        McpConfigWriter.writeClaudeHooks(workDir, mcp);
        Path claudeDir = workDir.resolve(".claude");
        // Served as MCP resources and prompts instead when skillsOverMcp is on.
        if (!SkillsExtractor.skillsOverMcp(s)) {
            Path skillsDir = claudeDir.resolve("skills");
            SkillsExtractor.extractClaudeSkills(skillsDir);
            CommandSkills.write(skillsDir, true);
        }
        AgentDefinitions.write(claudeDir.resolve("agents"));
        // Claude finds the skills by their descriptions, so the block names no skills folder.
        InstructionsWriter.write(workDir.resolve(instructionsFileName()),
                InstructionsWriter.body(displayName(), null));
    }
}
