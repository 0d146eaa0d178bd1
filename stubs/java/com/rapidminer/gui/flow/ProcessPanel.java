// Stand-in for the host program RapidMiner Studio (com.rapidminer.gui.flow.ProcessPanel).
package com.rapidminer.gui.flow;

import com.rapidminer.gui.flow.processrendering.view.ProcessRendererView;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

/** The dockable panel holding the process canvas. */
public class ProcessPanel extends JPanel implements Dockable {

    private final DockKey dockKey = new DockKey("process_panel", "Process");
    private final ProcessRendererView processRenderer = new ProcessRendererView();

    public ProcessPanel() {
        super(new BorderLayout());
        // Only the canvas is added, without a scroll pane; Studio's panel also wraps it in a
        // scroll pane and adds a tool bar.
        add(processRenderer, BorderLayout.CENTER);
    }

    public ProcessRendererView getProcessRenderer() {
        return processRenderer;
    }

    @Override
    public DockKey getDockKey() {
        return dockKey;
    }

    @Override
    public Component getComponent() {
        return this;
    }
}
