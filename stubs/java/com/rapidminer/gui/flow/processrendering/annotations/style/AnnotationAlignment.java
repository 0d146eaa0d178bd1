// Stand-in for the host program RapidMiner Studio (com.rapidminer.gui.flow.processrendering.annotations.style.AnnotationAlignment).
package com.rapidminer.gui.flow.processrendering.annotations.style;

/** The text alignment of a note. */
public enum AnnotationAlignment {
    LEFT, CENTER, RIGHT
}
