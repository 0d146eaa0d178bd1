package com.jalrilor.cli;

import java.util.List;

/**
 * The CLIs the AI Terminal can launch. The list order is stored as an index in the settings:
 * that of the {@code PROVIDER_} constants in {@link LaunchSettings}, Claude Code first as the
 * registered default.
 */
public final class CliProviders {

    private static final List<CliProvider> ALL = List.of(
            new ClaudeCodeProvider(), new GeminiCliProvider(), new CopilotCliProvider(),
            new OpenCodeProvider(), new CustomProvider(), new AntigravityCliProvider(),
            new CodexCliProvider());

    private static final List<String> DISPLAY_NAMES =
            ALL.stream().map(CliProvider::displayName).toList();

    private CliProviders() {}

    /** Every provider, in stored-index order. */
    public static List<CliProvider> all() {
        return ALL;
    }

    /** The display names, in the order of {@link #all()}. */
    public static List<String> displayNames() {
        return DISPLAY_NAMES;
    }

    /** The provider with this id, one of the {@link #all()} instances; unknown or blank gives Claude Code. */
    public static CliProvider forId(String id) {
        for (CliProvider p : ALL) {
            if (p.id().equals(id)) {
                return p;
            }
        }
        return ALL.get(0);
    }

    /** The N of {@code --port N} or {@code --port=N} in the arguments, else 0. */
    public static int portArg(List<String> args) {
        for (int i = 0; i < args.size(); i++) {
            String a = args.get(i);
            String value = a.startsWith("--port=") ? a.substring("--port=".length())
                    : "--port".equals(a) && i + 1 < args.size() ? args.get(i + 1) : null;
            if (value != null) {
                try {
                    return Integer.parseInt(value.trim());
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }
}
