package com.jalrilor.settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The "experimental field extension, use at your own risk" notice, shown to the
 * user once per extension version.
 *
 * <p>The record, which lists the versions the notice has been shown for, is a
 * properties file in a {@code shared} folder next to the user directory when that
 * folder exists, otherwise in the user directory itself.
 */
public final class FieldNotice {

    private static final Logger LOG = Logger.getLogger(FieldNotice.class.getName());

    private static final String KEY_PREFIX = "shown.";

    private FieldNotice() {
    }

    /** The notice, HTML-formatted; &#9888; is the warning sign. */
    public static String html() {
        return "&#9888; <i>This extension is a <b>field experiment</b> maintained by "
                + "Alex Sample and Jordan Example. It is not an official Siemens "
                + "product and is <b>not supported by RapidMiner</b>. Use at your own "
                + "risk.</i>";
    }

    /** Where the record lives: {@code <shared-or-local data dir>/jalrilor/field-notice.properties}. */
    public static Path recordFile(Path studioUserDir) {
        // Prefer a "shared" folder beside the user directory when it exists.
        final Path parent = studioUserDir.getParent();
        final Path shared = parent == null ? null : parent.resolve("shared");
        // Falls back to the user directory when it has no parent or "shared" is not a directory.
        final Path base = shared != null && Files.isDirectory(shared) ? shared : studioUserDir;
        return base.resolve("jalrilor").resolve("field-notice.properties");
    }

    /** {@code true} until the notice has been recorded as shown for this version. */
    public static boolean shouldShow(Path record, String version) {
        // The key is the prefix plus the version as given, e.g. "1.2.0" becomes "shown.1.2.0".
        // Only the key's presence counts, not its value, so a missing or unreadable record shows
        // the notice.
        return !load(record).containsKey(KEY_PREFIX + version);
    }

    /** Records the notice as shown for this version. Best-effort: a failed write only means
     *  the notice may show again — never an error to the user. */
    public static void markShown(Path record, String version) {
        // Loading first keeps the entries for earlier versions when the file is rewritten.
        final Properties p = load(record);
        p.setProperty(KEY_PREFIX + version, LocalDate.now().toString());
        try {
            // toAbsolutePath gives a bare file name a parent directory to create.
            final Path parent = record.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            try (OutputStream out = Files.newOutputStream(record)) {
                p.store(out, "jalriLor field-experiment notice: versions it was shown for");
            }
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.FINE, "could not record the field notice in " + record, e);
        }
    }

    private static Properties load(Path record) {
        final Properties p = new Properties();
        if (Files.isRegularFile(record)) {
            try (InputStream in = Files.newInputStream(record)) {
                p.load(in);
            } catch (IOException | RuntimeException e) {
                LOG.log(Level.FINE, "could not read the field notice record " + record, e);
                // A read can fail after some keys were loaded. Clearing treats the whole record as
                // empty, so markShown then rewrites the file with only the current version.
                p.clear();
            }
        }
        return p;
    }
}
