/* Stand-in for the JediTerm terminal widget (com.jediterm): only what this project's terminal uses. */
package com.jediterm.terminal.model;

import java.util.ArrayList;
import java.util.List;

/** The history: rows scrolled off the top of the screen, oldest first, at most a given number. */
public final class LinesBuffer {

    private final int maxLines;
    private final List<TerminalLine> lines = new ArrayList<>();

    LinesBuffer(int maxLines) {
        this.maxLines = maxLines;
    }

    /** Discards every saved row. */
    public void clearAll() {
        lines.clear();
    }

    int getLineCount() {
        return lines.size();
    }

    TerminalLine getLine(int index) {
        return lines.get(index);
    }

    void addLine(TerminalLine line) {
        lines.add(line);
        if (lines.size() > maxLines) {
            lines.remove(0);
        }
    }
}
