/*
 * Input bar with a wrapping text area, a Send button and a hint label, for composing a whole
 * prompt before it goes to the CLI. Enter calls sendPrompt, which hands the text to
 * TerminalIo.submit through the current connector; only a successful submit records the text in
 * PromptHistory and clears the area. ↑ and ↓ walk that history through recall, and resize keeps
 * the area between 2 and MAX_ROWS rows. attach and detach switch the session on and off by setting
 * the connector and calling setSessionActive, which also rewrites the hint.
 */
package com.jalrilor.terminal;

import com.jediterm.terminal.TtyConnector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

/**
 * Input bar below the terminal: compose a prompt in a text area, then Enter submits the whole
 * prompt to the CLI (see {@link TerminalIo#submit}).
 *
 * <p>Enter / Shift+Enter / ↑ / ↓ / Escape are bound in the text area's own InputMap, so they act
 * here while the bar has keyboard focus.
 */
final class PromptInput extends JPanel {

    private static final long serialVersionUID = 1L;

    private static final Color BG = new Color(0x252526);
    private static final Color FIELD_BG = new Color(0x1E1E1E);
    private static final Color FG = new Color(0xE8E8E8);
    private static final Color HINT = new Color(0x8A8A8A);
    private static final int MAX_ROWS = 8;

    private final HintTextArea area = new HintTextArea();
    private final JButton send = new JButton("Send");
    private final JLabel hint = new JLabel(" ");
    /**
     * Holds at most 50 sent prompts for ↑/↓ recall.
     */
    private final PromptHistory history = new PromptHistory(50);
    private final JScrollPane scroll;

    private volatile TtyConnector connector;
    /**
     * Used in the hints and the placeholder; it keeps this generic text until attach supplies a
     * name.
     */
    private String cliName = "the CLI";

    PromptInput() {
        setLayout(new BorderLayout(6, 0));
        setBackground(BG);
        setBorder(new EmptyBorder(4, 6, 4, 6));

        // Only the starting height, because resize recomputes the row count as lines are added or
        // removed.
        area.setRows(2); // grows with the content, capped at MAX_ROWS
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setBackground(FIELD_BG);
        area.setForeground(FG);
        area.setCaretColor(FG);
        area.setFont(TerminalFonts.base("Consolas", 13f));
        area.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(0x4A4A4A)),
                new EmptyBorder(3, 5, 3, 5)));

        // Horizontal scrolling is off because the area wraps lines; the vertical bar appears once
        // the text needs more than MAX_ROWS rows.
        scroll = new JScrollPane(area,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(FIELD_BG);
        add(scroll, BorderLayout.CENTER);

        send.setFont(send.getFont().deriveFont(Font.PLAIN, 11f));
        // Not focusable, so clicking Send leaves keyboard focus in the text area.
        send.setFocusable(false);
        send.addActionListener(e -> sendPrompt());
        JPanel right = new JPanel(new BorderLayout());
        right.setOpaque(false);
        right.add(send, BorderLayout.NORTH);
        add(right, BorderLayout.EAST);

        hint.setForeground(HINT);
        hint.setFont(hint.getFont().deriveFont(Font.PLAIN, 10f));
        hint.setBorder(new EmptyBorder(2, 2, 0, 0));
        add(hint, BorderLayout.SOUTH);

        bindKeys();
        // The bar starts disabled until attach supplies a connector.
        setSessionActive(false);
    }

    private void bindKeys() {
        InputMap in = area.getInputMap(JComponent.WHEN_FOCUSED);
        ActionMap act = area.getActionMap();

        // Plain Enter is remapped from inserting a line break to sending, and Shift+Enter below
        // takes over inserting the break.
        in.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "jalrilor.send");
        act.put("jalrilor.send", action(e -> sendPrompt()));
        in.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), "jalrilor.newline");
        act.put("jalrilor.newline", action(e -> area.insert("\n", area.getCaretPosition())));
        // Escape belongs to the CLI; forward it rather than eating it here.
        in.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "jalrilor.escape");
        act.put("jalrilor.escape", action(e -> TerminalIo.write(connector, "\u001B")));
        in.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "jalrilor.previous");
        act.put("jalrilor.previous", action(e -> {
            // With the caret mid-text and no recall in progress, the first ↑ only moves the caret
            // to position 0. The next ↑, with the caret at 0, recalls the newest prompt, and while
            // recalling each further ↑ steps back regardless of caret position.
            if (area.getCaretPosition() != 0 && !history.isBrowsing()) {
                area.setCaretPosition(0); // first press just reaches the start, as in a shell
            } else {
                recall(history.previous());
            }
        }));
        in.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "jalrilor.next");
        act.put("jalrilor.next", action(e -> {
            // Past the newest entry next() returns an empty string, which empties the area and
            // ends recall; when not recalling, ↓ just moves the caret to the end.
            if (history.isBrowsing()) {
                recall(history.next());
            } else {
                area.setCaretPosition(area.getDocument().getLength());
            }
        }));
    }

    private static Action action(Consumer<ActionEvent> body) {
        return new AbstractAction() {
            private static final long serialVersionUID = 1L;
            @Override public void actionPerformed(ActionEvent e) {
                body.accept(e);
            }
        };
    }

    private void recall(String text) {
        // previous and next return null when there is nothing to recall, and the current text is
        // then left as it is.
        if (text == null) {
            return;
        }
        area.setText(text);
        area.setCaretPosition(area.getDocument().getLength());
        // Recalled text can have a different number of lines, so the row count is recomputed.
        resize();
    }

    private void sendPrompt() {
        String text = area.getText();
        // Blank text is neither sent nor recorded in history.
        if (text.isBlank()) {
            return;
        }
        if (connector == null) {
            hint.setText("No CLI is running - click New Session.");
            return;
        }
        // On failure the text stays in the area and history is not touched.
        if (TerminalIo.submit(connector, text)) {
            history.add(text);
            area.setText("");
            resize();
        } else {
            hint.setText("Could not send to " + cliName + ".");
        }
    }

    /** Grow with the prompt up to a cap, then scroll. */
    private void resize() {
        // getLineCount counts hard line breaks, not wrapped lines: 1 line gives 2 rows, 5 lines
        // give 5 rows and 12 lines give 8 rows.
        int rows = Math.max(2, Math.min(MAX_ROWS, area.getLineCount()));
        // The layout is revalidated only when the row count changes, so the scroll pane grows or
        // shrinks to match.
        if (rows != area.getRows()) {
            area.setRows(rows);
            revalidate();
        }
    }

    void attach(TtyConnector connector, String cliName) {
        this.connector = connector;
        this.cliName = cliName;
        area.setPlaceholder("Message " + cliName + "\u2026");
        setSessionActive(true);
    }

    /** The CLI ended; disable the bar and show why. */
    void detach(String why) {
        this.connector = null;
        // setSessionActive writes its own inactive hint, so the reason is set after it to replace
        // that text.
        setSessionActive(false);
        hint.setText(why);
    }

    private void setSessionActive(boolean active) {
        area.setEnabled(active);
        send.setEnabled(active);
        // The active hint embeds cliName, which is why attach stores the name before calling this.
        hint.setText(active
                ? "Enter sends \u00b7 Shift+Enter adds a line \u00b7 \u2191 \u2193 recall \u00b7 "
                        + "Esc goes to " + cliName + " \u00b7 slash commands and menus "
                        + "need the terminal above"
                : "No CLI is running.");
        area.setBackground(active ? FIELD_BG : new Color(0x2A2A2A));
    }

    /**
     * Called as focus moves between the terminal and the bar, so the hint tells where the keys
     * are going.
     */
    void setTerminalFocused(boolean terminalFocused) {
        // With no session the hint holds the inactive text or the detach reason, and focus changes
        // leave it as it is.
        if (connector == null) {
            return;
        }
        hint.setText(terminalFocused
                ? "Typing goes to the terminal above \u00b7 click here to compose a longer prompt"
                : "Enter sends \u00b7 Shift+Enter adds a line \u00b7 \u2191 \u2193 recall \u00b7 "
                        + "Esc goes to " + cliName);
    }

    /** Text area that paints a ghosted placeholder while it is empty. */
    private static final class HintTextArea extends JTextArea {

        private static final long serialVersionUID = 1L;

        private String placeholder = "";

        void setPlaceholder(String text) {
            // Null becomes an empty string, which paintComponent treats as no placeholder.
            placeholder = text == null ? "" : text;
            repaint();
        }

        @Override protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (!placeholder.isEmpty() && getText().isEmpty()) {
                // Draws on a copy of the Graphics so the colour, font and hint changes don't carry
                // into later painting, and the copy is disposed in finally.
                Graphics2D g2 = (Graphics2D) g.create();
                try {
                    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                    g2.setColor(HINT);
                    g2.setFont(getFont());
                    Insets in = getInsets();
                    // The baseline is the top inset plus the font ascent, so the placeholder sits
                    // where the first line of typed text would start, inside the border padding.
                    g2.drawString(placeholder, in.left, in.top + g2.getFontMetrics().getAscent());
                } finally {
                    g2.dispose();
                }
            }
        }
    }
}
