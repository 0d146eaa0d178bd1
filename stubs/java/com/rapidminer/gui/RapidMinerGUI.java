// Stand-in for the host program RapidMiner Studio (com.rapidminer.gui.RapidMinerGUI).
package com.rapidminer.gui;

/** The running GUI: gives the main frame once one was built. */
public final class RapidMinerGUI {

    private static volatile MainFrame mainFrame;

    private RapidMinerGUI() {
    }

    /** The main frame, or null before one is built. */
    public static MainFrame getMainFrame() {
        return mainFrame;
    }

    static void setMainFrame(MainFrame frame) {
        mainFrame = frame;
    }
}
