package com.jalrilor.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrilor.bridge.ProcessBridge;
import com.jalrilor.bridge.ProcessXml;
import com.rapidminer.gui.MainFrame;
import com.rapidminer.gui.RapidMinerGUI;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

class NoteToolsTest {

    @Test
    void processNotesPackSideBySideAndReplaceClearsThem() throws Exception {
        if (RapidMinerGUI.getMainFrame() == null) {
            SwingUtilities.invokeAndWait(MainFrame::new);
        }
        ProcessBridge.replaceProcessGuarded(ProcessXml.THREE);

        String first = NoteTools.addProcessNote("## Plan\n- load\n- scale", false, null, null, null);
        String second = NoteTools.addProcessNote("Check the **scale**.", false, "green", "center", null);
        String replaced = NoteTools.addProcessNote("Only note", true, null, null, null);

        assertTrue(first.startsWith("Sticky note added to the process canvas (yellow, 180x") && first.endsWith(" at 20,20)."), first);
        assertTrue(second.startsWith("Sticky note added to the process canvas (green, 180x") && !second.contains(" at 20,20"), second);
        assertTrue(replaced.endsWith(" at 20,20); previous process notes replaced."), replaced);
        MainFrame mf = RapidMinerGUI.getMainFrame();
        assertEquals(1, mf.getProcessPanel().getProcessRenderer().getModel()
                .getProcessAnnotations(mf.getProcess().getRootOperator().getSubprocess(0)).getAnnotationsDrawOrder().size());
        assertTrue(NoteTools.addOperatorNote(" normalize ", "z-scores", null, null)
                .startsWith("Sticky note attached to operator 'Normalize' (blue, height "));
    }
}
