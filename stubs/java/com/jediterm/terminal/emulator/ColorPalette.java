/* Stand-in for the JediTerm terminal widget (com.jediterm): only what this project's terminal uses. */
package com.jediterm.terminal.emulator;

import com.jediterm.terminal.TerminalColor;

import java.awt.Color;

/** Turns terminal colours into screen colours. */
public abstract class ColorPalette {

    /** The screen colour of palette entry 0-15. */
    protected abstract Color getColor(int index);

    public Color toColor(TerminalColor color) {
        return color.isIndexed() ? getColor(color.getColorIndex()) : color.toAwtColor();
    }
}
