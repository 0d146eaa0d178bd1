/* Stand-in for the JediTerm terminal widget (com.jediterm): only what this project's terminal uses. */
package com.jediterm.terminal.ui;

import com.jediterm.terminal.TerminalStarter;
import com.jediterm.terminal.TextStyle;
import com.jediterm.terminal.emulator.ColorPalette;
import com.jediterm.terminal.model.StyleState;
import com.jediterm.terminal.model.TerminalTextBuffer;
import com.jediterm.terminal.ui.settings.SettingsProvider;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Paints the buffer's screen, or a part of the history above it, and sends typed keys to the
 * process. The vertical scroll model's value is the buffer row shown at the top: 0 is the screen,
 * negative values reach into the history.
 */
public class TerminalPanel extends JComponent {

    private static final long serialVersionUID = 1L;

    private final SettingsProvider settings;
    private final TerminalTextBuffer buffer;
    private final BoundedRangeModel scrollModel;
    private final List<KeyListener> customKeyListeners = new CopyOnWriteArrayList<>();
    private final int charWidth;
    private final int charHeight;
    private final int ascent;
    private TerminalStarter starter;
    /** The size last given to the buffer, in columns and rows; null before the first layout. */
    private Dimension termSize;

    /** @param styleState unused here: the colours come from the buffer's cells and the settings */
    public TerminalPanel(SettingsProvider settings, TerminalTextBuffer buffer, StyleState styleState) {
        this.settings = settings;
        this.buffer = buffer;
        this.scrollModel = new DefaultBoundedRangeModel(0, buffer.getHeight(), 0, buffer.getHeight());
        FontMetrics fm = getFontMetrics(settings.getTerminalFont());
        this.charWidth = Math.max(1, fm.charWidth('W'));
        this.charHeight = Math.max(1, fm.getHeight());
        this.ascent = fm.getAscent();
        setFocusable(true);
        // Tab and Shift+Tab go to the process, not to focus traversal.
        setFocusTraversalKeysEnabled(false);
        addKeyListener(new Keys());
        // A press here only takes the focus; JediTerm's own panel also selects text with the
        // mouse.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                requestFocusInWindow();
            }
        });
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                sizeChanged();
            }
        });
        scrollModel.addChangeListener(e -> repaint());
    }

    /** Listeners that see each key event before the panel's own handling, which skips consumed events. */
    public void addCustomKeyListener(KeyListener listener) {
        customKeyListeners.add(listener);
    }

    public BoundedRangeModel getVerticalScrollModel() {
        return scrollModel;
    }

    /** The font a character is drawn in. */
    protected Font getFontToDisplay(char c, TextStyle style) {
        // Always the settings' font here, whatever the style; JediTerm's panel picks a bold or
        // italic font from the style's options.
        return settings.getTerminalFont();
    }

    /** Connects the panel to a session: keys and size changes go to it from now on. */
    void setTerminalStarter(TerminalStarter starter) {
        this.starter = starter;
        if (termSize != null) {
            starter.postResize(termSize);
        }
    }

    /** Called from the reader thread after new output: follows the history and repaints. */
    void terminalChanged() {
        SwingUtilities.invokeLater(() -> {
            updateScrollModel();
            repaint();
        });
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(80 * charWidth, 24 * charHeight);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        if (settings.useAntialiasing()) {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
        ColorPalette palette = settings.getTerminalColorPalette();
        TextStyle defaultStyle = settings.getDefaultStyle();
        Color defaultFg = palette.toColor(defaultStyle.getForeground());
        Color defaultBg = palette.toColor(defaultStyle.getBackground());
        g2.setColor(defaultBg);
        g2.fillRect(0, 0, getWidth(), getHeight());
        buffer.lock();
        try {
            int top = scrollModel.getValue();
            for (int row = 0; row < buffer.getHeight(); row++) {
                for (int x = 0; x < buffer.getWidth(); x++) {
                    char c = buffer.getCharAt(x, top + row);
                    TextStyle style = buffer.getStyleAt(x, top + row);
                    if (style != null && style.getBackground() != null) {
                        g2.setColor(palette.toColor(style.getBackground()));
                        g2.fillRect(x * charWidth, row * charHeight, charWidth, charHeight);
                    }
                    if (c != ' ') {
                        g2.setColor(style != null && style.getForeground() != null
                                ? palette.toColor(style.getForeground()) : defaultFg);
                        g2.setFont(getFontToDisplay(c, style != null ? style : defaultStyle));
                        g2.drawString(String.valueOf(c), x * charWidth, row * charHeight + ascent);
                    }
                }
            }
            // The cursor: its cell drawn inverted.
            int cursorRow = buffer.getCursorY() - top;
            if (cursorRow >= 0 && cursorRow < buffer.getHeight()) {
                int cursorX = Math.min(buffer.getCursorX(), buffer.getWidth() - 1);
                g2.setColor(defaultFg);
                g2.setXORMode(defaultBg);
                g2.fillRect(cursorX * charWidth, cursorRow * charHeight, charWidth, charHeight);
                g2.setPaintMode();
            }
        } finally {
            buffer.unlock();
        }
    }

    /** Keeps the view at the screen unless scrolled up, and the range over the whole history. */
    private void updateScrollModel() {
        buffer.lock();
        try {
            int rows = buffer.getHeight();
            int history = buffer.getHistoryLinesCount();
            int value = Math.max(Math.min(scrollModel.getValue(), 0), -history);
            scrollModel.setRangeProperties(value, rows, -history, rows, false);
        } finally {
            buffer.unlock();
        }
    }

    /** Fits the buffer to the panel and tells the process. */
    private void sizeChanged() {
        Dimension size = new Dimension(Math.max(1, getWidth() / charWidth), Math.max(1, getHeight() / charHeight));
        if (size.equals(termSize)) {
            return;
        }
        termSize = size;
        buffer.lock();
        try {
            buffer.resize(size.width, size.height);
        } finally {
            buffer.unlock();
        }
        updateScrollModel();
        if (starter != null) {
            starter.postResize(size);
        }
        repaint();
    }

    /** The sequence a non-character key sends, or null. */
    private static String keySequence(int keyCode) {
        // Only these keys send anything here. JediTerm also sends sequences for keys such as Home,
        // End, Delete and the function keys, and sends other arrow-key sequences while application
        // cursor mode is on.
        switch (keyCode) {
            case KeyEvent.VK_ENTER:
                return "\r";
            case KeyEvent.VK_BACK_SPACE:
                return "\u007f";
            case KeyEvent.VK_TAB:
                return "\t";
            case KeyEvent.VK_ESCAPE:
                return "\u001b";
            case KeyEvent.VK_UP:
                return "\u001b[A";
            case KeyEvent.VK_DOWN:
                return "\u001b[B";
            case KeyEvent.VK_RIGHT:
                return "\u001b[C";
            case KeyEvent.VK_LEFT:
                return "\u001b[D";
            default:
                return null;
        }
    }

    private void send(String s) {
        if (starter != null) {
            starter.sendString(s);
        }
    }

    /** Runs the custom listeners first; the panel's own handling skips what they consumed. */
    private final class Keys implements KeyListener {

        @Override
        public void keyPressed(KeyEvent e) {
            for (KeyListener l : customKeyListeners) {
                l.keyPressed(e);
            }
            String s = e.isConsumed() ? null : keySequence(e.getKeyCode());
            if (s != null) {
                send(s);
                e.consume();
            }
        }

        @Override
        public void keyTyped(KeyEvent e) {
            for (KeyListener l : customKeyListeners) {
                l.keyTyped(e);
            }
            char c = e.getKeyChar();
            // Enter, Backspace, Tab, Esc and Delete type characters too; the first four were sent
            // when pressed.
            if (e.isConsumed() || c == KeyEvent.CHAR_UNDEFINED || c == '\n' || c == '\r' || c == '\b'
                    || c == '\t' || c == '\u001b' || c == '\u007f') {
                return;
            }
            send(String.valueOf(c));
            e.consume();
        }

        @Override
        public void keyReleased(KeyEvent e) {
            for (KeyListener l : customKeyListeners) {
                l.keyReleased(e);
            }
        }
    }
}
