/* Stand-in for the JediTerm terminal widget (com.jediterm): only what this project's terminal uses. */
package com.jediterm.terminal;

/** Foreground and background of a character; a null colour means the settings' default. */
public final class TextStyle {

    private final TerminalColor foreground;
    private final TerminalColor background;

    /**
     * Only colours here; JediTerm's TextStyle also keeps options such as bold.
     */
    public TextStyle(TerminalColor foreground, TerminalColor background) {
        this.foreground = foreground;
        this.background = background;
    }

    public TerminalColor getForeground() {
        return foreground;
    }

    public TerminalColor getBackground() {
        return background;
    }
}
