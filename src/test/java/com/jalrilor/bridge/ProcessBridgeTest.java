/*
 * Drives process replacement through the GUI's main frame, which is created once on the Swing
 * thread. The tests check the resulting operator keys, a port connection and a parameter, how
 * unknown keys are corrected or refused, and how deprecated keys are swapped. All tests share one
 * main frame, so each reads the current process right after its own replacement.
 */
package com.jalrilor.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rapidminer.Process;
import com.rapidminer.gui.MainFrame;
import com.rapidminer.gui.RapidMinerGUI;
import com.rapidminer.operator.Operator;
import java.util.ArrayList;
import java.util.List;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProcessBridgeTest {

    @BeforeAll
    static void frame() throws Exception {
        // The frame is created only when none exists, since the tests read the process from
        // RapidMinerGUI.getMainFrame().
        if (RapidMinerGUI.getMainFrame() == null) {
            // invokeAndWait blocks until the constructor has run on the event dispatch thread.
            SwingUtilities.invokeAndWait(MainFrame::new);
        }
    }

    /**
     * Keys come in getAllOperators order, with the root process first.
     */
    static List<String> keys(Process p) {
        List<String> out = new ArrayList<>();
        for (Operator op : p.getAllOperators()) {
            out.add(op.getOperatorDescription().getKey());
        }
        return out;
    }

    @Test
    void replaceProcessSetsThreeConnectedOperators() {
        String res = ProcessBridge.replaceProcessGuarded(ProcessXml.THREE);

        assertTrue(res.startsWith("Process replaced successfully") && res.contains("Applied cleanly"), res);
        Process p = RapidMinerGUI.getMainFrame().getProcess();
        assertEquals(List.of("process", "retrieve", "select_attributes", "normalize"), keys(p));
        // Follows Select Attributes' example set output to its destination port's owner, which
        // must be the very same Normalize operator.
        assertSame(p.getOperator("Normalize"), p.getOperator("Select Attributes").getOutputPorts()
                .getPortByName("example set output").getDestination().getPorts().getOwner().getOperator());
        assertEquals("//Samples/data/Iris", p.getOperator("Retrieve").getParameters().getParameter("repository_entry"));
    }

    @Test
    void unknownKeyIsCorrectedToTheClosestOrRefused() {
        String fixed = ProcessBridge.replaceProcessGuarded(ProcessXml.withKey("select_atributes"));
        assertTrue(fixed.contains("closest installed match: select_atributes→select_attributes"), fixed);
        // Index 2 is the middle operator, after process and retrieve.
        assertEquals("select_attributes", keys(RapidMinerGUI.getMainFrame().getProcess()).get(2));

        // The process held before a refused replacement must still be the frame's process
        // afterwards.
        Process before = RapidMinerGUI.getMainFrame().getProcess();
        String refused = ProcessBridge.replaceProcessGuarded(ProcessXml.withKey("brew_coffee"));
        assertTrue(refused.startsWith("Error: these operator class keys are NOT installed in this AI Studio: brew_coffee."),
                refused);
        assertSame(before, RapidMinerGUI.getMainFrame().getProcess());
    }

    @Test
    void deprecatedKeyIsSwappedForItsReplacement() {
        // Inserts an x_validation operator after Normalize, which makes it the fifth key, at index
        // 4.
        String xml = ProcessXml.THREE.replace("<operator activated=\"true\" class=\"normalize\" name=\"Normalize\"/>",
                "<operator activated=\"true\" class=\"normalize\" name=\"Normalize\"/>"
                        + "<operator activated=\"true\" class=\"x_validation\" name=\"Validation\"/>");

        String res = ProcessBridge.replaceProcessGuarded(xml);

        assertTrue(res.contains("Auto-replaced deprecated operator(s): x_validation→concurrency:cross_validation"), res);
        assertEquals("concurrency:cross_validation", keys(RapidMinerGUI.getMainFrame().getProcess()).get(4));
    }
}
