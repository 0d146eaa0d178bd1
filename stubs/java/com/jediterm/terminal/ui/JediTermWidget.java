/* Stand-in for the JediTerm terminal widget (com.jediterm): only what this project's terminal uses. */
package com.jediterm.terminal.ui;

import com.jediterm.core.typeahead.TerminalTypeAheadManager;
import com.jediterm.terminal.TerminalStarter;
import com.jediterm.terminal.TtyBasedArrayDataStream;
import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.model.JediTerminal;
import com.jediterm.terminal.model.StyleState;
import com.jediterm.terminal.model.TerminalTextBuffer;
import com.jediterm.terminal.ui.settings.SettingsProvider;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

/** A terminal: the panel with a scroll bar over the history, fed by a connector on a reader thread. */
public class JediTermWidget extends JPanel {

    private static final long serialVersionUID = 1L;

    private final TerminalTextBuffer buffer;
    private final JediTerminal terminal;
    private final TerminalPanel terminalPanel;
    private final TerminalTypeAheadManager typeAheadManager;
    private TtyConnector connector;
    private TerminalStarter starter;

    public JediTermWidget(SettingsProvider settings) {
        super(new BorderLayout());
        StyleState styleState = new StyleState();
        buffer = new TerminalTextBuffer(80, 24, settings.getBufferMaxLinesCount());
        terminal = new JediTerminal(buffer, styleState);
        terminalPanel = createTerminalPanel(settings, styleState, buffer);
        typeAheadManager = new TerminalTypeAheadManager(terminalPanel::terminalChanged);
        JScrollBar scrollBar = new JScrollBar(JScrollBar.VERTICAL);
        scrollBar.setModel(terminalPanel.getVerticalScrollModel());
        add(terminalPanel, BorderLayout.CENTER);
        add(scrollBar, BorderLayout.EAST);
    }

    protected TerminalPanel createTerminalPanel(SettingsProvider settings, StyleState styleState,
            TerminalTextBuffer buffer) {
        return new TerminalPanel(settings, buffer, styleState);
    }

    protected TerminalStarter createTerminalStarter(JediTerminal terminal, TtyConnector connector) {
        return new TerminalStarter(terminal, connector,
                new TtyBasedArrayDataStream(connector, typeAheadManager::onTerminalStateChanged), typeAheadManager);
    }

    public void setTtyConnector(TtyConnector connector) {
        this.connector = connector;
        this.starter = createTerminalStarter(terminal, connector);
        terminalPanel.setTerminalStarter(starter);
    }

    /** Starts the reader thread, which feeds the output to the emulator until the end of the stream. */
    public void start() {
        Thread reader = new Thread(starter::start, "terminal-reader " + connector.getName());
        reader.setDaemon(true);
        reader.start();
    }

    /** Closes the connector, which ends the process and so the reader thread. */
    public void close() {
        if (connector != null) {
            connector.close();
        }
    }

    public JComponent getComponent() {
        return this;
    }

    public TerminalPanel getTerminalPanel() {
        return terminalPanel;
    }

    public TerminalTextBuffer getTerminalTextBuffer() {
        return buffer;
    }

    public TerminalTypeAheadManager getTypeAheadManager() {
        return typeAheadManager;
    }

    @Override
    public boolean requestFocusInWindow() {
        return terminalPanel.requestFocusInWindow();
    }
}
