/* Stand-in for the JediTerm terminal widget (com.jediterm): only what this project's terminal uses. */
package com.jediterm.terminal;

import com.jediterm.core.typeahead.TerminalTypeAheadManager;

import java.awt.Dimension;
import java.io.EOFException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a session: reads the process output, turns it into {@link Terminal} calls, and carries typed
 * input and size changes to the connector.
 *
 * <p>Understood: printable text, CR, LF (also VT and FF), BS, TAB, the CSI sequences for cursor
 * moves (A B C D G H f), erase in line (K) and display (J), and the SGR colours (m). Every other
 * escape sequence, control string and control character is read and skipped.
 */
public class TerminalStarter {

    private static final Logger LOG = Logger.getLogger(TerminalStarter.class.getName());
    private static final char ESC = 0x1b;
    private static final char BEL = 0x07;
    private static final char DEL = 0x7f;

    private final Terminal terminal;
    private final TtyConnector connector;
    private final TtyBasedArrayDataStream dataStream;

    /** @param typeAheadManager unused here: this stand-in predicts no typed characters */
    public TerminalStarter(Terminal terminal, TtyConnector connector, TtyBasedArrayDataStream dataStream,
            TerminalTypeAheadManager typeAheadManager) {
        this.terminal = terminal;
        this.connector = connector;
        this.dataStream = dataStream;
    }

    /** Feeds the output to the terminal until the end of the stream; runs on the reader thread. */
    public void start() {
        try {
            while (true) {
                process(dataStream.getChar());
            }
        } catch (EOFException e) {
            LOG.fine("terminal output ended");
        } catch (IOException e) {
            LOG.log(Level.FINE, "terminal output ended with an error", e);
        }
    }

    /** Sends typed text to the process. */
    public void sendString(String string) {
        try {
            connector.write(string);
        } catch (IOException e) {
            LOG.log(Level.FINE, "terminal input not sent", e);
        }
    }

    /** Tells the process the new size in columns and rows. */
    public void postResize(Dimension termSize) {
        connector.resize(termSize);
    }

    private void process(char c) throws IOException {
        switch (c) {
            case ESC:
                escape();
                break;
            case '\r':
                terminal.carriageReturn();
                break;
            case '\n':
            case 0x0b:
            case 0x0c:
                terminal.newLine();
                break;
            case '\b':
                terminal.backspace();
                break;
            case '\t':
                terminal.horizontalTab();
                break;
            default:
                if (c >= ' ' && c != DEL) {
                    dataStream.pushChar(c);
                    terminal.writeCharacters(dataStream.readNonControlCharacters());
                }
        }
    }

    private void escape() throws IOException {
        char c = dataStream.getChar();
        if (c == '[') {
            controlSequence();
        } else if (c == ']' || c == 'P' || c == 'X' || c == '^' || c == '_') {
            // OSC, DCS, SOS, PM and APC strings end with BEL or ESC \.
            do {
                c = dataStream.getChar();
                if (c == ESC) {
                    dataStream.getChar();
                    break;
                }
            } while (c != BEL);
        } else {
            // Intermediate bytes, then the final byte.
            while (c >= 0x20 && c <= 0x2f) {
                c = dataStream.getChar();
            }
        }
    }

    private void controlSequence() throws IOException {
        StringBuilder params = new StringBuilder();
        boolean skipped = false;
        char c = dataStream.getChar();
        while (c >= 0x30 && c <= 0x3f) {
            // '<', '=', '>' and '?' mark private sequences (modes and the like).
            skipped |= c >= '<';
            params.append(c);
            c = dataStream.getChar();
        }
        while (c >= 0x20 && c <= 0x2f) {
            skipped = true;
            c = dataStream.getChar();
        }
        if (skipped) {
            return;
        }
        int[] args = numbers(params.toString());
        switch (c) {
            case 'A' -> terminal.cursorUp(arg(args, 0, 1));
            case 'B' -> terminal.cursorDown(arg(args, 0, 1));
            case 'C' -> terminal.cursorForward(arg(args, 0, 1));
            case 'D' -> terminal.cursorBackward(arg(args, 0, 1));
            case 'G' -> terminal.cursorHorizontalAbsolute(arg(args, 0, 1));
            case 'H', 'f' -> terminal.cursorPosition(arg(args, 1, 1), arg(args, 0, 1));
            case 'J' -> terminal.eraseInDisplay(arg(args, 0, 0));
            case 'K' -> terminal.eraseInLine(arg(args, 0, 0));
            case 'm' -> selectGraphicRendition(args);
            default -> {
                // other sequences are skipped
            }
        }
    }

    /** Colours only: bold, underline and the rest are not held by TextStyle. */
    private void selectGraphicRendition(int[] args) {
        if (args.length == 0) {
            args = new int[] {0};
        }
        for (int i = 0; i < args.length; i++) {
            int p = args[i];
            if (p == 0) {
                terminal.setForeground(null);
                terminal.setBackground(null);
            } else if (p >= 30 && p <= 37) {
                terminal.setForeground(TerminalColor.index(p - 30));
            } else if (p >= 90 && p <= 97) {
                terminal.setForeground(TerminalColor.index(p - 90 + 8));
            } else if (p >= 40 && p <= 47) {
                terminal.setBackground(TerminalColor.index(p - 40));
            } else if (p >= 100 && p <= 107) {
                terminal.setBackground(TerminalColor.index(p - 100 + 8));
            } else if (p == 39) {
                terminal.setForeground(null);
            } else if (p == 49) {
                terminal.setBackground(null);
            } else if ((p == 38 || p == 48) && i + 1 < args.length) {
                TerminalColor color = null;
                if (args[i + 1] == 5 && i + 2 < args.length) {
                    color = color256(args[i + 2]);
                    i += 2;
                } else if (args[i + 1] == 2 && i + 4 < args.length) {
                    color = TerminalColor.rgb(Math.min(args[i + 2], 255), Math.min(args[i + 3], 255),
                            Math.min(args[i + 4], 255));
                    i += 4;
                }
                if (color != null && p == 38) {
                    terminal.setForeground(color);
                } else if (color != null) {
                    terminal.setBackground(color);
                }
            }
        }
    }

    /** An xterm 256-colour index: the 16 palette colours, a 6x6x6 cube, then 24 greys. */
    private static TerminalColor color256(int n) {
        if (n < 16) {
            return TerminalColor.index(n);
        }
        if (n < 232) {
            int i = n - 16;
            return TerminalColor.rgb(level(i / 36), level(i / 6 % 6), level(i % 6));
        }
        int grey = 8 + 10 * (Math.min(n, 255) - 232);
        return TerminalColor.rgb(grey, grey, grey);
    }

    private static int level(int step) {
        return step == 0 ? 0 : 55 + 40 * step;
    }

    /** The numbers of a parameter string; an empty parameter is 0, and values stop at 255 * 255. */
    private static int[] numbers(String params) {
        if (params.isEmpty()) {
            return new int[0];
        }
        String[] parts = params.split("[;:]", -1);
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            int v = 0;
            for (char d : parts[i].toCharArray()) {
                v = Math.min(v * 10 + (d - '0'), 255 * 255);
            }
            out[i] = v;
        }
        return out;
    }

    /** Argument i, or the default when it is missing or 0. */
    private static int arg(int[] args, int i, int dflt) {
        return i < args.length && args[i] > 0 ? args[i] : dflt;
    }
}
