package com.jalrilor.cli;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Finds an agent CLI the way a shell would — by walking the {@code PATH} directories in order —
 * so the caller can hand {@link ProcessBuilder} the full path.
 *
 * <p>It is a pure function of its inputs — the PATH and PATHEXT strings, the Windows flag and
 * the "is it executable" test are parameters — so the Windows branch can be tested on any host
 * without touching the disk.
 */
public final class PathScan {

    /** {@code PATHEXT}'s default when it is not defined. */
    static final String DEFAULT_PATHEXT = ".COM;.EXE;.BAT;.CMD";

    private PathScan() {
    }

    /**
     * Walks {@code pathEnv}'s directories in order and returns the first match for {@code command}.
     *
     * @param command    the binary to find — a bare name ({@code opencode}), a name that already
     *                   carries a {@code PATHEXT} extension ({@code claude.exe}), or a path
     *                   that is used as-is when {@code command} contains a separator
     * @param pathEnv    the {@code PATH} environment value
     * @param pathExtEnv the {@code PATHEXT} environment value; when null or blank, Windows rules
     *                   fall back to {@link #DEFAULT_PATHEXT}
     * @param windows    whether Windows rules apply ({@code ;} separator, PATHEXT extensions tried)
     * @param isExecutable tests one candidate path
     * @return the matching path, or null when nothing executable matched
     */
    public static String find(String command, String pathEnv, String pathExtEnv,
                              boolean windows, Predicate<String> isExecutable) {
        if (command == null || command.isBlank()) {
            return null;
        }
        // Trimmed before unquoting, so a quoted command with surrounding spaces still loses its
        // quotes.
        String cmd = unquote(command.trim());
        List<String> extensions = extensions(cmd, pathExtEnv, windows);

        // A path is tried as-is (with each extension appended) and never looked up on PATH.
        if (cmd.indexOf('/') >= 0 || cmd.indexOf('\\') >= 0) {
            return firstMatch("", cmd, extensions, windows, isExecutable);
        }

        for (String dir : directories(pathEnv, windows)) {
            String hit = firstMatch(dir, cmd, extensions, windows, isExecutable);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    /**
     * The file-name suffixes to try, in order, where the empty string stands for "the file is
     * the command exactly". POSIX tries only the bare name; Windows tries each PATHEXT extension
     * (lower-cased) followed by the bare name, or only the bare name when the command already
     * ends with one of the extensions.
     */
    private static List<String> extensions(String cmd, String pathExtEnv, boolean windows) {
        List<String> out = new ArrayList<>();
        if (windows) {
            // A PATHEXT that is set but blank is treated like an unset one.
            String raw = (pathExtEnv == null || pathExtEnv.isBlank()) ? DEFAULT_PATHEXT : pathExtEnv;
            String lower = cmd.toLowerCase(Locale.ROOT);
            for (String ext : raw.split(";")) {
                String e = ext.trim();
                if (e.isEmpty()) {
                    continue;
                }
                // Entries are normalised: "EXE" and ".Exe" both become ".exe".
                if (!e.startsWith(".")) {
                    e = "." + e;
                }
                e = e.toLowerCase(Locale.ROOT);
                // The command already names a complete file with this extension.
                if (lower.endsWith(e)) {
                    // With PATHEXT ".COM;.EXE", "claude.EXE" tries only itself. Plain "claude"
                    // tries claude.com, claude.exe, then claude.
                    return List.of("");
                }
                out.add(e);
            }
        }
        // On Windows the bare name comes last, so within one directory an extension-less file
        // loses to any PATHEXT match. On POSIX it is the only suffix.
        out.add("");
        return out;
    }

    /**
     * The directories to walk, in {@code PATH} order. Windows {@code PATH} uses {@code ;}
     * (a {@code :} is a drive separator); POSIX uses {@code :}. Blank entries are skipped.
     */
    private static List<String> directories(String pathEnv, boolean windows) {
        List<String> out = new ArrayList<>();
        if (pathEnv == null || pathEnv.isBlank()) {
            return out;
        }
        // Windows entries such as C:\bin contain ':', so only ';' may split them.
        for (String entry : pathEnv.split(windows ? ";" : ":")) {
            // A shell strips surrounding quotes from a PATH entry ("C:\Program Files\App").
            String dir = unquote(entry.trim());
            if (!dir.isEmpty()) {
                out.add(dir);
            }
        }
        return out;
    }

    /** The first executable candidate in one directory, or null when none of the suffixes hit. */
    private static String firstMatch(String dir, String cmd, List<String> extensions,
                                     boolean windows, Predicate<String> isExecutable) {
        for (String ext : extensions) {
            // dir is empty only for the as-is path case. directories() never yields an empty
            // entry, which keeps join's charAt in range.
            String candidate = dir.isEmpty() ? cmd + ext : join(dir, cmd + ext, windows);
            try {
                // Only RuntimeException is swallowed; an Error thrown by the predicate propagates.
                if (isExecutable.test(candidate)) {
                    return candidate;
                }
            } catch (RuntimeException ignored) {
                // A failing probe is not a match.
            }
        }
        return null;
    }

    /** Joins a directory and a file name with the host separator, unless the directory already ends in one. */
    private static String join(String dir, String name, boolean windows) {
        char last = dir.charAt(dir.length() - 1);
        if (last == '/' || last == '\\') {
            return dir + name;
        }
        return dir + (windows ? '\\' : '/') + name;
    }

    /** Strips one pair of surrounding double quotes. */
    private static String unquote(String text) {
        if (text.length() >= 2 && text.charAt(0) == '"' && text.charAt(text.length() - 1) == '"') {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }

}
