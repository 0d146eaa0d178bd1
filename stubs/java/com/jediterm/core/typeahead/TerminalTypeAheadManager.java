/* Stand-in for the JediTerm terminal widget (com.jediterm): only what this project's terminal uses. */
package com.jediterm.core.typeahead;

/**
 * Told whenever the terminal has taken in new output. This stand-in predicts no typed characters;
 * it passes the news on, so the panel shows the new state.
 */
public class TerminalTypeAheadManager {

    private final Runnable onChange;

    public TerminalTypeAheadManager(Runnable onChange) {
        this.onChange = onChange;
    }

    public void onTerminalStateChanged() {
        onChange.run();
    }
}
