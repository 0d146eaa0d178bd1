/*
 * Checks each CLI provider through its public surface: the workspace files it writes (MCP config,
 * instructions, skills, agents), its launch arguments and its environment variables. It also
 * covers the Claude skills-over-MCP variant, provider order and fallback, port-argument parsing
 * and binary override checks. Every provider gets the same settings and MCP endpoint, so the
 * differences in the table come from the providers alone.
 */
package com.jalrilor.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class CliProvidersTest {

    /**
     * This loopback URL is expected verbatim in each provider's MCP config or arguments.
     */
    private static final String URL = "http://127.0.0.1:4321/mcp";
    /**
     * The token tok is checked against JALRILOR_MCP_TOKEN wherever a provider exports that
     * variable.
     */
    private static final McpEndpoint MCP = new McpEndpoint(URL, "tok");

    /**
     * The extra args --name "a b" must come back as two arguments with the quoted part kept whole;
     * env is the only field the tests vary.
     */
    private static LaunchSettings settings(String id, Map<String, String> env) {
        return new LaunchSettings(id, "", "--name \"a b\"", true, "", 0, env,
                "ollama", "http://127.0.0.1:11434/", "qwen", "key", "", "Local Repository", "");
    }

    /**
     * mcp: the config file and the JSON pointer of the URL, or "args" when the URL is an argument;
     * flag: the auto-approve argument; env: the provider's variables.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', nullValues = "-", value = {
        "claude      | .mcp.json#/mcpServers/ai-studio/url                    | CLAUDE.md | .claude/skills   | .claude/agents | --dangerously-skip-permissions | JALRILOR_MCP_TOKEN ANTHROPIC_BASE_URL ANTHROPIC_AUTH_TOKEN ANTHROPIC_MODEL ANTHROPIC_DEFAULT_OPUS_MODEL ANTHROPIC_DEFAULT_SONNET_MODEL ANTHROPIC_DEFAULT_HAIKU_MODEL",
        "gemini      | .gemini/settings.json#/mcpServers/ai-studio/url        | GEMINI.md | .agents/skills   | .gemini/agents | --yolo                         | -",
        "copilot     | .jalrilor/copilot-mcp.json#/mcpServers/ai-studio/url   | AGENTS.md | .agents/skills   | -              | --allow-all-tools              | -",
        "opencode    | opencode.json#/mcp/ai-studio/url                       | AGENTS.md | .agents/skills   | -              | -                              | JALRILOR_MODEL_API_KEY",
        "custom      | -                                                      | AGENTS.md | .jalrilor/skills | -              | -                              | JALRILOR_MCP_TOKEN",
        "antigravity | .agents/mcp_config.json#/mcpServers/ai-studio/serverUrl | AGENTS.md | .agents/skills   | -              | --dangerously-skip-permissions | -",
        "codex       | args                                                   | AGENTS.md | .agents/skills   | -              | --dangerously-bypass-approvals-and-sandbox | JALRILOR_MCP_TOKEN JALRILOR_MODEL_API_KEY",
    })
    void preparesTheWorkspaceAndTheLaunch(String id, String mcp, String instructions, String skills,
            String agents, String flag, String env, @TempDir Path dir) throws Exception {
        CliProvider p = CliProviders.forId(id);
        LaunchSettings s = settings(id, null);
        p.prepareWorkspace(dir, s, MCP);
        List<String> args = p.launchArgs(s, MCP);

        // For args, the URL travels as a config-override argument instead of in a file.
        if ("args".equals(mcp)) {
            assertTrue(args.contains("mcp_servers.ai-studio.url=" + URL), args::toString);
        } else if (mcp != null) {
            // Example: .mcp.json#/mcpServers/ai-studio/url splits into the file to read and the
            // JSON pointer for JsonNode.at.
            String[] at = mcp.split("#");
            JsonNode root = new ObjectMapper().readTree(dir.resolve(at[0]).toFile());
            assertEquals(URL, root.at(at[1]).asText());
        }
        // The instructions file must carry the shared START marker and the provider's display
        // name.
        String text = Files.readString(dir.resolve(instructions));
        assertTrue(text.contains(InstructionsWriter.START) && text.contains(p.displayName()));
        // Reading SKILL.md fails the test when the skill is missing from the provider's skills
        // folder.
        String readProcess = Files.readString(dir.resolve(skills).resolve("read-process/SKILL.md"));
        if (agents != null) {
            assertTrue(Files.isRegularFile(dir.resolve(agents).resolve("jalrilor-reader.md")));
        }
        // Only Claude forks read-process to the reader agent.
        assertEquals("claude".equals(id), readProcess.contains("agent: jalrilor-reader"));

        // A null flag means the provider adds no auto-approve argument, so the first argument is
        // not checked.
        if (flag != null) {
            assertEquals(flag, args.get(0));
        }
        // The extra arguments must always be the last two, after any flags and MCP arguments.
        assertEquals(List.of("--name", "a b"), args.subList(args.size() - 2, args.size()));
        // Equal key sets mean a provider must export exactly these variables, and none at all when
        // the column is -.
        Set<String> keys = env == null ? Set.of() : Set.of(env.split(" "));
        Map<String, String> vars = p.environment(s, MCP);
        assertEquals(keys, vars.keySet());
        if (keys.contains("JALRILOR_MCP_TOKEN")) {
            assertEquals("tok", vars.get("JALRILOR_MCP_TOKEN"));
        }
    }

    @Test
    void claudeServesSkillsOverMcpInsteadOfFilesButKeepsRulesHooksAndAgents(@TempDir Path dir) throws Exception {
        // Setting the skills-over-MCP variable removes the skills folder but keeps the agent, the
        // permission rules and the hook.
        LaunchSettings s = settings("claude", Map.of(SkillsExtractor.ENV_SKILLS_OVER_MCP, "1"));
        CliProviders.forId("claude").prepareWorkspace(dir, s, MCP);

        assertFalse(Files.exists(dir.resolve(".claude/skills")));
        assertTrue(Files.isRegularFile(dir.resolve(".claude/agents/jalrilor-reader.md")));
        JsonNode settings = new ObjectMapper().readTree(dir.resolve(".claude/settings.json").toFile());
        // The permissions deny list must block reading jar files.
        assertTrue(settings.at("/permissions/deny").toString().contains("Read(**/*.jar)"));
        // The first PreCompact hook must post to the endpoint's hook URL.
        assertEquals(MCP.hookUrl(), settings.at("/hooks/PreCompact/0/hooks/0/url").asText());
    }

    @Test
    void forIdGivesTheListedInstancesAndClaudeForAnUnknownId() {
        List<CliProvider> all = CliProviders.all();
        // The stored index follows the PROVIDER_ constants.
        assertEquals(List.of(LaunchSettings.PROVIDER_CLAUDE, LaunchSettings.PROVIDER_GEMINI,
                LaunchSettings.PROVIDER_COPILOT, LaunchSettings.PROVIDER_OPENCODE,
                LaunchSettings.PROVIDER_CUSTOM, LaunchSettings.PROVIDER_ANTIGRAVITY,
                LaunchSettings.PROVIDER_CODEX), all.stream().map(CliProvider::id).toList());
        // Every provider must have a display name.
        assertEquals(all.size(), CliProviders.displayNames().size());
        all.forEach(p -> assertSame(p, CliProviders.forId(p.id())));
        // Unknown and empty ids both fall back to the first provider, Claude.
        assertSame(all.get(0), CliProviders.forId("no-such-cli"));
        assertSame(all.get(0), CliProviders.forId(""));
    }

    @Test
    void portArgReadsBothFormsAndNothingElse() {
        // Both the --port 4096 and the --port=5000 forms are read.
        assertEquals(4096, CliProviders.portArg(List.of("--model", "x", "--port", "4096")));
        assertEquals(5000, CliProviders.portArg(List.of("--port=5000")));
        // A look-alike flag such as --portal, a missing value or a non-numeric value gives no
        // port, reported as zero or less.
        assertTrue(CliProviders.portArg(List.of("--portal", "7")) <= 0);
        assertTrue(CliProviders.portArg(List.of("--port")) <= 0);
        assertTrue(CliProviders.portArg(List.of("--port", "abc")) <= 0);
    }

    @Test
    void overrideIsTakenOnlyWhenItNamesTheProvidersBinary() {
        CliProvider claude = CliProviders.forId("claude");
        // The match ignores the folder, letter case and a Windows .EXE suffix, but another CLI's
        // binary is refused, while custom takes any path.
        assertTrue(claude.acceptsOverride("C:\\Users\\me\\.local\\bin\\Claude.EXE"));
        assertFalse(claude.acceptsOverride("/usr/local/bin/gemini"));
        assertTrue(CliProviders.forId("custom").acceptsOverride("/opt/anything/my-agent"));
    }
}
