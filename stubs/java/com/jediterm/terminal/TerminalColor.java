/* Stand-in for the JediTerm terminal widget (com.jediterm): only what this project's terminal uses. */
package com.jediterm.terminal;

import java.awt.Color;

/** A colour that is either one of the 16 palette entries or a fixed RGB value. */
public final class TerminalColor {

    /** Palette index 0-15, or -1 for an RGB colour. */
    private final int index;
    private final Color rgb;

    private TerminalColor(int index, Color rgb) {
        this.index = index;
        this.rgb = rgb;
    }

    public static TerminalColor rgb(int r, int g, int b) {
        return new TerminalColor(-1, new Color(r, g, b));
    }

    /** One of the 16 palette colours (0-7 normal, 8-15 bright). */
    public static TerminalColor index(int index) {
        return new TerminalColor(index, null);
    }

    public boolean isIndexed() {
        return index >= 0;
    }

    public int getColorIndex() {
        return index;
    }

    /** The RGB value; null for a palette colour. */
    public Color toAwtColor() {
        return rgb;
    }
}
