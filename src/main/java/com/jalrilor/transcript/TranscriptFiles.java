package com.jalrilor.transcript;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Filesystem helpers shared by the file-based sources. */
final class TranscriptFiles {

    private TranscriptFiles() {
    }

    /** {@code $<envVar>} when set and non-blank, else {@code <user.home>/<dirUnderUserHome>}.
     * {@code null} envVar means "no override". */
    static Path home(String envVar, String dirUnderUserHome) {
        // A null envVar skips the environment lookup.
        String v = envVar == null ? null : System.getenv(envVar);
        if (v != null && !v.isBlank()) {
            // The override is trimmed before use.
            return Paths.get(v.trim());
        }
        // If user.home is unset, falls back to the current directory.
        return Paths.get(System.getProperty("user.home", "."), dirUnderUserHome);
    }

    /** True when two directory paths name the same dir, ignoring case and trailing separators. */
    static boolean sameDir(String first, String second) {
        // Null or blank paths never match, not even each other.
        if (first == null || second == null || first.isBlank() || second.isBlank()) {
            return false;
        }
        // Case is ignored on every platform, so /A and /a match even on case-sensitive file
        // systems.
        return norm(first).equalsIgnoreCase(norm(second));
    }

    /** Slashes unified to {@code /} and trailing separators stripped, so {@code C:\x}
     * matches {@code C:/x}. */
    static String norm(String p) {
        String s = p.trim().replace('\\', '/');
        // Length > 1 keeps a lone "/" intact. Example: "C:\x\" becomes "C:/x".
        while (s.length() > 1 && s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /** A file's mtime in millis, or {@code Long.MIN_VALUE} when unreadable (sorts last). */
    static long mtime(Path p) {
        try {
            return Files.getLastModifiedTime(p).toMillis();
        } catch (IOException e) {
            // Long.MIN_VALUE never beats a real time under strict > comparisons.
            return Long.MIN_VALUE;
        }
    }

    /** First line of a file, or null when unreadable. */
    static String firstLine(Path f) {
        try (BufferedReader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
            // An empty file also returns null.
            return r.readLine();
        } catch (IOException | UncheckedIOException e) {
            return null;
        }
    }
}
