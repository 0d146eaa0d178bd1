/* Stand-in for the JediTerm terminal widget (com.jediterm): only what this project's terminal uses. */
package com.jediterm.terminal;

import java.io.EOFException;
import java.io.IOException;

/** The connector's output as a stream of characters, read a chunk at a time. */
public class TtyBasedArrayDataStream {

    private final TtyConnector connector;
    private final Runnable onTerminalStateChanged;
    private final char[] buf = new char[8192];
    private int offset;
    private int length;

    /**
     * @param onTerminalStateChanged run before each blocking read, when all output read so far has
     *     been handed out
     */
    public TtyBasedArrayDataStream(TtyConnector connector, Runnable onTerminalStateChanged) {
        this.connector = connector;
        this.onTerminalStateChanged = onTerminalStateChanged;
    }

    /** The next character, reading more when the chunk is used up; EOFException at end of stream. */
    public char getChar() throws IOException {
        if (offset >= length) {
            onTerminalStateChanged.run();
            int n;
            do {
                n = connector.read(buf, 0, buf.length);
            } while (n == 0);
            if (n < 0) {
                throw new EOFException();
            }
            offset = 0;
            length = n;
        }
        return buf[offset++];
    }

    /** Gives back the character just read by {@link #getChar()}. */
    public void pushChar(char c) {
        buf[--offset] = c;
    }

    /** The printable characters that follow in the current chunk (possibly none); never blocks. */
    public String readNonControlCharacters() {
        int start = offset;
        while (offset < length && buf[offset] >= ' ' && buf[offset] != 0x7f) {
            offset++;
        }
        return new String(buf, start, offset - start);
    }
}
