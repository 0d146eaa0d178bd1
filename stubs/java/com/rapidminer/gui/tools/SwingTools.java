// Stand-in for the host program RapidMiner Studio (com.rapidminer.gui.tools.SwingTools).
package com.rapidminer.gui.tools;

import com.rapidminer.tools.Tools;

import java.net.URL;

import javax.swing.ImageIcon;

/** Swing helpers. */
public final class SwingTools {

    private SwingTools() {
    }

    /** The icon {@code icons/<name>} from the resource sources, or null when none has it. */
    public static ImageIcon createIcon(String name) {
        URL url = Tools.getResource("icons/" + name);
        return url == null ? null : new ImageIcon(url);
    }
}
