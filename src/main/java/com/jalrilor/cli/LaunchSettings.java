package com.jalrilor.cli;

import java.util.Collections;
import java.util.Map;

/**
 * Everything the user can configure about launching the agent CLI.
 */
public final class LaunchSettings {

    /**
     * Values stored in providerId. A blank id becomes PROVIDER_CLAUDE.
     */
    public static final String PROVIDER_CLAUDE = "claude";
    public static final String PROVIDER_GEMINI = "gemini";
    public static final String PROVIDER_COPILOT = "copilot";
    public static final String PROVIDER_OPENCODE = "opencode";
    /** A CLI we do not know: the user supplies {@link #cliPath} and we make no assumptions. */
    public static final String PROVIDER_CUSTOM = "custom";
    public static final String PROVIDER_ANTIGRAVITY = "antigravity";
    public static final String PROVIDER_CODEX = "codex";

    // Model backend - which LLM the agent points at.
    public static final String BACKEND_DEFAULT = "default";
    public static final String BACKEND_OLLAMA = "ollama";
    public static final String BACKEND_HUGGINGFACE = "huggingface";
    /**
     * Same text as PROVIDER_CUSTOM, but the two are held in different fields.
     */
    public static final String BACKEND_CUSTOM = "custom";

    /** Ollama's default local endpoint. */
    public static final String DEFAULT_MODEL_ENDPOINT = "http://localhost:11434";
    /** What the agent calls the open repository unless configured otherwise. */
    public static final String DEFAULT_REPOSITORY = "Local Repository";

    /** One of the {@code PROVIDER_} constants. */
    public final String providerId;
    /** Optional full path to the CLI executable; blank = resolve from PATH by provider name. */
    public final String cliPath;
    /** Verbatim, user-editable flag string appended to the CLI's compiled defaults. */
    public final String cliExtraArgs;
    /** Skip the CLI's permission prompts. */
    public final boolean autoApprove;
    /** Working directory the CLI is launched in; blank = the app's own working directory. */
    public final String workingDir;
    /**
     * The TCP port the MCP tool server binds. 0 = an OS-assigned ephemeral port. Values
     * outside 0..65535 become 0.
     */
    public final int mcpPort;
    /** Extra environment variables injected into the CLI child process. */
    public final Map<String, String> cliEnv;

    // Model side
    /** "default" | "ollama" | "huggingface" | "custom" */
    public final String modelBackend;
    /** Base URL - Ollama default or an OpenAI-compatible endpoint. */
    public final String modelEndpoint;
    /** Model name, e.g. "qwen2.5-coder" or a hugging-face model id. Blank = CLI default. */
    public final String modelName;

    // Model side - authentication material for API mode (secret).
    /** Bearer API key; blank = unauthenticated (fine for a local Ollama). */
    public final String modelApiKey;
    /** Extra custom headers, one per line, "Name: value". Blank = none. */
    public final String modelHeaders;

    /**
     * The name the agent is given for the open repository. Blank = {@link #DEFAULT_REPOSITORY}.
     */
    public final String defaultRepository;

    /**
     * Where the agent creates new work products. Backslashes become slashes and leading and
     * trailing slashes are dropped.
     */
    public final String defaultFolder;

    /**
     * A second, cheaper model for the agent's own bookkeeping turns. Blank = none.
     */
    public final String fastModel;

    /**
     * Leaves the API key, headers, folder and fastModel blank and sets the repository to
     * DEFAULT_REPOSITORY.
     */
    public LaunchSettings(String providerId, String cliPath, String cliExtraArgs, boolean autoApprove,
                          String workingDir, int mcpPort, Map<String, String> cliEnv,
                          String modelBackend, String modelEndpoint, String modelName) {
        this(providerId, cliPath, cliExtraArgs, autoApprove, workingDir, mcpPort, cliEnv,
                modelBackend, modelEndpoint, modelName, "", "", DEFAULT_REPOSITORY, "");
    }

    /** The constructor with the model-authentication and repository fields explicit. */
    public LaunchSettings(String providerId, String cliPath, String cliExtraArgs, boolean autoApprove,
                          String workingDir, int mcpPort, Map<String, String> cliEnv,
                          String modelBackend, String modelEndpoint, String modelName,
                          String modelApiKey, String modelHeaders, String defaultRepository,
                          String defaultFolder) {
        this(providerId, cliPath, cliExtraArgs, autoApprove, workingDir, mcpPort, cliEnv,
                modelBackend, modelEndpoint, modelName, modelApiKey, modelHeaders, defaultRepository,
                defaultFolder, "");
    }

    /** The constructor with the bookkeeping model named (see {@link #fastModel}). */
    public LaunchSettings(String providerId, String cliPath, String cliExtraArgs, boolean autoApprove,
                          String workingDir, int mcpPort, Map<String, String> cliEnv,
                          String modelBackend, String modelEndpoint, String modelName,
                          String modelApiKey, String modelHeaders, String defaultRepository,
                          String defaultFolder, String fastModel) {
        // Every string goes through orDefault: null or whitespace-only becomes the default and
        // anything else is trimmed. No string field is ever null.
        this.providerId = orDefault(providerId, PROVIDER_CLAUDE);
        this.cliPath = orDefault(cliPath, "");
        this.cliExtraArgs = orDefault(cliExtraArgs, "");
        this.autoApprove = autoApprove;
        this.workingDir = orDefault(workingDir, "");
        // Example: -1 or 70000 becomes 0, which lets the OS assign a port.
        this.mcpPort = (mcpPort >= 0 && mcpPort <= 65535) ? mcpPort : 0;
        // Copied into an insertion-ordered map and wrapped read-only, so later changes to the
        // caller's map do not reach these settings.
        this.cliEnv = cliEnv == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new java.util.LinkedHashMap<>(cliEnv));
        this.modelBackend = orDefault(modelBackend, BACKEND_DEFAULT);
        // A blank endpoint becomes the Ollama default whatever the backend.
        this.modelEndpoint = orDefault(modelEndpoint, DEFAULT_MODEL_ENDPOINT);
        this.modelName = orDefault(modelName, "");
        this.modelApiKey = orDefault(modelApiKey, "");
        this.modelHeaders = orDefault(modelHeaders, "");
        this.defaultRepository = orDefault(defaultRepository, DEFAULT_REPOSITORY);
        // Example: "\\work\\drafts\\" becomes "work/drafts", and "/" becomes "".
        this.defaultFolder = trimSlashes(orDefault(defaultFolder, ""));
        this.fastModel = orDefault(fastModel, "");
    }

    /** The out-of-the-box configuration: Claude Code CLI, permission prompts skipped. */
    public static LaunchSettings defaults() {
        return new LaunchSettings(PROVIDER_CLAUDE, "", "", true, "", 0, null,
                BACKEND_DEFAULT, DEFAULT_MODEL_ENDPOINT, "");
    }

    /** A copy with only the auth fields changed (keeps every other field). */
    public LaunchSettings withModelAuth(String apiKey, String headers) {
        // The arguments go through the constructor again, so passing null or blank resets a field
        // to its default instead of keeping the old value.
        return new LaunchSettings(providerId, cliPath, cliExtraArgs, autoApprove, workingDir, mcpPort,
                cliEnv, modelBackend, modelEndpoint, modelName, apiKey, headers,
                defaultRepository, defaultFolder, fastModel);
    }

    /** A copy with only the repository fields changed (keeps every other field). */
    public LaunchSettings withRepository(String repository, String folder) {
        return new LaunchSettings(providerId, cliPath, cliExtraArgs, autoApprove, workingDir, mcpPort,
                cliEnv, modelBackend, modelEndpoint, modelName, modelApiKey, modelHeaders,
                repository, folder, fastModel);
    }

    /** A copy with only the bookkeeping-model field changed (keeps every other field). */
    public LaunchSettings withFastModel(String model) {
        return new LaunchSettings(providerId, cliPath, cliExtraArgs, autoApprove, workingDir, mcpPort,
                cliEnv, modelBackend, modelEndpoint, modelName, modelApiKey, modelHeaders,
                defaultRepository, defaultFolder, model);
    }

    /**
     * Parse the {@link #cliEnv} editor text ({@code NAME=value} lines) into a map. Blank lines
     * and '#' comments are ignored; a line without a name before '=' is skipped.
     */
    public static Map<String, String> parseEnvLines(String text) {
        return parseLines(text, '=');
    }

    /** Parse the {@link #modelHeaders} editor text ({@code Name: value} lines) into a map. */
    public static Map<String, String> parseHeaderLines(String text) {
        return parseLines(text, ':');
    }

    private static Map<String, String> parseLines(String text, char sep) {
        Map<String, String> out = new java.util.LinkedHashMap<>();
        if (text == null) return out;
        // \R matches any line break, so CRLF and LF text parse the same way.
        for (String raw : text.split("\\R")) {
            String line = raw.trim();
            // '#' starts a comment only at the beginning of a line. Anywhere later it is part of
            // the value.
            if (line.isEmpty() || line.startsWith("#")) continue;
            // The text is split at the first separator: "Authorization: Bearer a:b" gives key
            // "Authorization" and value "Bearer a:b".
            int i = line.indexOf(sep);
            // Skips lines that have no separator or that start with one.
            if (i <= 0) continue;
            String key = line.substring(0, i).trim();
            if (key.isEmpty()) continue;
            // A repeated key keeps its last value, at the position where it first appeared. An
            // empty value is kept as "".
            out.put(key, line.substring(i + 1).trim());
        }
        return out;
    }

    private static String orDefault(String s, String dflt) {
        return (s == null || s.isBlank()) ? dflt : s.trim();
    }

    private static String trimSlashes(String s) {
        String t = s.replace('\\', '/');
        while (t.startsWith("/")) {
            t = t.substring(1);
        }
        while (t.endsWith("/")) {
            t = t.substring(0, t.length() - 1);
        }
        return t;
    }
}
