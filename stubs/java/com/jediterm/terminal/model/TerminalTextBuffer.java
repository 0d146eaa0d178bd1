/* Stand-in for the JediTerm terminal widget (com.jediterm): only what this project's terminal uses. */
package com.jediterm.terminal.model;

import com.jediterm.terminal.TextStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The screen rows, the history above them and the cursor. The emulator thread writes and the
 * Swing thread paints, each holding {@link #lock()}.
 *
 * <p>Rows are numbered from the screen's top row, 0; negative rows are history rows, -1 being the
 * newest. Columns and rows here count from 0.
 */
public final class TerminalTextBuffer {

    private final ReentrantLock lock = new ReentrantLock();
    private final LinesBuffer history;
    private final List<TerminalLine> screen = new ArrayList<>();
    private int width;
    private int height;
    private int cursorX;
    private int cursorY;

    public TerminalTextBuffer(int width, int height, int maxHistoryLines) {
        this.width = width;
        this.height = height;
        this.history = new LinesBuffer(maxHistoryLines);
        for (int i = 0; i < height; i++) {
            screen.add(new TerminalLine());
        }
    }

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getHistoryLinesCount() {
        return history.getLineCount();
    }

    public LinesBuffer getHistoryBuffer() {
        return history;
    }

    /** The cursor column; it equals the width after a character was printed in the last column. */
    public int getCursorX() {
        return cursorX;
    }

    public int getCursorY() {
        return cursorY;
    }

    public void setCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    /** The character at a cell, a blank where nothing was printed or the row does not exist. */
    public char getCharAt(int x, int y) {
        TerminalLine line = line(y);
        return line == null ? ' ' : line.charAt(x);
    }

    /** The style at a cell; null for the default style. */
    public TextStyle getStyleAt(int x, int y) {
        TerminalLine line = line(y);
        return line == null ? null : line.styleAt(x);
    }

    /** Sets a cell on the screen. */
    public void setChar(int x, int y, char c, TextStyle style) {
        screen.get(y).set(x, c, style);
    }

    /** Blanks the cells {@code from} (inclusive) to {@code to} (exclusive) of screen row y. */
    public void clearLine(int y, int from, int to) {
        screen.get(y).clear(from, to);
    }

    /** Moves the top screen row into the history and adds a blank row at the bottom. */
    public void scrollUp() {
        history.addLine(screen.remove(0));
        screen.add(new TerminalLine());
    }

    /**
     * Sets a new size. Fewer rows drop the rows below the cursor first, then move top rows into
     * the history, so the cursor row stays on the screen; more rows are added blank at the bottom.
     */
    public void resize(int newWidth, int newHeight) {
        while (screen.size() > newHeight && screen.size() - 1 > cursorY) {
            screen.remove(screen.size() - 1);
        }
        while (screen.size() > newHeight) {
            history.addLine(screen.remove(0));
            cursorY--;
        }
        while (screen.size() < newHeight) {
            screen.add(new TerminalLine());
        }
        width = newWidth;
        height = newHeight;
        cursorX = Math.min(cursorX, newWidth);
    }

    private TerminalLine line(int y) {
        if (y >= 0) {
            return y < screen.size() ? screen.get(y) : null;
        }
        int index = history.getLineCount() + y;
        return index >= 0 ? history.getLine(index) : null;
    }
}
