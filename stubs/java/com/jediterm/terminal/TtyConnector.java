/* Stand-in for the JediTerm terminal widget (com.jediterm): only what this project's terminal uses. */
package com.jediterm.terminal;

import java.awt.Dimension;
import java.io.IOException;

/** The process end of a terminal: its output is read, typed input is written to it. */
public interface TtyConnector {

    /** Reads output into {@code buf}; -1 at end of stream. */
    int read(char[] buf, int offset, int length) throws IOException;

    /** Sends text to the process as typed input. */
    void write(String string) throws IOException;

    /** Ends the connection and the process behind it. */
    void close();

    String getName();

    /** Tells the process the terminal's new size, width in columns and height in rows. */
    void resize(Dimension termSize);
}
