// Stand-in for the host program RapidMiner Studio (com.rapidminer.gui.flow.processrendering.annotations.model.OperatorAnnotation).
package com.rapidminer.gui.flow.processrendering.annotations.model;

import com.rapidminer.gui.flow.processrendering.annotations.style.AnnotationStyle;
import com.rapidminer.operator.Operator;

import java.awt.geom.Rectangle2D;

/** A note attached to one operator; its box is relative to the operator. */
public class OperatorAnnotation extends WorkflowAnnotation {

    private final Operator attachedTo;

    public OperatorAnnotation(String comment, AnnotationStyle style, Operator attachedTo, boolean overflowing,
                              boolean resized, double x, double y, double width, double height) {
        // The overflowing and resized flags are dropped in this stub; Studio's OperatorAnnotation
        // keeps both.
        super(comment, style, new Rectangle2D.Double(x, y, width, height));
        this.attachedTo = attachedTo;
    }

    public Operator getAttachedTo() {
        return attachedTo;
    }
}
