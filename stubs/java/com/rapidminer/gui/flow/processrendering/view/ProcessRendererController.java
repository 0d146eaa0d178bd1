// Stand-in for the host program RapidMiner Studio (com.rapidminer.gui.flow.processrendering.view.ProcessRendererController).
package com.rapidminer.gui.flow.processrendering.view;

import com.rapidminer.gui.flow.processrendering.draw.ProcessDrawUtils;
import com.rapidminer.gui.flow.processrendering.model.ProcessRendererModel;
import com.rapidminer.operator.ExecutionUnit;
import com.rapidminer.operator.Operator;

import java.util.List;

/** Canvas actions over a view and its model. */
public class ProcessRendererController {

    private final ProcessRendererModel model;

    public ProcessRendererController(ProcessRendererView view, ProcessRendererModel model) {
        this.model = model;
    }

    /** Places the operators of each subprocess in rows, in subprocess order. */
    public void autoArrange(List<ExecutionUnit> units) {
        for (ExecutionUnit unit : units) {
            int i = 0;
            for (Operator op : unit.getOperators()) {
                model.setOperatorRect(op, ProcessDrawUtils.slot(i++));
            }
        }
    }
}
