/* Stand-in for the JediTerm terminal widget (com.jediterm): only what this project's terminal uses. */
package com.jediterm.terminal;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;

/** A connector over a {@link Process}: reads its output, writes to its input, ends it on close. */
public abstract class ProcessTtyConnector implements TtyConnector {

    private final Process process;
    private final Charset charset;
    private final Reader reader;
    private final OutputStream out;

    protected ProcessTtyConnector(Process process, Charset charset) {
        this.process = process;
        this.charset = charset;
        this.reader = new InputStreamReader(process.getInputStream(), charset);
        this.out = process.getOutputStream();
    }

    @Override
    public int read(char[] buf, int offset, int length) throws IOException {
        return reader.read(buf, offset, length);
    }

    /** Synchronized: the key handler and other writers may send at the same time. */
    @Override
    public synchronized void write(String string) throws IOException {
        out.write(string.getBytes(charset));
        out.flush();
    }

    @Override
    public void close() {
        process.destroy();
    }
}
