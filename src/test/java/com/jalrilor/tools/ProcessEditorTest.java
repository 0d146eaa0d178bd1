package com.jalrilor.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrilor.bridge.ProcessBridge;
import com.jalrilor.bridge.ProcessXml;
import com.rapidminer.Process;
import com.rapidminer.gui.MainFrame;
import com.rapidminer.gui.RapidMinerGUI;
import com.rapidminer.operator.Operator;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ProcessEditorTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    private String before;

    @BeforeEach
    void openThree() throws Exception {
        if (RapidMinerGUI.getMainFrame() == null) {
            SwingUtilities.invokeAndWait(MainFrame::new);
        }
        ProcessBridge.replaceProcessGuarded(ProcessXml.THREE);
        before = ProcessBridge.getCurrentProcessXml();
    }

    @Test
    void editsChangeTheProcessAndRevertPutsItBack() throws Exception {
        String res = ProcessEditor.apply(JSON.readTree("""
                [{"op": "add_operator", "key": "filter_examples", "name": "Keep Valid", "after": "Normalize"},
                 {"op": "connect", "from_op": "Normalize", "from_port": "example set output",
                  "to_op": "Keep Valid", "to_port": "example set input"},
                 {"op": "connect", "from_op": "Keep Valid", "from_port": "example set output", "to_port": "result 1"},
                 {"op": "set_parameter", "operator": "Keep Valid", "key": "condition_class", "value": "no_missing_attributes"},
                 {"op": "rename_operator", "operator": "Normalize", "name": "Scale"}]"""));

        assertTrue(res.startsWith("Applied 5 change(s)"), res);
        Process p = RapidMinerGUI.getMainFrame().getProcess();
        Operator keep = p.getOperator("Keep Valid");
        assertEquals("no_missing_attributes", keep.getParameters().getParameter("condition_class"));
        assertNull(p.getOperator("Normalize"));
        assertSame(keep, p.getOperator("Scale").getOutputPorts().getPortByName("example set output")
                .getDestination().getPorts().getOwner().getOperator());
        assertEquals(3, keep.getExecutionUnit().getIndexOfOperator(keep));

        String reverted = ProcessBridge.revertLastEdit();

        assertTrue(reverted.startsWith("Reverted to the process state from before the last edit"), reverted);
        assertEquals(before, ProcessBridge.getCurrentProcessXml());
    }

    @Test
    void failingOperationRestoresTheProcessAndNamesTheClosestKey() throws Exception {
        String res = ProcessEditor.apply(JSON.readTree("""
                [{"op": "rename_operator", "operator": "Normalize", "name": "Scale"},
                 {"op": "add_operator", "key": "filter_exampels"}]"""));

        assertTrue(res.startsWith("Error: #2 add_operator filter_exampels: operator key 'filter_exampels' is not installed"
                + " (did you mean 'filter_examples'?). No changes were applied (process restored)."), res);
        assertEquals(before, ProcessBridge.getCurrentProcessXml());
    }
}
