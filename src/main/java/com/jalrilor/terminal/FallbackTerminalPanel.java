package com.jalrilor.terminal;

import com.jediterm.core.typeahead.TerminalTypeAheadManager;
import com.jediterm.terminal.Terminal;
import com.jediterm.terminal.TerminalStarter;
import com.jediterm.terminal.TextStyle;
import com.jediterm.terminal.TtyBasedArrayDataStream;
import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.model.JediTerminal;
import com.jediterm.terminal.model.StyleState;
import com.jediterm.terminal.model.TerminalTextBuffer;
import com.jediterm.terminal.ui.JediTermWidget;
import com.jediterm.terminal.ui.TerminalPanel;
import com.jediterm.terminal.ui.settings.SettingsProvider;

import java.awt.Font;

import javax.swing.SwingUtilities;

/**
 * Terminal panel that picks the display font per character through {@link TerminalFonts},
 * plus a widget that uses it and clears the scrollback when the emulator is asked to.
 */
final class FallbackTerminalPanel extends TerminalPanel {

    private static final long serialVersionUID = 1L;

    FallbackTerminalPanel(SettingsProvider settings, TerminalTextBuffer buffer, StyleState style) {
        super(settings, buffer, style);
    }

    @Override protected Font getFontToDisplay(char c, TextStyle style) {
        // The library's own choice is computed first and handed to forChar, whose result is the
        // font actually drawn for this character.
        return TerminalFonts.shared().forChar(c, super.getFontToDisplay(c, style));
    }

    /** Widget that creates a {@link FallbackTerminalPanel} and wraps the emulator in a {@link ScrollbackEraser}. */
    static final class Widget extends JediTermWidget {

        private static final long serialVersionUID = 1L;

        Widget(SettingsProvider settings) {
            super(settings);
        }

        @Override protected TerminalPanel createTerminalPanel(
                SettingsProvider settings, StyleState styleState, TerminalTextBuffer buffer) {
            return new FallbackTerminalPanel(settings, buffer, styleState);
        }

        @Override protected TerminalStarter createTerminalStarter(
                JediTerminal terminal, TtyConnector connector) {
            // The scrollback eraser sits between the emulator and the data stream.
            TerminalTypeAheadManager typeAhead = getTypeAheadManager();
            // Wrapped before the starter is built, so every emulator call from the data stream
            // passes through the eraser; the callback is posted to the EDT because it touches the
            // Swing scroll model.
            Terminal erasing = ScrollbackEraser.wrap(terminal,
                    getTerminalTextBuffer(),
                    () -> SwingUtilities.invokeLater(this::scrollToBottomOfEmptyHistory));
            // The same type-ahead manager serves as the stream's state-change listener and the
            // starter's predictor.
            return new TerminalStarter(erasing,
                    connector,
                    new TtyBasedArrayDataStream(connector, typeAhead::onTerminalStateChanged),
                    typeAhead);
        }

        /** After the history has been cleared, reset the vertical scroll model to the remaining screen. */
        private void scrollToBottomOfEmptyHistory() {
            TerminalTextBuffer buffer = getTerminalTextBuffer();
            // Height and history count are read under one lock so they describe the same buffer
            // state.
            buffer.lock();
            try {
                int rows = buffer.getHeight();
                int history = buffer.getHistoryLinesCount(); // just erased: 0
                // Arguments are value, extent, min, max: with 24 rows and no history this gives
                // range 0..24 with a 24-row extent, so nothing is left to scroll.
                getTerminalPanel().getVerticalScrollModel()
                        .setRangeProperties(0, rows, -history, rows, false);
            } finally {
                buffer.unlock();
            }
            // Repaint is requested after the lock is released.
            getTerminalPanel().repaint();
        }
    }
}
