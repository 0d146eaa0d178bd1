/* Stand-in for the JediTerm terminal widget (com.jediterm): only what this project's terminal uses. */
package com.jediterm.terminal.ui.settings;

import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TextStyle;
import com.jediterm.terminal.emulator.ColorPalette;
import com.jediterm.terminal.emulator.ColorPaletteImpl;

import java.awt.Font;

/** Black on white in the logical monospaced font. */
public class DefaultSettingsProvider implements SettingsProvider {

    @Override
    public TextStyle getDefaultStyle() {
        return new TextStyle(TerminalColor.rgb(0, 0, 0), TerminalColor.rgb(255, 255, 255));
    }

    @Override
    public TextStyle getSelectionColor() {
        return new TextStyle(TerminalColor.rgb(255, 255, 255), TerminalColor.rgb(82, 109, 165));
    }

    @Override
    public TextStyle getFoundPatternColor() {
        return new TextStyle(TerminalColor.rgb(0, 0, 0), TerminalColor.rgb(255, 255, 0));
    }

    @Override
    public TextStyle getHyperlinkColor() {
        return new TextStyle(TerminalColor.rgb(0, 0, 255), TerminalColor.rgb(255, 255, 255));
    }

    @Override
    public ColorPalette getTerminalColorPalette() {
        // Always xterm's colours; the library's provider uses a Windows palette on Windows.
        return ColorPaletteImpl.XTERM_PALETTE;
    }

    @Override
    public Font getTerminalFont() {
        // Always the logical monospaced font; the library picks a named font on Windows and macOS.
        return new Font(Font.MONOSPACED, Font.PLAIN, 12).deriveFont(getTerminalFontSize());
    }

    @Override
    public float getTerminalFontSize() {
        return 14f;
    }

    @Override
    public boolean useAntialiasing() {
        return true;
    }

    @Override
    public int caretBlinkingMs() {
        return 500;
    }

    @Override
    public int getBufferMaxLinesCount() {
        return 5000;
    }

    @Override
    public boolean sendArrowKeysInAlternativeMode() {
        return true;
    }
}
