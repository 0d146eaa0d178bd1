/* Stand-in for the JediTerm terminal widget (com.jediterm): only what this project's terminal uses. */
package com.jediterm.terminal.model;

import com.jediterm.terminal.TextStyle;

import java.util.Arrays;

/** One row of characters with their styles; unset cells are blanks in the default style. */
final class TerminalLine {

    private char[] chars = new char[0];
    private TextStyle[] styles = new TextStyle[0];

    char charAt(int x) {
        return x < chars.length && chars[x] != 0 ? chars[x] : ' ';
    }

    TextStyle styleAt(int x) {
        return x < styles.length ? styles[x] : null;
    }

    void set(int x, char c, TextStyle style) {
        if (x >= chars.length) {
            chars = Arrays.copyOf(chars, x + 1);
            styles = Arrays.copyOf(styles, x + 1);
        }
        chars[x] = c;
        styles[x] = style;
    }

    /** Blanks the cells {@code from} (inclusive) to {@code to} (exclusive). */
    void clear(int from, int to) {
        for (int x = from; x < Math.min(to, chars.length); x++) {
            chars[x] = 0;
            styles[x] = null;
        }
    }
}
