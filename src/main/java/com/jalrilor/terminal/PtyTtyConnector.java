package com.jalrilor.terminal;

import com.jediterm.terminal.ProcessTtyConnector;
import com.pty4j.PtyProcess;
import com.pty4j.WinSize;

import java.awt.Dimension;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Connector over a pty4j process or a plain Process that can also copy everything it reads into a
 * dump file.
 */
public class PtyTtyConnector extends ProcessTtyConnector {
    private static final Logger LOG = Logger.getLogger(PtyTtyConnector.class.getName());

    private final PtyProcess ptyProcess;
    private final String name;
    /** Raw-output sink, non-null only when a dump path was given and opened. Written from the read loop. */
    private Writer dump;

    public PtyTtyConnector(PtyProcess process, Charset charset, String name, String dumpPath) {
        super(process, charset);
        this.ptyProcess = process;
        this.name = name;
        // A dump that fails to open leaves this null, and the connector then works without
        // capture.
        this.dump = openDump(dumpPath);
    }

    /** For a plain {@link Process}; resizing is then not forwarded. */
    public PtyTtyConnector(Process process, Charset charset, String name, String dumpPath) {
        super(process, charset);
        this.ptyProcess = null;
        this.name = name;
        this.dump = openDump(dumpPath);
    }

    /** Returns null, and capture stays off, when no path is set or it cannot be opened. */
    private static Writer openDump(String dumpPath) {
        if (dumpPath == null) {
            return null;
        }
        try {
            // CREATE plus APPEND extends an existing file across sessions instead of truncating
            // it; decoded chars are written as UTF-8 whatever the connector charset is.
            Writer w = Files.newBufferedWriter(Path.of(dumpPath), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            LOG.warning("PTY raw stream is being dumped to " + dumpPath
                    + ". The file records everything the terminal shows, unredacted; "
                    + "remove JALRILOR_PTY_DUMP and delete the file when done.");
            return w;
        } catch (IOException | RuntimeException e) {
            // Deliberately not propagated: a broken diagnostic must never take a CLI session down.
            LOG.log(Level.WARNING, "Cannot open PTY dump file " + dumpPath + ": " + e.getMessage());
            return null;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int read(char[] buf, int offset, int length) throws IOException {
        int n = super.read(buf, offset, length);
        // The super read can return -1 at end of stream, so only positive counts are copied.
        // Read once, as close() may clear the field from another thread meanwhile.
        Writer d = dump;
        if (d != null && n > 0) {
            try {
                d.write(buf, offset, n);
                // Flushed after every chunk so the file is complete up to the last read even if
                // the process dies abruptly.
                d.flush();
            } catch (IOException e) {
                // A dump failure must not fail the read.
                LOG.log(Level.FINE, "PTY dump write failed; capture disabled", e);
                // After the first write failure, capture stays off for the rest of this
                // connector's life.
                dump = null;
            }
        }
        return n;
    }

    @Override
    public void close() {
        super.close();
        if (dump != null) {
            try {
                dump.close();
            } catch (IOException ignored) {
                // Nothing to salvage from a failed flush of a diagnostic file.
            }
            // Cleared so a second close does nothing and later reads skip the dump.
            dump = null;
        }
    }

    /** Forwards the terminal's size in columns and rows to the pty. */
    @Override
    public void resize(Dimension termSize) {
        // Only touch a live pty process.
        if (ptyProcess != null && ptyProcess.isAlive()) {
            // WinSize takes columns then rows, matching width and height of the terminal size.
            ptyProcess.setWinSize(new WinSize(termSize.width, termSize.height));
        }
    }
}
