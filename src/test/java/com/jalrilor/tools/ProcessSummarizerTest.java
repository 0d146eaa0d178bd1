package com.jalrilor.tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrilor.bridge.ProcessXml;
import com.rapidminer.Process;
import org.junit.jupiter.api.Test;

class ProcessSummarizerTest {

    @Test
    void markdownListsOperatorsParametersAndConnections() throws Exception {
        String md = ProcessSummarizer.toMarkdown(new Process(ProcessXml.THREE));

        assertTrue(md.contains("- **Retrieve** (key: `retrieve`, type: Retrieve) · repository_entry=//Samples/data/Iris\n"), md);
        assertTrue(md.contains("- **Select Attributes** (key: `select_attributes`, type: Select Attributes)"
                + " · attribute_filter_type=single, attribute=a1\n"), md);
        assertTrue(md.contains("- Retrieve.output → Select Attributes.example set input\n"), md);
        assertTrue(md.contains("- Normalize.example set output → (subprocess port).result 1\n"), md);
    }
}
