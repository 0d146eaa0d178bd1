package com.jalrilor.settings;

import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.ParameterTypeDirectory;
import com.rapidminer.parameter.ParameterTypeFile;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.parameter.ParameterTypePassword;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.ParameterTypeStringCategory;
import com.rapidminer.parameter.ParameterTypeText;
import com.rapidminer.parameter.TextType;
import com.rapidminer.tools.ParameterService;
import com.jalrilor.cli.CliProviders;
import com.jalrilor.cli.LaunchSettings;
import com.jalrilor.mcp.McpTokenStore;
import com.jalrilor.tools.AuditLog;

/**
 * jalriLor's Studio preference parameters (namespace {@code rapidminer.jalrilor.*}).
 *
 * <p>Values are registered with and read from the Studio {@link ParameterService}. The
 * model API key is a {@link ParameterTypePassword}.</p>
 */
public final class JalriLorSettings {

    private static final String PREFIX = "rapidminer.jalrilor.";

    public static final String KEY_PROVIDER = PREFIX + "cli_provider";
    public static final String KEY_CLI_PATH = PREFIX + "cli_path";
    public static final String KEY_EXTRA_ARGS = PREFIX + "cli_extra_args";
    public static final String KEY_AUTO_APPROVE = PREFIX + "auto_approve";
    public static final String KEY_SHELL_AFTER_EXIT = PREFIX + "shell_after_exit";
    public static final String KEY_PROMPT_INPUT = PREFIX + "prompt_input";
    public static final String KEY_SHIFT_ENTER_NEWLINE = PREFIX + "shift_enter_newline";
    public static final String KEY_WORKING_DIR = PREFIX + "working_dir";
    public static final String KEY_MCP_PORT = PREFIX + "mcp_port";
    public static final String KEY_MCP_TOKEN_LIFETIME_DAYS = PREFIX + "mcp_token_lifetime_days";
    public static final String KEY_CLI_ENV = PREFIX + "cli_env";
    public static final String KEY_TERMINAL_FONT = PREFIX + "terminal_font";
    public static final String KEY_TERMINAL_FONT_SIZE = PREFIX + "terminal_font_size";
    public static final String KEY_MODEL_BACKEND = PREFIX + "model_backend";
    public static final String KEY_MODEL_ENDPOINT = PREFIX + "model_endpoint";
    public static final String KEY_MODEL_NAME = PREFIX + "model_name";
    /** Cheaper model for Claude Code's background work (main model if unset). */
    public static final String KEY_FAST_MODEL = PREFIX + "fast_model";
    public static final String KEY_MODEL_API_KEY = PREFIX + "model_api_key";
    public static final String KEY_MODEL_HEADERS = PREFIX + "model_headers";

    /** Default repository the CLI starts in and its tools work in when no process is open. */
    public static final String KEY_DEFAULT_REPOSITORY = PREFIX + "default_repository";
    /** Folder inside the default repository for new processes (empty = root). */
    public static final String KEY_DEFAULT_FOLDER = PREFIX + "default_folder";
    /** How long statistics/history are kept; 0 = keep forever. */
    public static final String KEY_STATS_RETENTION_DAYS = PREFIX + "stats_retention_days";
    /**
     * Shared by the registered range and the check in statsRetentionDays.
     */
    private static final int MAX_RETENTION_DAYS = 3650;

    /** Model-backend category values; the index into this array is the stored category id. */
    private static final String[] BACKEND_IDS = {"default", "ollama", "huggingface", "custom"};
    /**
     * Must stay parallel to BACKEND_IDS: the stored category index picks the id, so reordering
     * either array changes which backend a saved setting selects.
     */
    private static final String[] BACKEND_LABELS = {
        "Provider default", "Ollama (local)", "Hugging Face", "Custom endpoint"};

    // --- after-exit shell: category indices and their labels
    public static final int SHELL_CMD = 0;
    /**
     * These values are positions in SHELL_LABELS and must move with it.
     */
    public static final int SHELL_POWERSHELL = 1;
    public static final int SHELL_OFF = 2;
    private static final String[] SHELL_LABELS = {"Command Prompt", "PowerShell", "Off (close with the CLI)"};

    /** Default terminal font. */
    public static final String DEFAULT_TERMINAL_FONT = "Consolas";
    public static final int DEFAULT_TERMINAL_FONT_SIZE = 13;

    /** Editable presets for the font combo (Nerd Fonts show the TUI's extra glyphs). */
    private static final String[] FONT_PRESETS = {
        "Consolas",
        "Lucida Console",
        "Courier New",
        "CaskaydiaCove Nerd Font Mono",
        "JetBrainsMono Nerd Font Mono",
        "MesloLGS NF"
    };

    /** Editable presets for the model-endpoint combo (local-first; HF router last). */
    private static final String[] ENDPOINT_PRESETS = {
        "http://localhost:11434",
        "http://127.0.0.1:1234",
        "http://127.0.0.1:8080",
        "http://127.0.0.1:8000",
        "https://router.huggingface.co/v1"
    };

    /** Editable suggestions for the model-name combo; any other id can still be typed in. */
    private static final String[] MODEL_SUGGESTIONS = {
        "qwen3-coder", "gpt-oss:20b", "gpt-oss:120b", "deepseek-coder-v2",
        "glm-4.6", "kimi-k2", "devstral", "Qwen/Qwen3-Coder-480B-A35B-Instruct"
    };

    /** Editable categories for the default-repository combo; the local repository is the default. */
    private static final String[] REPOSITORY_PRESETS = {
        "Local Repository"
    };

    private JalriLorSettings() {
    }

    private static String[] providerLabels() {
        // This order defines the stored provider index, so changing it changes which CLI a saved
        // setting launches.
        return CliProviders.displayNames().toArray(new String[0]);
    }

    /** Adds jalriLor's parameters to the Studio parameter service. */
    public static void register() {
        String[] labels = providerLabels();
        ParameterService.registerParameter(new ParameterTypeCategory(KEY_PROVIDER,
                "Which AI coding CLI the AI Terminal launches.", labels, 0));
        ParameterService.registerParameter(new ParameterTypeFile(KEY_CLI_PATH,
                "Full path to the CLI executable; empty = auto-discover.", null, true));
        ParameterService.registerParameter(new ParameterTypeString(KEY_EXTRA_ARGS,
                "Extra arguments appended to the launch command.", ""));
        ParameterService.registerParameter(new ParameterTypeBoolean(KEY_AUTO_APPROVE,
                "Pass the CLI's skip-permissions flag.", false));
        ParameterService.registerParameter(new ParameterTypeCategory(KEY_SHELL_AFTER_EXIT,
                "Shell that stays open in the terminal when the CLI exits.", SHELL_LABELS, SHELL_CMD));
        ParameterService.registerParameter(new ParameterTypeBoolean(KEY_PROMPT_INPUT,
                "Show an input box under the terminal for composing prompts.", true));
        ParameterService.registerParameter(new ParameterTypeBoolean(KEY_SHIFT_ENTER_NEWLINE,
                "Shift+Enter adds a line to the CLI's prompt instead of sending it.", true));
        ParameterService.registerParameter(new ParameterTypeDirectory(KEY_WORKING_DIR,
                "Fixed working directory; empty = the folder of the chosen repository.", true));
        ParameterService.registerParameter(new ParameterTypeStringCategory(KEY_DEFAULT_REPOSITORY,
                "Repository the CLI starts in and the tools work in when no process is open.",
                REPOSITORY_PRESETS, REPOSITORY_PRESETS[0], true));
        ParameterService.registerParameter(new ParameterTypeString(KEY_DEFAULT_FOLDER,
                "Folder inside the default repository for new processes; empty = root.", ""));
        // 0 lets the server pick a free port.
        ParameterService.registerParameter(new ParameterTypeInt(KEY_MCP_PORT,
                "MCP server port; 0 = ephemeral.", 0, 65535, 0));
        ParameterService.registerParameter(new ParameterTypeInt(KEY_MCP_TOKEN_LIFETIME_DAYS,
                "Days the MCP token survives Studio restarts; 0 = new token at every start.", 0, McpTokenStore.MAX_LIFETIME_DAYS, 0));
        ParameterService.registerParameter(new ParameterTypeText(KEY_CLI_ENV,
                "Extra environment variables, one KEY=VALUE per line. "
                        + "Stored in clear - not for secrets.", TextType.PLAIN, ""));

        ParameterService.registerParameter(new ParameterTypeStringCategory(KEY_TERMINAL_FONT,
                "Terminal font; symbols it lacks come from a fallback font.",
                FONT_PRESETS, FONT_PRESETS[0], true));
        ParameterService.registerParameter(new ParameterTypeInt(KEY_TERMINAL_FONT_SIZE,
                "Terminal font size.", 8, 32, DEFAULT_TERMINAL_FONT_SIZE));

        ParameterService.registerParameter(new ParameterTypeCategory(KEY_MODEL_BACKEND,
                "Where the model runs.", BACKEND_LABELS, 0));
        ParameterService.registerParameter(new ParameterTypeStringCategory(KEY_MODEL_ENDPOINT,
                "Base URL for Ollama / custom endpoint.", ENDPOINT_PRESETS, ENDPOINT_PRESETS[0], true));
        ParameterService.registerParameter(new ParameterTypeStringCategory(KEY_MODEL_NAME,
                "Model id at the endpoint.", MODEL_SUGGESTIONS, "", true));
        ParameterService.registerParameter(new ParameterTypeStringCategory(KEY_FAST_MODEL,
                "Cheaper model for Claude Code's background work and subagents; empty = the main model.",
                MODEL_SUGGESTIONS, "", true));
        ParameterService.registerParameter(new ParameterTypePassword(KEY_MODEL_API_KEY,
                "API key / token for an authenticated Ollama or custom endpoint (stored encrypted)."));
        ParameterService.registerParameter(new ParameterTypeText(KEY_MODEL_HEADERS,
                "Extra HTTP headers for the model endpoint, one 'Name: Value' per line.",
                TextType.PLAIN, ""));
        ParameterService.registerParameter(new ParameterTypeInt(KEY_STATS_RETENTION_DAYS,
                "Days of statistics and task history kept; 0 keeps everything.", 0, MAX_RETENTION_DAYS, AuditLog.DEFAULT_RETENTION_DAYS));
    }

    /** The launch settings currently saved in Studio. */
    public static LaunchSettings read() {
        final int providerIdx = providerIndex();
        // The index is checked against displayNames() but used on all(), so both must list the
        // same providers in the same order.
        final String providerId = CliProviders.all().get(providerIdx).id();
        // The index is always within BACKEND_LABELS. An unset or unknown value gives 0, which is
        // the "default" backend.
        final int backendIdx = SettingsParsing.categoryIndex(get(KEY_MODEL_BACKEND), BACKEND_LABELS, 0);
        return new LaunchSettings(
                providerId,
                get(KEY_CLI_PATH),
                get(KEY_EXTRA_ARGS),
                SettingsParsing.parseBool(get(KEY_AUTO_APPROVE), false),
                get(KEY_WORKING_DIR),
                SettingsParsing.parseInt(get(KEY_MCP_PORT), 0),
                LaunchSettings.parseEnvLines(get(KEY_CLI_ENV)),
                BACKEND_IDS[backendIdx],
                get(KEY_MODEL_ENDPOINT),
                get(KEY_MODEL_NAME),
                get(KEY_MODEL_API_KEY),
                get(KEY_MODEL_HEADERS),
                get(KEY_DEFAULT_REPOSITORY),
                get(KEY_DEFAULT_FOLDER),
                get(KEY_FAST_MODEL));
    }

    /** The index of the provider currently selected (0 when unset or unknown). */
    public static int providerIndex() {
        return SettingsParsing.categoryIndex(get(KEY_PROVIDER), providerLabels(), 0);
    }

    /** The after-exit shell category index (0 when unset or unknown). */
    public static int shellAfterExitIndex() {
        return SettingsParsing.categoryIndex(get(KEY_SHELL_AFTER_EXIT), SHELL_LABELS, SHELL_CMD);
    }

    /** The configured MCP token lifetime in days, clamped by {@link McpTokenStore}. */
    public static int mcpTokenLifetimeDays() {
        // A missing or unparsable value gives 0, which means a new token at every start.
        return McpTokenStore.clampLifetime(
                SettingsParsing.parseInt(get(KEY_MCP_TOKEN_LIFETIME_DAYS), 0));
    }

    /** Days of statistics/history to keep; 0 = keep everything (the default is 90). */
    public static int statsRetentionDays() {
        final int d = SettingsParsing.parseInt(get(KEY_STATS_RETENTION_DAYS), AuditLog.DEFAULT_RETENTION_DAYS);
        // Out-of-range values are replaced, not clamped. For example, -5 or 4000 both become 90.
        // The bounds match the range registered for this key.
        return d >= 0 && d <= MAX_RETENTION_DAYS ? d : AuditLog.DEFAULT_RETENTION_DAYS;
    }

    /** Whether the terminal panel shows its own prompt input box (default on). */
    public static boolean promptInputVisible() {
        return SettingsParsing.parseBool(get(KEY_PROMPT_INPUT), true);
    }

    /** Whether Shift+Enter in the prompt box inserts a newline (default on). */
    public static boolean shiftEnterInsertsNewline() {
        return SettingsParsing.parseBool(get(KEY_SHIFT_ENTER_NEWLINE), true);
    }

    /** The configured terminal font family (never blank). */
    public static String terminalFont() {
        // Trimming is safe because get never returns null.
        final String v = get(KEY_TERMINAL_FONT).trim();
        return v.isEmpty() ? DEFAULT_TERMINAL_FONT : v;
    }

    /** The configured terminal font size; the default when unset or out of range. */
    public static int terminalFontSize() {
        final int s = SettingsParsing.parseInt(get(KEY_TERMINAL_FONT_SIZE), DEFAULT_TERMINAL_FONT_SIZE);
        // Same 8 to 32 range as registered for this key; 40 gives 13, not 32.
        return s >= 8 && s <= 32 ? s : DEFAULT_TERMINAL_FONT_SIZE;
    }

    /** Stores the chosen default provider (index into {@link CliProviders#all()}). */
    public static void setProviderIndex(int index) {
        // An out-of-range index is ignored and nothing is saved.
        if (index < 0 || index >= CliProviders.all().size()) {
            return;
        }
        // Stored as the index string; categoryIndex also accepts a label when reading.
        ParameterService.setParameterValue(KEY_PROVIDER, String.valueOf(index));
        ParameterService.saveParameters();
    }

    /** Sets the default repository without saving; blank names are ignored. */
    public static void rememberDefaultRepository(String name) {
        if (name == null || name.isBlank()) {
            return;
        }
        // Only sets the value. It is not persisted until save() runs, as setDefaultRepository
        // does.
        ParameterService.setParameterValue(KEY_DEFAULT_REPOSITORY, name.trim());
    }

    /** Stores the default repository and saves the parameters (blank names are ignored). */
    public static void setDefaultRepository(String name) {
        rememberDefaultRepository(name);
        save();
    }

    /** Writes the Studio parameters to the configuration file. */
    public static void save() {
        ParameterService.saveParameters();
    }

    private static String get(String key) {
        final String v = ParameterService.getParameterValue(key);
        // Unset parameters read as "", so callers can trim and parse without null checks. The
        // parse helpers then return their defaults.
        return v == null ? "" : v;
    }
}
