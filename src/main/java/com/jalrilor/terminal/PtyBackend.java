package com.jalrilor.terminal;

import java.util.Locale;
import java.util.Map;

/**
 * Which pty backend a connector should use, and where to dump raw PTY output for debugging.
 *
 * <p>The selection is a pure function of the environment so it can be unit-tested without
 * a live pty4j process.
 */
public final class PtyBackend {

    /**
     * Environment override. On Windows, any value other than "winpty" (case-insensitive)
     * selects ConPTY.
     */
    public static final String ENV_BACKEND = "JALRILOR_PTY_BACKEND";

    /**
     * When set to a file path, PTY output read by the connector is appended to that file as raw,
     * unredacted terminal output. It can contain anything shown in the terminal, so it is meant
     * for local diagnosis only and should not be left enabled.
     */
    public static final String ENV_DUMP = "JALRILOR_PTY_DUMP";

    private PtyBackend() {}

    /** True on any Windows variant. */
    public static boolean isWindows(String osName) {
        // Case-insensitive substring test on the name; a null name gives false.
        return osName != null && osName.toLowerCase(Locale.ROOT).contains("win");
    }

    /**
     * @param env    environment to read {@link #ENV_BACKEND} from (null treated as empty)
     * @param osName value of {@code os.name}
     * @return true to use ConPTY; always false on non-Windows systems
     */
    public static boolean useConPty(Map<String, String> env, String osName) {
        if (!isWindows(osName)) {
            return false;
        }
        // A null environment counts as no override; the value is trimmed and compared ignoring
        // case, so " WinPTY " selects winpty while empty or any other text keeps ConPTY.
        String v = env == null ? null : env.get(ENV_BACKEND);
        // Only an explicit "winpty" turns ConPTY off.
        return v == null || !"winpty".equalsIgnoreCase(v.trim());
    }

    /** The raw-PTY dump path if {@link #ENV_DUMP} is set, else null. See the constant's warning. */
    public static String dumpPath(Map<String, String> env) {
        String v = env == null ? null : env.get(ENV_DUMP);
        // A blank or whitespace-only value means no dump; surrounding whitespace is trimmed from
        // the path.
        return v == null || v.isBlank() ? null : v.trim();
    }
}
