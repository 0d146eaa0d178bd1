/*
 * Supplies the terminal widget with fixed colours for plain text, selection, search hits and
 * links, the xterm palette, and fixed antialiasing, caret blink, scrollback and arrow-key
 * settings, by overriding the library's default settings provider. The font is built on first
 * request from the name and size given to the constructor, then kept in a field and returned on
 * every later call.
 */
package com.jalrilor.terminal;

import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TextStyle;
import com.jediterm.terminal.emulator.ColorPalette;
import com.jediterm.terminal.emulator.ColorPaletteImpl;
import com.jediterm.terminal.ui.settings.DefaultSettingsProvider;

import java.awt.Font;

/** Dark terminal palette and font settings. */
public class DarkSettingsProvider extends DefaultSettingsProvider {

    /**
     * Shared by the default style and the hyperlink style, so links are drawn on the same
     * background as plain text.
     */
    private static final TerminalColor BG = TerminalColor.rgb(0x1E, 0x1E, 0x1E);
    private static final TerminalColor FG = TerminalColor.rgb(0xCC, 0xCC, 0xCC);

    private final String fontName;
    private final float fontSize;
    /**
     * Null until getTerminalFont first builds it from fontName and fontSize.
     */
    private Font font;

    public DarkSettingsProvider() {
        this("Consolas", 13f);
    }

    public DarkSettingsProvider(String fontName, float fontSize) {
        this.fontName = fontName;
        // A zero or negative size falls back to 13, so a size of 0 gives 13f and
        // getTerminalFontSize never reports a non-positive value.
        this.fontSize = fontSize > 0 ? fontSize : 13f;
    }

    @Override public TextStyle getDefaultStyle() {
        return new TextStyle(FG, BG);
    }

    @Override public TextStyle getSelectionColor() {
        return new TextStyle(TerminalColor.rgb(0xFF, 0xFF, 0xFF), TerminalColor.rgb(0x3A, 0x77, 0xC8));
    }

    @Override public TextStyle getFoundPatternColor() {
        return new TextStyle(TerminalColor.rgb(0x1E, 0x1E, 0x1E), TerminalColor.rgb(0xE5, 0xC0, 0x7B));
    }

    @Override public TextStyle getHyperlinkColor() {
        return new TextStyle(TerminalColor.rgb(0x61, 0xAF, 0xEF), BG);
    }

    @Override public ColorPalette getTerminalColorPalette() {
        return ColorPaletteImpl.XTERM_PALETTE;
    }

    @Override public Font getTerminalFont() {
        if (font == null) {
            font = TerminalFonts.base(fontName, fontSize);
        }
        return font;
    }

    @Override public float getTerminalFontSize() {
        return fontSize;
    }

    @Override public boolean useAntialiasing() {
        return true;
    }

    @Override public int caretBlinkingMs() {
        return 500;
    }

    @Override public int getBufferMaxLinesCount() {
        return 10000;
    }

    // Arrow keys always send plain cursor sequences, not the application cursor mode ones.
    @Override public boolean sendArrowKeysInAlternativeMode() {
        return false;
    }
}
