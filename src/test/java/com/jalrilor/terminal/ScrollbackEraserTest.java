/*
 * Checks, with erase mode 2, that ScrollbackEraser.wrap passes the call to the wrapped
 * JediTerminal, leaves history alone and never calls the clear callback.
 */
package com.jalrilor.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jediterm.terminal.Terminal;
import com.jediterm.terminal.model.JediTerminal;
import com.jediterm.terminal.model.StyleState;
import com.jediterm.terminal.model.TerminalTextBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class ScrollbackEraserTest {

    @Test
    void otherEraseModesReachTheEmulatorAndKeepTheHistory() {
        // A 10-column, 2-row screen with room for 100 history lines.
        TerminalTextBuffer buffer = new TerminalTextBuffer(10, 2, 100);
        AtomicInteger cleared = new AtomicInteger();
        Terminal terminal = ScrollbackEraser.wrap(new JediTerminal(buffer, new StyleState()), buffer,
                cleared::incrementAndGet);
        // "a", two line feeds and "c" on a two-row screen push the "a" row into history, so
        // history holds 1 line and "c" sits on row 1.
        terminal.writeCharacters("a");
        terminal.newLine();
        terminal.newLine();
        terminal.writeCharacters("c");

        // Mode 2 clears the screen: row 1 turns blank while the history line stays and the counter
        // stays 0.
        terminal.eraseInDisplay(2);

        assertEquals(' ', buffer.getCharAt(0, 1));
        assertEquals(1, buffer.getHistoryLinesCount());
        assertEquals(0, cleared.get());
    }
}
