package com.jalrilor.cli;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Builds the shell command line used to launch an AI CLI. Pure and stateless.
 */
public final class CommandLine {

    /** Sentinel: no shell hand-off, the CLI's console closes when it exits. */
    public static final String SHELL_OFF = "";
    /** Sentinel: hand off to the classic Command Prompt (cmd.exe). */
    public static final String SHELL_CMD = "cmd";
    /**
     * Sentinel: hand off to an interactive CMD shell after the CLI exits -
     * implemented via cmd.exe's /k, which runs the command first and then
     * keeps the prompt.
     */
    public static final String SHELL_LOGIN = "login";

    /** Line printed between the CLI's exit and the handed-off shell. */
    static final String EXIT_NOTE =
            "jalriLor: the CLI has exited. This shell stays open in the same folder - type exit to close it.";

    private CommandLine() {
    }

    /**
     * Quotes one argument for a {@code cmd.exe /c} command line with the MSVCRT
     * argument-parsing rules: a token is double-quoted ONLY when it needs it -
     * so tokens like {@code line=11:0-11:0} stay as they are - and inside quotes
     * {@code "} becomes {@code \"} (preceding backslashes doubled), while other
     * backslashes stay literal. Apostrophes need no escaping on Windows.
     */
    public static String quoteForCmd(String arg) {
        // Null or empty becomes "" so the argument still counts as one empty token instead of
        // vanishing.
        if (arg == null || arg.isEmpty()) {
            return "\"\"";
        }
        // Backslashes alone never trigger quoting, so a path like C:\dir\x passes through
        // unchanged. '%' is not handled here; cmdSafetyProblem refuses it instead.
        boolean needsQuotes = arg.chars().anyMatch(ch ->
                ch == ' ' || ch == '\t' || ch == '"' || ch == '&' || ch == '|'
                        || ch == '<' || ch == '>' || ch == '^' || ch == '(' || ch == ')');
        if (!needsQuotes) {
            return arg;
        }
        StringBuilder sb = new StringBuilder("\"");
        int backslashes = 0;
        // Backslashes are held back until the next character shows whether they precede a quote.
        // For example, a"b c becomes "a\"b c", and a\"b becomes "a\\\"b".
        for (int i = 0; i < arg.length(); i++) {
            char c = arg.charAt(i);
            if (c == '\\') {
                backslashes++;
            } else if (c == '"') {
                // Double the pending run and escape the quote itself.
                sb.append("\\".repeat(backslashes * 2 + 1));
                backslashes = 0;
                sb.append('"');
            } else {
                sb.append("\\".repeat(backslashes));
                backslashes = 0;
                sb.append(c);
            }
        }
        // A trailing run sits right before the closing quote: double it too.
        return sb.append("\\".repeat(backslashes * 2)).append('"').toString();
    }

    /**
     * Variable names cmd.exe expands by itself, on top of the process
     * environment: the dynamic built-ins plus the internal
     * {@code __CD__}/{@code __APPDIR__} family.
     */
    private static final Set<String> CMD_DYNAMIC_VARIABLES = Set.of(
            "CD", "DATE", "TIME", "RANDOM", "ERRORLEVEL", "CMDEXTVERSION",
            "CMDCMDLINE", "HIGHESTNUMANODENUMBER", "__CD__", "__APPDIR__");

    /**
     * Windows environment variable that stops the search for a bare executable
     * name in the current working directory.
     */
    static final String NO_CWD_SEARCH = "NoDefaultCurrentDirectoryInExePath";

    /**
     * Sanity check of a COMPLETE command line - the single string a
     * {@code cmd /c} launch hands to cmd.exe - for parts that would split the
     * intended command: an embedded line break, a metacharacter OUTSIDE the
     * double quotes (where cmd.exe would act on {@code &}, {@code |},
     * {@code <>^()} instead of passing them to the CLI), or a variable cmd.exe
     * would expand. An unbalanced quote leaves the rest of the line unprotected.
     *
     * @param line the full command line (no surrounding double quotes)
     * @param env  environment the CLI launches with - every name defined there
     *             counts as expandable, compared case-insensitively; may be null
     * @return {@code null} when the line is safe, else a human-readable reason
     */
    static String cmdSafetyProblem(String line, Map<String, String> env) {
        // Line breaks and NUL are refused anywhere, even inside quotes, so this runs before the
        // quote-aware pass.
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\r' || c == '\n' || c == '\0') {
                return "an argument contains a line break, which would end the command in cmd.exe";
            }
        }
        // Every '"' flips the state, whether or not a backslash comes before it.
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
                continue;
            }
            if (!quoted && "&|<>^()".indexOf(c) >= 0) {
                return "an argument puts '" + c
                        + "' outside cmd.exe's quotes, where it would act as a command operator";
            }
        }
        // Variable references are checked across the whole line, inside quotes too. Names are
        // upper-cased with Locale.ROOT so the comparison does not depend on the default locale.
        Set<String> defined = new HashSet<>(CMD_DYNAMIC_VARIABLES);
        if (env != null) {
            env.keySet().forEach(k -> defined.add(k.toUpperCase(Locale.ROOT)));
        }
        // Examples: 50% has no pair and is ignored. In %x%PATH%, x is not defined, so the scan
        // restarts at the second '%' and finds PATH.
        int start = line.indexOf('%');
        while (start >= 0) {
            int end = line.indexOf('%', start + 1);
            if (end < 0) {
                // An unpaired '%' expands nothing.
                break;
            }
            String name = line.substring(start + 1, end);
            int colon = name.indexOf(':');
            if (colon >= 0) {
                // %NAME:~...% still expands NAME.
                name = name.substring(0, colon);
            }
            // %% gives an empty name and is not treated as a reference.
            if (!name.isEmpty() && defined.contains(name.toUpperCase(Locale.ROOT))) {
                return "an argument contains %" + name
                        + "%, which cmd.exe would replace with that variable's value";
            }
            // The closing '%' is also tried as the start of the next reference.
            start = end;
        }
        return null;
    }

    /**
     * Applies launch-environment hardening to a child CLI's environment (see
     * {@link #NO_CWD_SEARCH}). A no-op off Windows and when the variable is
     * already set in the map, whatever its case.
     */
    public static void hardenEnvironment(java.util.Map<String, String> env, boolean windows) {
        // The map is changed in place, so it must be mutable.
        if (!windows) {
            return;
        }
        // The name check ignores case, so a value the user already set is kept and no second
        // spelling is added.
        boolean present = env.keySet().stream()
                .anyMatch(name -> NO_CWD_SEARCH.equalsIgnoreCase(name));
        if (!present) {
            env.put(NO_CWD_SEARCH, "1");
        }
    }

    /** An MCP bearer token is scrubbed from logged command lines. */
    private static final Pattern LOG_BEARER =
            Pattern.compile("(?i)(Bearer\\s+)[^\\s\"\\\\]+");
    /**
     * Replaces everything after the '=' up to the next quote or whitespace.
     */
    private static final Pattern LOG_HEADER_ARG =
            Pattern.compile("(?i)(http_headers\\.[^=\\s\"]+=)[^\"\\s]*");
    /**
     * The key's quotes may carry a backslash, so this matches both raw JSON and JSON already
     * escaped by quoteForCmd.
     */
    private static final Pattern LOG_JSON_AUTH = Pattern.compile(
            "(?i)(\\\\?\"(?:authorization|x-api-key|api-key|token)\\\\?\"\\s*:\\s*\\\\?\")[^\"\\\\]*");

    /**
     * Joins the command for logging with obvious secrets scrubbed: bearer
     * tokens, {@code http_headers.*=} overrides and JSON auth header values.
     */
    public static String redactForLog(String[] command) {
        // Joined with plain spaces and no quoting; this is for the log only and cannot be run.
        String s = String.join(" ", command);
        // Bearer must run before the header rule. If the header rule ran first,
        // "http_headers.X=Bearer abc" would become "=*** abc", Bearer would be gone, and abc would
        // leak.
        s = LOG_BEARER.matcher(s).replaceAll("$1***");
        s = LOG_HEADER_ARG.matcher(s).replaceAll("$1***");
        return LOG_JSON_AUTH.matcher(s).replaceAll("$1***");
    }

    public static String joinForCmd(List<String> args) {
        return args.stream().map(CommandLine::quoteForCmd).collect(Collectors.joining(" "));
    }

    /**
     * Argument vector for {@code ProcessBuilder}.
     *
     * @param cliPath the CLI binary (absolute path or command name)
     * @param args    extra launch arguments, never the CLI binary itself
     * @param windows whether the current OS is Windows (controls quoting)
     */
    public static List<String> launchCommand(String cliPath, List<String> args, boolean windows) {
        return launchCommand(cliPath, args, windows, SHELL_OFF);
    }

    /**
     * {@link #launchCommand(String, List, boolean)} with an optional shell
     * hand-off: when the user's CLI exits, the console stays open running that
     * shell in the work dir. {@link #SHELL_OFF} closes the console on exit;
     * {@link #SHELL_CMD} and {@link #SHELL_LOGIN} keep an interactive cmd.exe
     * open (cmd.exe /k); anything else is treated as a command (e.g.
     * {@code pwsh}, {@code powershell}).
     *
     * @throws IllegalArgumentException (Windows) when an argument would be
     *         rewritten by cmd.exe
     */
    public static List<String> launchCommand(String cliPath, List<String> args, boolean windows,
                                             String shellAfterExit) {
        // With an empty map, only the cmd.exe built-ins count as expandable.
        return launchCommand(cliPath, args, windows, shellAfterExit, java.util.Map.of());
    }

    /**
     * {@link #launchCommand(String, List, boolean, String)} checked against the
     * environment the CLI launches with: on Windows, a reference to any variable
     * defined there (or a cmd.exe built-in) is refused.
     */
    public static List<String> launchCommand(String cliPath, List<String> args, boolean windows,
                                             String shellAfterExit, java.util.Map<String, String> env) {
        List<String> all = new ArrayList<>();
        all.add(cliPath);
        all.addAll(args);

        // Null and blank both mean no hand-off.
        String shell = shellAfterExit == null ? SHELL_OFF : shellAfterExit.trim();

        if (!windows) {
            // POSIX argv is delivered verbatim and the note is a fixed literal,
            // so no safety gate. After the CLI returns, the note is printed and
            // the user's interactive shell replaces /bin/sh.
            if (shell.isEmpty()) {
                return all;
            }
            // The CLI path becomes $0 and the args become "$@", so sh never re-parses them. The
            // ';' shows the note whatever the CLI's exit status. EXIT_NOTE must contain no single
            // quote.
            List<String> out = new ArrayList<>(List.of("/bin/sh", "-c",
                    "\"$0\" \"$@\"; echo; echo '" + EXIT_NOTE
                            + "'; exec \"${SHELL:-/bin/sh}\" -i"));
            out.addAll(all);
            return out;
        }

        // Windows: the command reaches cmd.exe as one line, so refuse a line
        // cmd.exe would split or rewrite instead of launching something else.
        String line = joinForCmd(all);
        // The shell name is checked on its own because it is appended to the line after this
        // check.
        String problem = cmdSafetyProblem(line, env);
        if (problem == null && !shell.isEmpty()) {
            problem = cmdSafetyProblem(quoteForCmd(shell), env);
        }
        if (problem != null) {
            throw new IllegalArgumentException(
                    "Not started: " + problem + ". Check the CLI path, Extra arguments"
                            + " and model settings in Preferences > jalriLor.");
        }

        if (shell.isEmpty()) {
            // The extra outer quotes are not part of what cmdSafetyProblem checked; that check
            // expects the line without them.
            return List.of("cmd.exe", "/c", "\"" + line + "\"");
        }

        // The note goes to the console between the CLI's exit and the shell.
        String note = " & echo. & echo " + EXIT_NOTE;
        // "cmd" and "login" are matched ignoring case and both give /k.
        if (SHELL_CMD.equalsIgnoreCase(shell) || SHELL_LOGIN.equalsIgnoreCase(shell)) {
            // /k runs the command, then keeps an interactive cmd open in the
            // same working directory.
            return List.of("cmd.exe", "/k", "\"" + line + note + "\"");
        }
        // Run the command then hand the console to the chosen shell.
        return List.of("cmd.exe", "/c",
                "\"" + line + note + " & " + quoteForCmd(shell) + " -NoLogo\"");
    }
}
