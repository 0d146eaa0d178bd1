/*
 * Checks PtyTtyConnector with an ordinary process that prints hello and exits: reading until -1
 * returns the whole output, and the fourth constructor argument names a dump file that receives
 * what was read. The dump is appended to rather than replaced, and a path that cannot be opened as
 * a file, here the directory itself, still leaves reading working.
 */
package com.jalrilor.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PtyTtyConnectorTest {

    @TempDir
    Path dir;

    @Test
    void readsAreAppendedToTheDumpFile() throws Exception {
        Path dump = dir.resolve("pty.log");
        // Text already in the file must survive, which shows the dump is opened for appending.
        Files.writeString(dump, "before|");
        PtyTtyConnector connector = new PtyTtyConnector(printHello(), StandardCharsets.UTF_8, "sh", dump.toString());

        assertEquals("hello", readAll(connector));
        // close() comes before the file is read, so the comparison sees the dump once the
        // connector is finished with it.
        connector.close();

        assertEquals("before|hello", Files.readString(dump));
    }

    @Test
    void aDumpThatCannotBeOpenedLeavesReadingWorking() throws Exception {
        PtyTtyConnector connector = new PtyTtyConnector(printHello(), StandardCharsets.UTF_8, "sh", dir.toString());

        assertEquals("hello", readAll(connector));
    }

    private static Process printHello() throws IOException {
        return new ProcessBuilder("/bin/sh", "-c", "printf hello").start();
    }

    private static String readAll(PtyTtyConnector connector) throws IOException {
        StringBuilder out = new StringBuilder();
        char[] buf = new char[64];
        // read returns -1 at end of stream; otherwise n says how many chars of buf to keep.
        for (int n; (n = connector.read(buf, 0, buf.length)) != -1; ) {
            out.append(buf, 0, n);
        }
        return out.toString();
    }
}
