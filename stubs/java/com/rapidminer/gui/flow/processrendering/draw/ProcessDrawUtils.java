// Stand-in for the host program RapidMiner Studio (com.rapidminer.gui.flow.processrendering.draw.ProcessDrawUtils).
package com.rapidminer.gui.flow.processrendering.draw;

import com.rapidminer.Process;
import com.rapidminer.gui.flow.processrendering.model.ProcessRendererModel;
import com.rapidminer.operator.Operator;

import java.awt.geom.Rectangle2D;

/** Placement of operator boxes. */
public final class ProcessDrawUtils {

    private static final int PER_ROW = 6;
    private static final double WIDTH = 90;
    private static final double HEIGHT = 68;

    private ProcessDrawUtils() {
    }

    /** The box of the {@code index}-th operator when a subprocess' operators stand in rows. */
    public static Rectangle2D slot(int index) {
        return new Rectangle2D.Double(45 + (index % PER_ROW) * 135, 35 + (index / PER_ROW) * 120, WIDTH, HEIGHT);
    }

    /** Gives every operator without a box the row slot of its place in its subprocess. */
    public static void ensureOperatorsHaveLocation(Process process, ProcessRendererModel model) {
        for (Operator op : process.getAllOperators()) {
            if (op.getExecutionUnit() != null && model.getOperatorRect(op) == null) {
                model.setOperatorRect(op, slot(op.getExecutionUnit().getIndexOfOperator(op)));
            }
        }
    }
}
