package com.jalrilor.tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrilor.bridge.ProcessXml;
import com.rapidminer.Process;
import org.junit.jupiter.api.Test;

class ProcessInspectorTest {

    @Test
    void describeOperatorGivesParametersPortsAndPeers() throws Exception {
        String d = ProcessInspector.describeOperator(new Process(ProcessXml.THREE), " select attributes ");

        assertTrue(d.startsWith("Operator: Select Attributes\nType: Select Attributes\nKey: select_attributes\n"), d);
        assertTrue(d.contains("  * attribute_filter_type = single\n"), d);
        assertTrue(d.contains("    invert_selection = false\n"), d);
        assertTrue(d.contains("  example set input (type: unknown) <- Retrieve.output\n"), d);
        assertTrue(d.contains("  example set output (type: unknown) -> Normalize.example set input\n"
                + "  original (type: unknown)\n"), d);
    }
}
