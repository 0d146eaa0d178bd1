// Stand-in for the host program RapidMiner Studio (com.rapidminer.gui.flow.processrendering.model.ProcessRendererModel).
package com.rapidminer.gui.flow.processrendering.model;

import com.rapidminer.Process;
import com.rapidminer.gui.flow.processrendering.annotations.model.OperatorAnnotation;
import com.rapidminer.gui.flow.processrendering.annotations.model.ProcessAnnotation;
import com.rapidminer.gui.flow.processrendering.annotations.model.WorkflowAnnotations;
import com.rapidminer.operator.ExecutionUnit;
import com.rapidminer.operator.Operator;

import java.awt.geom.Rectangle2D;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * What the canvas shows of the open process: operator boxes, and the process and operator
 * notes. Opening another process starts it afresh.
 */
public class ProcessRendererModel {

    private final Map<Operator, Rectangle2D> operatorRects = new IdentityHashMap<>();
    private final Map<ExecutionUnit, WorkflowAnnotations> processAnnotations = new IdentityHashMap<>();
    private final Map<Operator, WorkflowAnnotations> operatorAnnotations = new IdentityHashMap<>();

    /** Starts afresh for a newly opened process. */
    public void setDisplayedProcess(Process process) {
        operatorRects.clear();
        processAnnotations.clear();
        operatorAnnotations.clear();
    }

    /** The box of an operator, or null when it has none yet. */
    public Rectangle2D getOperatorRect(Operator operator) {
        return operatorRects.get(operator);
    }

    public void setOperatorRect(Operator operator, Rectangle2D rect) {
        operatorRects.put(operator, rect);
    }

    /** The notes on a subprocess' canvas (an empty list when it has none). */
    public WorkflowAnnotations getProcessAnnotations(ExecutionUnit process) {
        return processAnnotations.computeIfAbsent(process, p -> new WorkflowAnnotations());
    }

    public void addProcessAnnotation(ProcessAnnotation annotation) {
        getProcessAnnotations(annotation.getProcess()).addToTop(annotation);
    }

    public void removeProcessAnnotation(ProcessAnnotation annotation) {
        getProcessAnnotations(annotation.getProcess()).removeAnnotation(annotation);
    }

    public void addOperatorAnnotation(OperatorAnnotation annotation) {
        operatorAnnotations.computeIfAbsent(annotation.getAttachedTo(), o -> new WorkflowAnnotations())
                .addToTop(annotation);
    }
}
