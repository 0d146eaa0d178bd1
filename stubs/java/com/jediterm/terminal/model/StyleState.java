/* Stand-in for the JediTerm terminal widget (com.jediterm): only what this project's terminal uses. */
package com.jediterm.terminal.model;

import com.jediterm.terminal.TextStyle;

/** The style that newly printed text gets. */
public final class StyleState {

    private volatile TextStyle current = new TextStyle(null, null);

    public TextStyle getCurrent() {
        return current;
    }

    public void setCurrent(TextStyle style) {
        current = style;
    }
}
