package com.jalrilor.cli;

import java.util.List;
import java.util.Locale;

/**
 * Operating-system decisions for the CLI wrapper.
 */
public final class Platform {

    public enum Os { WINDOWS, MAC, LINUX }

    private Platform() {}

    /** The operating system this JVM runs on. */
    public static Os current() {
        // A missing os.name property falls through to LINUX.
        return of(System.getProperty("os.name", ""));
    }

    /** Classify an {@code os.name} value. Anything unrecognised is treated as Linux. */
    static Os of(String osName) {
        // Locale.ROOT keeps lowercasing independent of the default locale. A null name classifies
        // as LINUX.
        String s = osName == null ? "" : osName.toLowerCase(Locale.ROOT);
        // Checked before "win", which "darwin" also contains.
        if (s.contains("mac") || s.contains("darwin")) return Os.MAC;
        if (s.contains("win")) return Os.WINDOWS;
        return Os.LINUX;
    }

    public static boolean isMac() {
        return current() == Os.MAC;
    }

    public static boolean isWindows() {
        return current() == Os.WINDOWS;
    }

    /** {@code true} on a mac with an ARM architecture. */
    public static boolean isAppleSilicon() {
        // Reads both properties on every call; nothing is cached.
        return appleSilicon(
                System.getProperty("os.name", ""), System.getProperty("os.arch", ""));
    }

    /** As {@link #isAppleSilicon()}, on explicit values. */
    static boolean appleSilicon(String osName, String arch) {
        if (of(osName) != Os.MAC) return false;
        String a = arch == null ? "" : arch.toLowerCase(Locale.ROOT);
        // "aarch64" does not contain "arm", so both checks are needed.
        return a.contains("aarch64") || a.contains("arm");
    }

    /** PATH entries that a login shell typically adds and a GUI launch lacks. */
    private static final List<String> LOGIN_SHELL_MARKERS = List.of(
            "/opt/homebrew/bin", "/usr/local/bin", "/.local/bin",
            "/.nvm/", "/.volta/", "/.bun/");

    /** {@code true} when this looks like a macOS GUI launch rather than one from a shell. */
    public static boolean looksGuiLaunched() {
        // Reads the live PATH on each call.
        return looksGuiLaunched(current(), System.getenv("PATH"));
    }

    /** As {@link #looksGuiLaunched()}, on explicit values. */
    static boolean looksGuiLaunched(Os os, String path) {
        // Only a mac is ever reported as GUI-launched.
        if (os != Os.MAC) return false;
        // A missing or blank PATH counts as a GUI launch.
        if (path == null || path.isBlank()) return true;
        for (String marker : LOGIN_SHELL_MARKERS) {
            // One marker is enough, and it matches as a substring, so "/.local/bin" matches under
            // any home directory.
            if (path.contains(marker)) return false;
        }
        return true;
    }

    /** The message for a GUI-launched mac, or {@code ""}. */
    public static String guiLaunchWarning() {
        // Empty when no warning applies, so callers can test isEmpty().
        if (!looksGuiLaunched()) return "";
        return "AI Studio looks like it was started from Finder or the Dock, so it sees only the minimal\n"
                + "environment macOS gives a GUI app - not the one your shell builds. That hides tools\n"
                + "installed by Homebrew, nvm or Volta, and it equally hides variables you export in\n"
                + ".zshrc or .zprofile (HF_TOKEN, ANTHROPIC_API_KEY, HTTPS_PROXY and so on) from the CLI.\n"
                + "\n"
                + "Best fix: start AI Studio from a terminal, so it inherits your shell's environment.\n"
                + "Otherwise put non-secret settings in Settings > jalriLor > Extra environment variables -\n"
                + "but NOT tokens or passwords: that field is stored in clear in AI Studio's settings file.\n"
                + "A model endpoint key belongs in the API key field, which is stored encrypted.";
    }
}
