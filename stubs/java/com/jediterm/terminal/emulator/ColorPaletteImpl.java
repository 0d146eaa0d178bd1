/* Stand-in for the JediTerm terminal widget (com.jediterm): only what this project's terminal uses. */
package com.jediterm.terminal.emulator;

import java.awt.Color;

/** A palette given as its 16 colours. */
public final class ColorPaletteImpl extends ColorPalette {

    /** xterm's default 16 colours. */
    public static final ColorPalette XTERM_PALETTE = new ColorPaletteImpl(new Color[] {
        new Color(0, 0, 0), new Color(205, 0, 0), new Color(0, 205, 0), new Color(205, 205, 0),
        new Color(0, 0, 238), new Color(205, 0, 205), new Color(0, 205, 205), new Color(229, 229, 229),
        new Color(127, 127, 127), new Color(255, 0, 0), new Color(0, 255, 0), new Color(255, 255, 0),
        new Color(92, 92, 255), new Color(255, 0, 255), new Color(0, 255, 255), new Color(255, 255, 255)});

    private final Color[] colors;

    private ColorPaletteImpl(Color[] colors) {
        this.colors = colors;
    }

    @Override
    protected Color getColor(int index) {
        return colors[index];
    }
}
