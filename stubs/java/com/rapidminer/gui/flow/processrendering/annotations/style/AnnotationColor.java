// Stand-in for the host program RapidMiner Studio (com.rapidminer.gui.flow.processrendering.annotations.style.AnnotationColor).
package com.rapidminer.gui.flow.processrendering.annotations.style;

/** The background colours of a note. */
public enum AnnotationColor {
    YELLOW, ORANGE, RED, PURPLE, GREEN, BLUE, GRAY, TRANSPARENT
}
