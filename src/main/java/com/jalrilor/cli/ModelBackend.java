package com.jalrilor.cli;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolves the model backend chosen in {@link LaunchSettings} into the environment variables
 * and CLI arguments each agent family reads: Claude reads {@code ANTHROPIC_BASE_URL},
 * {@code ANTHROPIC_AUTH_TOKEN}, {@code ANTHROPIC_MODEL} and the three
 * {@code ANTHROPIC_DEFAULT_{OPUS,SONNET,HAIKU}_MODEL} tier aliases; OpenCode gets an
 * OpenAI-compatible provider block in its opencode.json (see
 * {@link McpConfigWriter#writeOpenCodeConfig}); Codex gets {@code -c} overrides.
 */
public final class ModelBackend {

    /** Environment variable carrying the model API key. */
    public static final String OPENCODE_KEY_ENV = "JALRILOR_MODEL_API_KEY";
    /** Placeholder auth token for an Ollama endpoint without an API key. */
    static final String OLLAMA_PLACEHOLDER_TOKEN = "ollama";
    /** Numbered prefix: header values are passed as JALRILOR_MODEL_HEADER_1..n. */
    public static final String HEADER_ENV_PREFIX = "JALRILOR_MODEL_HEADER_";

    /** Base URL of the Hugging Face router used for the huggingface backend. */
    static final String HF_ROUTER_BASE = "https://router.huggingface.co/v1";

    private ModelBackend() {
    }

    public static boolean isDefault(LaunchSettings settings) {
        return "default".equals(settings.modelBackend);
    }

    public static boolean isHuggingFace(LaunchSettings settings) {
        return "huggingface".equals(settings.modelBackend);
    }

    /** Environment for the Claude launch. Empty for the default and huggingface backends.
     *  A tier alias the user set in {@code cliEnv} is not derived here. The fast model, when
     *  set, takes the HAIKU alias. {@code ANTHROPIC_CUSTOM_HEADERS} carries the custom headers
     *  as "Name: value" lines. */
    public static Map<String, String> claudeEnv(LaunchSettings settings) {
        Map<String, String> env = new LinkedHashMap<>();
        if (isDefault(settings) || isHuggingFace(settings)) {
            return env; // everything else stays default
        }
        env.put("ANTHROPIC_BASE_URL", stripTrailingSlash(settings.modelEndpoint));
        if (!settings.modelApiKey.isEmpty()) {
            env.put("ANTHROPIC_AUTH_TOKEN", settings.modelApiKey);
        } else if ("ollama".equals(settings.modelBackend)) {
            env.put("ANTHROPIC_AUTH_TOKEN", OLLAMA_PLACEHOLDER_TOKEN);
        }
        if (!settings.modelName.isEmpty()) {
            env.put("ANTHROPIC_MODEL", settings.modelName);
            // All three tier aliases name the one model unless cliEnv sets them.
            aliasUnlessUserSet(env, settings, "ANTHROPIC_DEFAULT_OPUS_MODEL", settings.modelName);
            aliasUnlessUserSet(env, settings, "ANTHROPIC_DEFAULT_SONNET_MODEL", settings.modelName);
            aliasUnlessUserSet(env, settings, "ANTHROPIC_DEFAULT_HAIKU_MODEL", settings.modelName);
        }
        if (!settings.fastModel.isEmpty()) {
            // This must run after the modelName aliases so the fast model overwrites HAIKU.
            // modelName "big" with fastModel "small" gives HAIKU = small.
            aliasUnlessUserSet(env, settings, "ANTHROPIC_DEFAULT_HAIKU_MODEL", settings.fastModel);
        }
        java.util.Map<String, String> headers =
                LaunchSettings.parseHeaderLines(settings.modelHeaders);
        if (!headers.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (java.util.Map.Entry<String, String> h : headers.entrySet()) {
                // Lines are newline-separated with no trailing newline: two headers give "A: 1\nB:
                // 2".
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(h.getKey()).append(": ").append(h.getValue());
            }
            env.put("ANTHROPIC_CUSTOM_HEADERS", sb.toString());
        }
        return env;
    }

    /** A user-set key in {@code cliEnv} wins: the derived entry is removed, else it is written. */
    private static void aliasUnlessUserSet(Map<String, String> env, LaunchSettings settings,
            String key, String value) {
        if (settings.cliEnv.containsKey(key)) {
            // Removing rather than skipping also undoes a value put earlier for the same key, as
            // the HAIKU pass after modelName relies on.
            env.remove(key);
        } else {
            env.put(key, value);
        }
    }

    /** Environment for the OpenCode launch. The key stays in the environment and is referenced
     *  via {@code {env:...}} from the config file, so it is never persisted into the workspace.
     *  Custom header values ride the same mechanism. */
    public static Map<String, String> opencodeEnv(LaunchSettings settings) {
        Map<String, String> env = new LinkedHashMap<>();
        // The huggingface backend writes no provider block, so it gets neither key nor header
        // variables here.
        if (needsCustomProviderBlock(settings)) {
            if (!settings.modelApiKey.isEmpty()) {
                env.put(OPENCODE_KEY_ENV, settings.modelApiKey);
            }
            env.putAll(headerEnv(settings));
        }
        return env;
    }

    /** The header values, named by the {@code JALRILOR_MODEL_HEADER_n} references the opencode
     *  config and codex-args generators both emit (same parsed order). */
    static Map<String, String> headerEnv(LaunchSettings settings) {
        Map<String, String> env = new LinkedHashMap<>();
        int n = 1;
        for (String value : LaunchSettings.parseHeaderLines(settings.modelHeaders).values()) {
            env.put(HEADER_ENV_PREFIX + (n++), value);
        }
        return env;
    }

    /** Provider ID: "ollama", "huggingface", or "custom" for anything else. */
    public static String opencodeProviderId(LaunchSettings settings) {
        if ("ollama".equals(settings.modelBackend)) {
            return "ollama";
        }
        if (isHuggingFace(settings)) {
            return "huggingface";
        }
        return "custom";
    }

    /** A provider block is written for every backend except default and huggingface. */
    public static boolean needsCustomProviderBlock(LaunchSettings settings) {
        return !isDefault(settings) && !isHuggingFace(settings);
    }

    /** The OpenAI-compatible base URL for the configured endpoint; see {@link #openAiBaseUrl}. */
    public static String opencodeBaseUrl(LaunchSettings settings) {
        return openAiBaseUrl(settings.modelEndpoint);
    }

    /** An endpoint that already carries a path ({@code …/v1}) is taken as is — detected by
     *  {@code "/"} after the scheme — and a bare {@code http://host:port} gets {@code /v1}. */
    static String openAiBaseUrl(String endpoint) {
        String u = stripTrailingSlash(endpoint == null ? "" : endpoint);
        int scheme = u.indexOf("://");
        int hostStart = scheme < 0 ? 0 : scheme + 3;
        return u.indexOf('/', hostStart) < 0 ? u + "/v1" : u;
    }

    /** The {@code "model"} string for opencode.json, or null when no model is pinned. */
    public static String opencodeModelId(LaunchSettings settings) {
        if (isDefault(settings) || settings.modelName.isEmpty()) {
            return null;
        }
        // Backend ollama with model "llama3" gives "ollama/llama3". huggingface also gets an id
        // here, although it writes no provider block.
        return opencodeProviderId(settings) + "/" + settings.modelName;
    }

    /** Per-session {@code codex -c} overrides registering the backend as Codex's active model
     *  provider with wire_api = chat. A huggingface token is read through {@code HF_TOKEN}, an
     *  API key through {@link #OPENCODE_KEY_ENV}. */
    public static List<String> codexArgs(LaunchSettings settings) {
        List<String> args = new ArrayList<>();
        if (isDefault(settings)) {
            return args;
        }
        String id = opencodeProviderId(settings);
        String prefix = "model_providers." + id + ".";
        codexOverride(args, "model_provider=" + id);
        codexOverride(args, prefix + "name=" + ("ollama".equals(id) ? "Ollama"
                : isHuggingFace(settings) ? "HuggingFace" : "Custom"));
        // huggingface always uses the fixed router and ignores modelEndpoint.
        codexOverride(args, prefix + "base_url=" + (isHuggingFace(settings)
                ? HF_ROUTER_BASE : opencodeBaseUrl(settings)));
        codexOverride(args, prefix + "wire_api=chat");
        if (isHuggingFace(settings)) {
            codexOverride(args, prefix + "env_key=HF_TOKEN");
        } else if (!settings.modelApiKey.isEmpty()) {
            codexOverride(args, prefix + "env_key=" + OPENCODE_KEY_ENV);
        }
        int n = 1;
        for (String header : LaunchSettings.parseHeaderLines(settings.modelHeaders).keySet()) {
            // A header named X-Org as first entry gives
            // model_providers.custom.env_http_headers.X-Org=JALRILOR_MODEL_HEADER_1, matching
            // headerEnv's numbering.
            codexOverride(args, prefix + "env_http_headers." + header + "="
                    + HEADER_ENV_PREFIX + (n++));
        }
        if (!settings.modelName.isEmpty()) {
            codexOverride(args, "model=" + settings.modelName);
        }
        return args;
    }

    /** Environment for the Codex launch: {@link #opencodeEnv} plus the
     *  {@code env_http_headers} variables. */
    public static Map<String, String> codexEnv(LaunchSettings settings) {
        Map<String, String> env = opencodeEnv(settings);
        // For huggingface, opencodeEnv adds no headers, so they arrive here. For other backends,
        // the same keys are written again with the same values.
        if (!isDefault(settings)) {
            env.putAll(headerEnv(settings));
        }
        return env;
    }

    private static void codexOverride(List<String> args, String keyValue) {
        args.add("-c");
        args.add(keyValue);
    }

    /** Avoids {@code http://host:port//v1} when the user types a trailing slash. */
    static String stripTrailingSlash(String url) {
        String u = url.trim();
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        return u;
    }
}
