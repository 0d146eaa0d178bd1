/* Stand-in for the JediTerm terminal widget (com.jediterm): only what this project's terminal uses. */
package com.jediterm.terminal.ui.settings;

import com.jediterm.terminal.TextStyle;
import com.jediterm.terminal.emulator.ColorPalette;

import java.awt.Font;

/**
 * The terminal's look and limits. This stand-in has no selection, search, links, blinking caret or
 * application cursor mode, so it reads only the default style, palette, font, antialiasing and
 * history size; the other settings are kept for providers that set them.
 */
public interface SettingsProvider {

    /** Colours of text printed without colour attributes, and of the empty screen. */
    TextStyle getDefaultStyle();

    TextStyle getSelectionColor();

    TextStyle getFoundPatternColor();

    TextStyle getHyperlinkColor();

    ColorPalette getTerminalColorPalette();

    Font getTerminalFont();

    float getTerminalFontSize();

    boolean useAntialiasing();

    int caretBlinkingMs();

    /** How many rows the history keeps. */
    int getBufferMaxLinesCount();

    boolean sendArrowKeysInAlternativeMode();
}
