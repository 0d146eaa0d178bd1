package com.jalrilor.mcp;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.time.Instant;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * The MCP bearer token, stored with its creation time so it stays the same across restarts
 * until its lifetime ends. The file is written owner-readable-only where the filesystem
 * allows it. On expiry, on read failure, or on first use a new token is issued.
 *
 * <p>The configured lifetime is clamped to {@link #MAX_LIFETIME_DAYS}; zero means a fresh
 * token on every call and nothing stored.
 */
public final class McpTokenStore {

    private static final Logger LOG = Logger.getLogger(McpTokenStore.class.getName());

    /** File name of the stored token. */
    public static final String FILE_NAME = "mcp-token.properties";

    /** Longest a stored token may be used, in days. */
    public static final int MAX_LIFETIME_DAYS = 90;

    private static final String KEY_TOKEN = "token";
    private static final String KEY_CREATED = "created";
    private static final Pattern TOKEN = Pattern.compile("[0-9a-f]{64}");

    private McpTokenStore() {
    }

    /** The token in force and when it stops working. */
    public static final class Issued {
        public final String token;
        /** null when lifetime is zero (a fresh token on every start) or persistence failed. */
        public final Instant expires;
        /** Whether this call created a new token rather than reusing a stored one. */
        public final boolean fresh;

        Issued(String token, Instant expires, boolean fresh) {
            this.token = token;
            this.expires = expires;
            this.fresh = fresh;
        }
    }

    /** Clamp a configured lifetime into {@code [0, MAX_LIFETIME_DAYS]}. */
    public static int clampLifetime(int days) {
        // Examples: -5 gives 0, 30 gives 30, 365 gives 90.
        return Math.max(0, Math.min(days, MAX_LIFETIME_DAYS));
    }

    /** Return the stored token while still within its lifetime, else issue and store a new one. */
    public static Issued issue(Path file, int lifetimeDays, Instant now) {
        final int days = clampLifetime(lifetimeDays);
        if (days == 0) {
            // Deleting the stored token keeps a later call with a nonzero lifetime from reusing
            // it.
            deleteQuietly(file);
            return new Issued(McpRequestGate.newToken(), null, true);
        }
        final Duration lifetime = Duration.ofDays(days);

        final Properties stored = read(file);
        if (stored != null) {
            final String token = stored.getProperty(KEY_TOKEN, "");
            final Instant created = parseInstant(stored.getProperty(KEY_CREATED));
            // The token must be exactly 64 lowercase hex characters. A creation time in the future
            // is rejected, since it would push expiry past the configured lifetime.
            if (TOKEN.matcher(token).matches() && created != null && !created.isAfter(now)) {
                // Expiry uses the current clamped lifetime, so shortening the setting also
                // shortens a stored token. Created 10 days ago with 30 days means 20 days remain.
                final Instant expires = created.plus(lifetime);
                // At exactly the expiry instant a new token is issued.
                if (now.isBefore(expires)) {
                    return new Issued(token, expires, false);
                }
            }
        }

        final String token = McpRequestGate.newToken();
        try {
            write(file, token, now);
            return new Issued(token, now.plus(lifetime), true);
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.WARNING, "Could not store the MCP token; it will change at the next"
                    + " Studio start", e);
            // The token still works for this run, but with no expiry, because nothing was stored.
            return new Issued(token, null, true);
        }
    }

    private static Properties read(Path file) {
        if (file == null || !Files.isRegularFile(file)) {
            return null;
        }
        try (Reader reader =
                Files.newBufferedReader(file, StandardCharsets.ISO_8859_1)) {
            final Properties props = new Properties();
            props.load(reader);
            return props;
        } catch (IOException | RuntimeException e) {
            // A corrupt file is replaced by a new token.
            LOG.log(Level.FINE, "unreadable MCP token file, issuing a new token", e);
            return null;
        }
    }

    private static void write(Path file, String token, Instant created) throws IOException {
        // toAbsolutePath gives a bare file name a parent directory to create.
        final Path dir = file.toAbsolutePath().getParent();
        if (dir != null) {
            Files.createDirectories(dir);
        }
        // The content is written to a sibling temp file and then moved into place, so a reader
        // never sees a half-written token file.
        final Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        final Properties props = new Properties();
        props.setProperty(KEY_TOKEN, token);
        props.setProperty(KEY_CREATED, created.toString());
        // The temp file is created empty and restricted before the token is written into it, so
        // the file appears under its final name already restricted.
        Files.write(tmp, new byte[0]);
        ownerOnly(tmp);
        try (Writer writer =
                Files.newBufferedWriter(tmp, StandardCharsets.ISO_8859_1)) {
            props.store(writer, "jalriLor MCP bearer token - secret, rotated automatically");
        }
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicUnsupported) {
            // If the atomic move fails, a plain replacing move is tried.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static Instant parseInstant(String s) {
        try {
            // A missing or unparsable time yields null, which makes the stored token count as
            // absent.
            return s == null ? null : Instant.parse(s.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void deleteQuietly(Path file) {
        try {
            if (file != null) {
                Files.deleteIfExists(file);
            }
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.FINE, "could not delete the stored MCP token", e);
        }
    }

    private static void ownerOnly(Path file) {
        try {
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException | IOException ignored) {
            // Best effort: not every filesystem supports POSIX permissions.
        }
    }
}
