/*
 * Checks TerminalIo with a connector that only records its writes: submit writes the text with its
 * line breaks turned into line feeds and the trailing ones dropped, then a lone carriage return as
 * a separate write, and returns false for a null connector. It also checks that submitDelayMs
 * accepts trimmed values from 0 through 5000 and gives DEFAULT_SUBMIT_DELAY_MS for anything else.
 */
package com.jalrilor.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jediterm.terminal.TtyConnector;
import java.awt.Dimension;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;

class TerminalIoTest {

    @Test
    void submitWritesTheTextWithoutTrailingBreaksThenASeparateCr() throws Exception {
        List<String> writes = new CopyOnWriteArrayList<>();
        TtyConnector connector = new TtyConnector() {
            @Override public int read(char[] buf, int offset, int length) { return -1; }
            @Override public void write(String string) { writes.add(string); }
            @Override public void close() { }
            @Override public String getName() { return "recorder"; }
            @Override public void resize(Dimension termSize) { }
        };

        // "a\r\nb\r\n\n" is written as "a\nb": the inner CRLF becomes a line feed and the trailing
        // breaks are cut, then "\r" follows on its own.
        assertTrue(TerminalIo.submit(connector, "a\r\nb\r\n\n"));
        // A lone line feed leaves no text, so only "\r" is written, making three writes in all.
        assertTrue(TerminalIo.submit(connector, "\n"));
        assertFalse(TerminalIo.submit(null, "x"));

        // The test polls up to five seconds for three writes, so it still passes when they land
        // after submit has returned.
        long end = System.currentTimeMillis() + 5_000;
        while (writes.size() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(List.of("a\nb", "\r", "\r"), writes);
    }

    @Test
    void submitDelayOutsideZeroTo5000FallsBackToTheDefault() {
        assertEquals(0, TerminalIo.submitDelayMs("0"));
        assertEquals(5000, TerminalIo.submitDelayMs(" 5000 "));
        // Null, blank, non-numeric and just-out-of-range values all give the default; raw is the
        // assertion message, so a failure names the input.
        for (String raw : new String[] {null, " ", "fast", "-1", "5001"}) {
            assertEquals(TerminalIo.DEFAULT_SUBMIT_DELAY_MS, TerminalIo.submitDelayMs(raw), raw);
        }
    }
}
