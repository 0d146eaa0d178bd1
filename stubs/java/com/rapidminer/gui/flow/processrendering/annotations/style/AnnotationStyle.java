// Stand-in for the host program RapidMiner Studio (com.rapidminer.gui.flow.processrendering.annotations.style.AnnotationStyle).
package com.rapidminer.gui.flow.processrendering.annotations.style;

/** Colour, alignment and padding of a note. */
public class AnnotationStyle {

    private static final int PADDING = 5;

    /**
     * Colour and alignment are ignored here; Studio's style keeps and returns them.
     */
    public AnnotationStyle(AnnotationColor color, AnnotationAlignment alignment) {
    }

    /** Space between the note's border and its text, in pixels. */
    public int getPadding() {
        return PADDING;
    }
}
