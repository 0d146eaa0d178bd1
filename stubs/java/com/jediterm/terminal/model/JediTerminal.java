/* Stand-in for the JediTerm terminal widget (com.jediterm): only what this project's terminal uses. */
package com.jediterm.terminal.model;

import com.jediterm.terminal.Terminal;
import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TextStyle;

/** The emulator's effect on a {@link TerminalTextBuffer}: every call takes the buffer's lock. */
public class JediTerminal implements Terminal {

    /**
     * Tab stops sit at every eighth column and cannot change here; JediTerm's own terminal keeps
     * tab stops that escape sequences can set and clear.
     */
    private static final int TAB_WIDTH = 8;

    private final TerminalTextBuffer buffer;
    private final StyleState styleState;

    public JediTerminal(TerminalTextBuffer buffer, StyleState styleState) {
        this.buffer = buffer;
        this.styleState = styleState;
    }

    @Override
    public void writeCharacters(String string) {
        buffer.lock();
        try {
            int x = buffer.getCursorX();
            int y = buffer.getCursorY();
            TextStyle style = styleState.getCurrent();
            for (int i = 0; i < string.length(); i++) {
                // The cursor waits past the last column until the next character wraps it.
                if (x >= buffer.getWidth()) {
                    x = 0;
                    y = lineFeed(y);
                }
                buffer.setChar(x, y, string.charAt(i), style);
                x++;
            }
            buffer.setCursor(x, y);
        } finally {
            buffer.unlock();
        }
    }

    @Override
    public void carriageReturn() {
        locked(() -> moveTo(0, row()));
    }

    @Override
    public void newLine() {
        buffer.lock();
        try {
            buffer.setCursor(column(), lineFeed(buffer.getCursorY()));
        } finally {
            buffer.unlock();
        }
    }

    @Override
    public void backspace() {
        locked(() -> moveTo(column() - 1, row()));
    }

    @Override
    public void horizontalTab() {
        locked(() -> moveTo((column() / TAB_WIDTH + 1) * TAB_WIDTH, row()));
    }

    @Override
    public void cursorUp(int count) {
        locked(() -> moveTo(column(), row() - count));
    }

    @Override
    public void cursorDown(int count) {
        locked(() -> moveTo(column(), row() + count));
    }

    @Override
    public void cursorForward(int count) {
        locked(() -> moveTo(column() + count, row()));
    }

    @Override
    public void cursorBackward(int count) {
        locked(() -> moveTo(column() - count, row()));
    }

    @Override
    public void cursorPosition(int column, int row) {
        locked(() -> moveTo(column - 1, row - 1));
    }

    @Override
    public void cursorHorizontalAbsolute(int column) {
        locked(() -> moveTo(column - 1, row()));
    }

    @Override
    public void eraseInLine(int mode) {
        buffer.lock();
        try {
            int x = column();
            int y = row();
            if (mode == 0) {
                buffer.clearLine(y, x, Integer.MAX_VALUE);
            } else if (mode == 1) {
                buffer.clearLine(y, 0, x + 1);
            } else if (mode == 2) {
                buffer.clearLine(y, 0, Integer.MAX_VALUE);
            }
        } finally {
            buffer.unlock();
        }
    }

    @Override
    public void eraseInDisplay(int mode) {
        buffer.lock();
        try {
            int y = row();
            if (mode == 0) {
                eraseInLine(0);
                clearRows(y + 1, buffer.getHeight());
            } else if (mode == 1) {
                clearRows(0, y);
                eraseInLine(1);
            } else if (mode == 2) {
                clearRows(0, buffer.getHeight());
            } else if (mode == 3) {
                buffer.getHistoryBuffer().clearAll();
            }
        } finally {
            buffer.unlock();
        }
    }

    @Override
    public void setForeground(TerminalColor color) {
        styleState.setCurrent(new TextStyle(color, styleState.getCurrent().getBackground()));
    }

    @Override
    public void setBackground(TerminalColor color) {
        styleState.setCurrent(new TextStyle(styleState.getCurrent().getForeground(), color));
    }

    /** The row below y, scrolling the screen when y is the bottom row. Called under the lock. */
    private int lineFeed(int y) {
        if (y + 1 < buffer.getHeight()) {
            return y + 1;
        }
        buffer.scrollUp();
        return y;
    }

    private void clearRows(int from, int to) {
        for (int y = from; y < to; y++) {
            buffer.clearLine(y, 0, Integer.MAX_VALUE);
        }
    }

    /** The cursor column, on the screen even while it waits past the last column. */
    private int column() {
        return Math.min(buffer.getCursorX(), buffer.getWidth() - 1);
    }

    private int row() {
        return buffer.getCursorY();
    }

    /** Moves the cursor, kept on the screen. Called under the lock. */
    private void moveTo(int x, int y) {
        buffer.setCursor(Math.max(0, Math.min(x, buffer.getWidth() - 1)),
                Math.max(0, Math.min(y, buffer.getHeight() - 1)));
    }

    /** Runs a cursor move under the buffer's lock, so a resize cannot come between reading and setting. */
    private void locked(Runnable move) {
        buffer.lock();
        try {
            move.run();
        } finally {
            buffer.unlock();
        }
    }
}
