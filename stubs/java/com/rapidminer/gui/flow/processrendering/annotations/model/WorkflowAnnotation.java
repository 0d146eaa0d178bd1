// Stand-in for the host program RapidMiner Studio (com.rapidminer.gui.flow.processrendering.annotations.model.WorkflowAnnotation).
package com.rapidminer.gui.flow.processrendering.annotations.model;

import com.rapidminer.gui.flow.processrendering.annotations.style.AnnotationStyle;

import java.awt.geom.Rectangle2D;

/** A note on the canvas: HTML text, a style and a box. */
public abstract class WorkflowAnnotation {

    private final String comment;
    private final Rectangle2D location;

    /**
     * The style is not kept in this stub, unlike Studio, whose annotations store and return it.
     */
    protected WorkflowAnnotation(String comment, AnnotationStyle style, Rectangle2D location) {
        this.comment = comment;
        this.location = location;
    }

    /** The note's HTML text. */
    public String getComment() {
        return comment;
    }

    /** The note's box (for an operator note, relative to the operator). */
    public Rectangle2D getLocation() {
        return location;
    }
}
