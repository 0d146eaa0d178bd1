// Stand-in for the host program RapidMiner Studio (com.rapidminer.gui.flow.processrendering.view.ProcessRendererView).
package com.rapidminer.gui.flow.processrendering.view;

import com.rapidminer.gui.flow.processrendering.model.ProcessRendererModel;

import javax.swing.JPanel;

/** The process canvas (not drawn by this stand-in) over its model. */
public class ProcessRendererView extends JPanel {

    private final ProcessRendererModel model = new ProcessRendererModel();

    public ProcessRendererModel getModel() {
        return model;
    }
}
