// Stand-in for the host program RapidMiner Studio (com.rapidminer.gui.flow.processrendering.annotations.AnnotationDrawUtils).
package com.rapidminer.gui.flow.processrendering.annotations;

import java.awt.Font;

import javax.swing.JEditorPane;

/** Measuring of note content. */
public final class AnnotationDrawUtils {

    /** The font notes are drawn with. */
    public static final Font ANNOTATION_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 11);

    private AnnotationDrawUtils() {
    }

    /** The height the HTML {@code comment} takes when laid out {@code width} pixels wide. */
    public static int getContentHeight(String comment, int width, Font font) {
        JEditorPane pane = new JEditorPane("text/html", "");
        pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        pane.setFont(font);
        pane.setText(comment);
        pane.setSize(width, Short.MAX_VALUE);
        return pane.getPreferredSize().height;
    }
}
