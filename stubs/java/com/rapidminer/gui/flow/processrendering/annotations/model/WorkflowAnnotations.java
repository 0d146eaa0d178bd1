// Stand-in for the host program RapidMiner Studio (com.rapidminer.gui.flow.processrendering.annotations.model.WorkflowAnnotations).
package com.rapidminer.gui.flow.processrendering.annotations.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The notes of one subprocess or operator, in drawing order (last drawn on top). */
public class WorkflowAnnotations {

    private final List<WorkflowAnnotation> annotations = new ArrayList<>();

    public List<WorkflowAnnotation> getAnnotationsDrawOrder() {
        return Collections.unmodifiableList(annotations);
    }

    public void addToTop(WorkflowAnnotation annotation) {
        annotations.add(annotation);
    }

    public void removeAnnotation(WorkflowAnnotation annotation) {
        annotations.remove(annotation);
    }
}
