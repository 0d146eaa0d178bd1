// Stand-in for the host program RapidMiner Studio (com.rapidminer.gui.MainFrame).
package com.rapidminer.gui;

import com.rapidminer.Process;
import com.rapidminer.gui.flow.ProcessPanel;
import com.rapidminer.gui.processeditor.results.ResultDisplay;
import com.vlsolutions.swing.docking.DockGroup;
import com.vlsolutions.swing.docking.DockingConstants;
import com.vlsolutions.swing.docking.DockingDesktop;

import javax.swing.JFrame;

/**
 * The main window: a docking desktop holding the process panel and the results view, with one
 * open process. Building it makes it the frame {@link RapidMinerGUI#getMainFrame()} gives.
 */
public class MainFrame extends JFrame {

    /** The dock group of the frame's dockables. */
    public static final DockGroup DOCK_GROUP_ROOT = new DockGroup("root");

    private final DockingDesktop dockingDesktop = new DockingDesktop();
    private final ProcessPanel processPanel = new ProcessPanel();
    private final ResultDisplay resultDisplay = new ResultDisplay();
    private Process process;

    public MainFrame() {
        super("Studio");
        getContentPane().add(dockingDesktop);
        dockingDesktop.addDockable(processPanel);
        dockingDesktop.split(processPanel, resultDisplay, DockingConstants.SPLIT_BOTTOM);
        setSize(1200, 800);
        setProcess(new Process(), true);
        RapidMinerGUI.setMainFrame(this);
    }

    public DockingDesktop getDockingDesktop() {
        return dockingDesktop;
    }

    public Process getProcess() {
        return process;
    }

    /** Opens {@code process} in the frame in place of the current one. */
    public void setProcess(Process process, boolean newProcess) {
        this.process = process;
        processPanel.getProcessRenderer().getModel().setDisplayedProcess(process);
        setTitle(process + " - Studio");
        processPanel.repaint();
    }

    public ProcessPanel getProcessPanel() {
        return processPanel;
    }

    public ResultDisplay getResultDisplay() {
        return resultDisplay;
    }
}
