package com.jalrilor.cli;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registers AI Studio's MCP endpoint in the project-scoped config files of the supported agents
 * inside the session's working directory.
 *
 * <p>Each writer that updates an existing file parses it as a tree (comments and trailing
 * commas are tolerated), updates only the {@code ai-studio} entry, and writes everything else
 * back. Missing files, or files whose content is not a JSON object, start from an empty object.
 */
public final class McpConfigWriter {

    /** The server name written into every config. */
    public static final String SERVER_NAME = "ai-studio";

    /** Tool-call timeout in seconds; written to the Gemini CLI entry in milliseconds. */
    static final int TOOL_TIMEOUT_SEC = 600;

    /** Tools excluded from every Gemini CLI MCP registration ({@code excludeTools}). */
    static final java.util.List<String> GEMINI_EXCLUDED_TOOLS =
            java.util.List.of("open_marketplace_dialog");

    /** Tolerant reader/writer: comments + trailing commas in, clean JSON out. */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(JsonParser.Feature.ALLOW_COMMENTS)
            .enable(JsonParser.Feature.ALLOW_TRAILING_COMMA);

    /** Session-private GitHub Copilot CLI MCP config, relative to the working directory. */
    public static final String COPILOT_MCP_FILE = ".jalrilor/copilot-mcp.json";

    /** Connection-info export, relative to the working directory. */
    public static final String CONNECTION_FILE = ".jalrilor/mcp-connection.json";

    /** Environment variable that carries the MCP bearer token to hooks and Codex. */
    public static final String HOOK_TOKEN_ENV = "JALRILOR_MCP_TOKEN";

    private McpConfigWriter() {
    }

    /**
     * Registers the server in the project {@code .mcp.json}, preserving other servers and
     * fields.
     */
    public static Path writeClaudeMcpJson(Path workDir, McpEndpoint mcp) throws IOException {
        Path file = workDir.resolve(".mcp.json");
        // Only mcpServers.ai-studio is replaced, and it is replaced whole. Other servers and
        // top-level keys survive, but a hand edit inside the ai-studio entry does not.
        ObjectNode root = readObjectOrEmpty(file);
        child(root, "mcpServers").set(SERVER_NAME, httpEntry(mcp, "http", "url"));
        writePretty(file, root);
        return file;
    }

    /**
     * Registers the server in Gemini's project {@code .gemini/settings.json}. It preserves every
     * sibling key and only replaces {@code mcpServers.ai-studio}.
     */
    public static Path writeGeminiSettings(Path workDir, McpEndpoint mcp) throws IOException {
        Path file = workDir.resolve(".gemini").resolve("settings.json");
        ObjectNode root = readObjectOrEmpty(file);
        ObjectNode servers = child(root, "mcpServers");
        ObjectNode entry = httpEntry(mcp, "http", "url");
        // 600 s becomes 600000 ms. The long multiply keeps a larger TOOL_TIMEOUT_SEC from
        // overflowing int.
        entry.put("timeout", TOOL_TIMEOUT_SEC * 1000L);
        // excludeTools is user-editable: keep the user's entries and add the required ones.
        java.util.Set<String> excluded = new java.util.LinkedHashSet<>(GEMINI_EXCLUDED_TOOLS);
        // This must run before servers.set below replaces the old entry, or the user's exclusions
        // are lost. Required tools come first and duplicates collapse: required [a] plus user [b,
        // a] gives [a, b].
        for (JsonNode t : servers.path(SERVER_NAME).path("excludeTools")) {
            excluded.add(t.asText());
        }
        ArrayNode arr = entry.putArray("excludeTools");
        excluded.forEach(arr::add);
        servers.set(SERVER_NAME, entry);
        writePretty(file, root);
        return file;
    }

    /**
     * Registers the server in OpenCode's project {@code opencode.json}. Beyond the MCP entry
     * the AutoApprove toggle writes the global {@code "permission": "allow"} policy (removed
     * again on disable only if it is still exactly {@code "allow"}), and a selected model
     * backend writes the {@code "model"} string plus, where needed, a provider block.
     */
    public static Path writeOpenCodeConfig(
            Path workDir, McpEndpoint mcp, LaunchSettings settings) throws IOException {
        Path file = workDir.resolve("opencode.json");
        ObjectNode root = readObjectOrEmpty(file);
        // A $schema already in the file is never overwritten.
        if (!root.has("$schema")) {
            root.put("$schema", "https://opencode.ai/config.json");
        }
        // OpenCode's remote MCP entry.
        ObjectNode entry = MAPPER.createObjectNode();
        entry.put("type", "remote");
        entry.put("url", mcp.url);
        if (mcp.hasToken()) {
            entry.set("headers", headers(mcp));
        }
        entry.put("enabled", true);
        child(root, "mcp").set(SERVER_NAME, entry);

        // When on, it always writes "allow", replacing any other policy. When off, it removes only
        // the exact string "allow", so an object policy or any other string survives.
        if (settings.autoApprove) {
            root.put("permission", "allow");
        } else if (root.path("permission").isTextual()
                && "allow".equals(root.path("permission").asText())) {
            // Only un-write what we wrote: any other permission value is left alone.
            root.remove("permission");
        }

        String modelId = ModelBackend.opencodeModelId(settings);
        // With no pinned model (default backend or empty modelName), an existing "model" and
        // provider block are left as they are.
        if (modelId != null) {
            root.put("model", modelId);
            if (ModelBackend.needsCustomProviderBlock(settings)) {
                String providerId = ModelBackend.opencodeProviderId(settings);
                // child() keeps the other keys of an existing provider entry. npm, name and
                // options.baseURL are overwritten on every launch.
                ObjectNode provider = child(child(root, "provider"), providerId);
                provider.put("npm", "@ai-sdk/openai-compatible");
                provider.put("name", "ollama".equals(providerId) ? "Ollama" : "Custom endpoint");
                ObjectNode options = child(provider, "options");
                options.put("baseURL", ModelBackend.opencodeBaseUrl(settings));
                if (!settings.modelApiKey.isEmpty()) {
                    // {env:VAR} reference: the secret itself never lands in the file, it
                    // arrives via opencodeEnv.
                    options.put("apiKey", "{env:" + ModelBackend.OPENCODE_KEY_ENV + "}");
                }
                // Header names stay in the file; values ride the launch environment via {env:} refs.
                Map<String, String> headers =
                        LaunchSettings.parseHeaderLines(settings.modelHeaders);
                if (!headers.isEmpty()) {
                    ObjectNode h = child(options, "headers");
                    // Numbering starts at 1 and follows parseHeaderLines order, the same order
                    // headerEnv assigns values in. Headers X-A and X-B become ..._1 and ..._2. If
                    // either loop is reordered, names get paired with the wrong values.
                    int n = 1;
                    for (String name : headers.keySet()) {
                        h.put(name, "{env:" + ModelBackend.HEADER_ENV_PREFIX + (n++) + "}");
                    }
                }
                ObjectNode models = child(provider, "models");
                // An existing entry for this model is kept as is, so per-model options added by
                // the user survive.
                if (!models.has(settings.modelName)) {
                    models.set(settings.modelName, MAPPER.createObjectNode());
                }
            }
        }
        writePretty(file, root);
        return file;
    }

    /**
     * Registers the server in Antigravity's project {@code .agents/mcp_config.json}.
     * Antigravity reads {@code serverUrl} where other agents use {@code url}. Sibling entries
     * and other fields survive untouched.
     */
    public static Path writeAntigravityMcpConfig(Path workDir, McpEndpoint mcp) throws IOException {
        Path file = workDir.resolve(".agents").resolve("mcp_config.json");
        ObjectNode root = readObjectOrEmpty(file);
        ObjectNode servers = child(root, "mcpServers");
        ObjectNode entry = MAPPER.createObjectNode();
        entry.put("serverUrl", mcp.url);
        if (mcp.hasToken()) {
            entry.set("headers", headers(mcp));
        }
        servers.set(SERVER_NAME, entry);
        writePretty(file, root);
        return file;
    }

    /**
     * Writes the server into a session-private file under the hidden {@code .jalrilor/}
     * directory for GitHub Copilot CLI. The file is always written fresh and holds the bearer
     * token, so it is made owner-only where the file system supports it.
     *
     * @return the path of the written file
     */
    public static Path writeCopilotMcpConfig(Path workDir, McpEndpoint mcp) throws IOException {
        Path file = workDir.resolve(COPILOT_MCP_FILE);
        // Starts from an empty object. Nothing from an earlier file at this path is carried over.
        ObjectNode root = MAPPER.createObjectNode();
        child(root, "mcpServers").set(SERVER_NAME, httpEntry(mcp, "http", "url"));
        writePretty(file, root);
        // Permissions are tightened only after the content is written, and a failure there does
        // not fail the call.
        ownerOnly(file);
        return file;
    }

    /** Owner-only (POSIX {@code rw-------}); a no-op where the file system has no such concept. */
    private static void ownerOnly(Path file) {
        try {
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException | IOException ignored) {
            // best-effort: non-POSIX file systems have no owner/group/other bits to tighten
        }
    }

    /**
     * Writes the connection-info export for manually registering the endpoint in another
     * agent: URL, headers, an {@code mcpServers} block and a Codex TOML snippet. The file holds
     * the bearer token, so it is made owner-only where the file system supports it.
     */
    public static Path writeConnectionFile(Path workDir, McpEndpoint mcp) throws IOException {
        Path file = workDir.resolve(CONNECTION_FILE);
        ObjectNode root = MAPPER.createObjectNode();
        // "about" up top so no reader can mistake what this file is: paste-only, and a secret.
        root.put("about", "AI Studio MCP server (jalriLor). Rewritten at every AI Terminal launch. "
                + "Secret: holds the bearer token. Copy the mcpServers block into another agent's MCP config.");
        // A null expiry means the token holds until the next AI Studio start.
        root.put("valid_until", mcp.tokenExpires == null
                ? "next AI Studio start (set 'MCP token lifetime' in Preferences to keep it longer)"
                : mcp.tokenExpires.toString() + " (or the first AI Studio start after it)");
        root.put("url", mcp.url);
        if (mcp.hasToken()) {
            root.set("headers", headers(mcp));
        }
        child(root, "mcpServers").set(SERVER_NAME, httpEntry(mcp, "http", "url"));
        // The same registration as a Codex config.toml section.
        root.put("codex_config_toml", "[mcp_servers." + SERVER_NAME + "]\n"
                + "url = \"" + mcp.url + "\"\n"
                + (mcp.hasToken() ? "bearer_token_env_var = \"" + McpConfigWriter.HOOK_TOKEN_ENV + "\"\n" : ""));
        if (mcp.hasToken()) {
            root.put("codex_env", McpConfigWriter.HOOK_TOKEN_ENV + "=<the token in headers.Authorization, without 'Bearer '>");
        }
        writePretty(file, root);
        // Owner-only: the token is in here.
        ownerOnly(file);
        return file;
    }

    /**
     * Adds the given rules to {@code permissions.deny} in the project {@code .claude/settings.json},
     * keeping existing rules and skipping duplicates.
     */
    public static Path writeClaudeSettings(Path workDir, List<String> denyRules) throws IOException {
        Path file = workDir.resolve(".claude").resolve("settings.json");
        ObjectNode root = readObjectOrEmpty(file);
        ObjectNode permissions = child(root, "permissions");
        // A "deny" value that is not an array is replaced by an empty one.
        ArrayNode deny = permissions.get("deny") instanceof ArrayNode existing
                ? existing : permissions.putArray("deny");
        Set<String> present = new LinkedHashSet<>();
        // Non-text items stay in the array but take no part in de-duplication.
        for (JsonNode n : deny) {
            if (n.isTextual()) {
                present.add(n.asText());
            }
        }
        for (String rule : denyRules) {
            // present also catches repeats within denyRules itself, so each rule is appended at
            // most once.
            if (present.add(rule)) {
                deny.add(rule);
            }
        }
        writePretty(file, root);
        return file;
    }

    // ---- Claude Code hooks ----

    /** {@code {event, matcher-or-null, timeout-seconds}} for our internal HTTP hooks. */
    static final List<String[]> HOOK_EVENTS = List.of(
            new String[]{"PreCompact", null, "10"},
            new String[]{"PostCompact", null, "10"},
            new String[]{"SessionStart", "compact", "10"},
            new String[]{"SubagentStart", null, "10"},
            new String[]{"SubagentStop", null, "10"},
            new String[]{"PreModelSwitch", null, "5"}
    );

    /** The port-independent prefix of our hook URL; together with {@link McpEndpoint#HOOK_PATH}
     *  it lets a restart find OUR previous entries no matter which port last ran. */
    private static final String HOOK_URL_PREFIX = "http://127.0.0.1:";

    /** Whether a hook handler points at our loopback hook URL. */
    public static boolean isOurHook(JsonNode handler) {
        String url = handler == null ? "" : handler.path("url").asText("");
        return url.startsWith(HOOK_URL_PREFIX) && url.endsWith(McpEndpoint.HOOK_PATH);
    }

    /**
     * Registers our authenticated loopback HTTP hooks in {@code .claude/settings.json},
     * preserving the file's other state.
     *
     * <p>The Authorization header references {@code $JALRILOR_MCP_TOKEN}, which is listed in
     * {@code allowedEnvVars}, so the file carries only the variable name, not the token.
     *
     * <p>Our previous hooks are removed first (by URL), with any group they leave empty, and a
     * fresh group is appended, so no duplicates accumulate across restarts or ports.
     */
    public static Path writeClaudeHooks(Path workDir, McpEndpoint mcp) throws IOException {
        Path file = workDir.resolve(".claude").resolve("settings.json");
        // writeClaudeSettings uses the same file. Each reads it fresh, so the other's keys survive
        // whichever runs second.
        ObjectNode root = readObjectOrEmpty(file);
        ObjectNode hooks = child(root, "hooks");
        for (String[] ev : HOOK_EVENTS) {
            // A non-array value for the event is replaced by a new array.
            ArrayNode groups = hooks.get(ev[0]) instanceof ArrayNode existing ? existing
                    : hooks.putArray(ev[0]);
            // Drop our previous hooks (any port), and every group they leave empty.
            for (int i = groups.size() - 1; i >= 0; i--) {
                boolean ours = false;
                JsonNode hs = groups.get(i).path("hooks");
                for (int j = hs.size() - 1; j >= 0; j--) {
                    // A group without a hooks array iterates nothing and is kept.
                    if (isOurHook(hs.get(j))) {
                        ((ArrayNode) hs).remove(j);
                        ours = true;
                    }
                }
                if (ours && hs.isEmpty()) {
                    groups.remove(i);
                }
            }
            ObjectNode group = groups.addObject();
            if (ev[1] != null) {
                group.put("matcher", ev[1]);
            }
            ObjectNode handler = group.putArray("hooks").addObject();
            handler.put("type", "http");
            handler.put("url", mcp.hookUrl());
            // The header holds the literal $-reference. allowedEnvVars below must name the same
            // variable for it to resolve.
            handler.putObject("headers").put("Authorization", "Bearer $" + McpConfigWriter.HOOK_TOKEN_ENV);
            handler.putArray("allowedEnvVars").add(McpConfigWriter.HOOK_TOKEN_ENV);
            handler.put("timeout", Integer.parseInt(ev[2]));
        }
        writePretty(file, root);
        return file;
    }

    /**
     * Reads the file as a JSON object, tolerating comments and trailing commas. A missing file
     * or content that is not a JSON object yields an empty object.
     */
    static ObjectNode readObjectOrEmpty(Path file) throws IOException {
        if (Files.exists(file)) {
            String text = Files.readString(file, StandardCharsets.UTF_8);
            // Malformed JSON throws here, before any caller writes, so a broken file is left on
            // disk unchanged.
            JsonNode node = MAPPER.readTree(text);
            // An empty file yields null or a non-object node, and so do a root array or scalar.
            // All of these fall through, and the old content is lost when the caller writes back.
            if (node != null && node.isObject()) {
                return (ObjectNode) node;
            }
        }
        return MAPPER.createObjectNode();
    }

    private static ObjectNode child(ObjectNode parent, String name) {
        JsonNode c = parent.get(name);
        // A non-object value under name, such as "mcpServers": [], is replaced rather than merged.
        if (c != null && c.isObject()) {
            return (ObjectNode) c;
        }
        ObjectNode created = MAPPER.createObjectNode();
        parent.set(name, created);
        return created;
    }

    /** A server entry with the given {@code type}, the URL under {@code urlKey}, and an
     * optional {@code "headers"} object carrying the bearer token. */
    private static ObjectNode httpEntry(McpEndpoint mcp, String type, String urlKey) {
        ObjectNode entry = MAPPER.createObjectNode();
        entry.put("type", type);
        entry.put(urlKey, mcp.url);
        if (mcp.hasToken()) {
            entry.set("headers", headers(mcp));
        }
        return entry;
    }

    private static ObjectNode headers(McpEndpoint mcp) {
        ObjectNode h = MAPPER.createObjectNode();
        h.put("Authorization", mcp.authorizationHeaderValue());
        return h;
    }

    private static void writePretty(Path file, ObjectNode root) throws IOException {
        // toAbsolutePath gives a bare relative name a parent. createDirectories makes .gemini,
        // .claude, .agents or .jalrilor on first use and is a no-op when the directory exists.
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // Comments and trailing commas from the source file are not kept; the output is plain JSON
        // plus a final newline.
        Files.writeString(file, MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(root) + "\n",
                StandardCharsets.UTF_8);
    }
}
