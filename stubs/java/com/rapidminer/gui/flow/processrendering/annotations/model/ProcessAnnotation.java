// Stand-in for the host program RapidMiner Studio (com.rapidminer.gui.flow.processrendering.annotations.model.ProcessAnnotation).
package com.rapidminer.gui.flow.processrendering.annotations.model;

import com.rapidminer.gui.flow.processrendering.annotations.style.AnnotationStyle;
import com.rapidminer.operator.ExecutionUnit;

import java.awt.geom.Rectangle2D;

/** A free note on the canvas of one subprocess. */
public class ProcessAnnotation extends WorkflowAnnotation {

    private final ExecutionUnit process;

    public ProcessAnnotation(String comment, AnnotationStyle style, ExecutionUnit process, boolean overflowing,
                             boolean resized, Rectangle2D location) {
        // Overflowing and resized are dropped here, unlike Studio's ProcessAnnotation, which keeps
        // both flags.
        super(comment, style, location);
        this.process = process;
    }

    /** The subprocess the note lies on. */
    public ExecutionUnit getProcess() {
        return process;
    }
}
