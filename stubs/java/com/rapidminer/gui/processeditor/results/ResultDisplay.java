// Stand-in for the host program RapidMiner Studio (com.rapidminer.gui.processeditor.results.ResultDisplay).
package com.rapidminer.gui.processeditor.results;

import com.rapidminer.operator.IOContainer;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** The results view: shows the objects of a run as text, newest run last. */
public class ResultDisplay extends JPanel implements Dockable {

    private final DockKey dockKey = new DockKey("result_display", "Results");
    private final JTextArea text = new JTextArea();

    public ResultDisplay() {
        super(new BorderLayout());
        text.setEditable(false);
        add(new JScrollPane(text), BorderLayout.CENTER);
    }

    /** Shows the results of the run named {@code name}. */
    public void showData(IOContainer results, String name) {
        StringBuilder sb = new StringBuilder("=== Results of ").append(name).append(" ===\n");
        int i = 1;
        for (Object o : results.asList()) {
            sb.append("result ").append(i++).append(": ").append(o).append('\n');
        }
        text.append(sb.append('\n').toString());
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
