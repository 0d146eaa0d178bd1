/* Stand-in for the JediTerm terminal widget (com.jediterm): only what this project's terminal uses. */
package com.jediterm.terminal;

/**
 * What the emulator does to the screen; the data stream's control sequences are turned into these
 * calls by {@link TerminalStarter}. Rows and columns in arguments count from 1.
 */
public interface Terminal {

    /** Prints text at the cursor, wrapping at the right edge. */
    void writeCharacters(String string);

    void carriageReturn();

    /** Moves the cursor down one row, scrolling the top row into the history at the bottom. */
    void newLine();

    void backspace();

    /** Moves the cursor to the next tab stop (every 8 columns). */
    void horizontalTab();

    void cursorUp(int count);

    void cursorDown(int count);

    void cursorForward(int count);

    void cursorBackward(int count);

    void cursorPosition(int column, int row);

    void cursorHorizontalAbsolute(int column);

    /** 0 from the cursor to the end of the line, 1 from its start to the cursor, 2 the whole line. */
    void eraseInLine(int mode);

    /** 0 from the cursor to the end of the screen, 1 from its start to the cursor, 2 the screen, 3 the history. */
    void eraseInDisplay(int mode);

    /** The foreground of text printed from now on; null for the default. */
    void setForeground(TerminalColor color);

    /** The background of text printed from now on; null for the default. */
    void setBackground(TerminalColor color);
}
