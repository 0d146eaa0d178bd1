package com.jalrilor.settings;

/**
 * Parsing helpers for {@link JalriLorSettings}.
 */
public final class SettingsParsing {

    private SettingsParsing() {
    }

    /** Resolves a stored category value (index or label) to its index, defaulting to
     *  {@code dflt}. */
    public static int categoryIndex(String raw, String[] labels, int dflt) {
        if (raw == null || raw.isBlank()) {
            return dflt;
        }
        final String v = raw.trim();
        try {
            // Numbers take precedence: a digit string is only treated as an index, and an
            // out-of-range one gives dflt without trying the labels.
            final int i = Integer.parseInt(v);
            return i >= 0 && i < labels.length ? i : dflt;
        } catch (NumberFormatException e) {
            // Not a number: match it against the labels.
            for (int i = 0; i < labels.length; i++) {
                // Case-insensitive, so "powershell" matches "PowerShell".
                if (labels[i].equalsIgnoreCase(v)) {
                    return i;
                }
            }
            return dflt;
        }
    }

    /** Parses an integer parameter value, defaulting to {@code dflt} on anything bad. */
    public static int parseInt(String raw, int dflt) {
        if (raw == null) {
            return dflt;
        }
        try {
            // Surrounding spaces are allowed, but "1.5" or overflow gives dflt.
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** Parses a boolean parameter value, defaulting to {@code dflt} when blank. */
    public static boolean parseBool(String raw, boolean dflt) {
        // Any non-blank value other than "true" (any case) is false, e.g. "yes" gives false, not
        // dflt.
        return raw == null || raw.isBlank() ? dflt : Boolean.parseBoolean(raw.trim());
    }
}
