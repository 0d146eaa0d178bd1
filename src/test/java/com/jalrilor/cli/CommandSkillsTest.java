/*
 * Checks the command skill list and how it is written to disk. all() must give ten commands in a
 * fixed order, and the last five are persona commands whose descriptions and bodies come from
 * Personas. write() must send only read-process to the reader agent. SkillGuard.clear() runs after
 * each test so that files guarded in one test do not carry over into the next.
 */
package com.jalrilor.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandSkillsTest {

    @AfterEach
    void forgetGuardedFiles() {
        SkillGuard.clear();
    }

    @Test
    void allHoldsTheFivePersonaCommandsAfterTheWorkflowOnes() {
        List<CommandSkills.Command> all = CommandSkills.all();

        assertEquals(List.of("read-process", "run-process", "create-mcp-process", "create-pipeline",
                        "arrange-process", "explain", "teach", "debug", "build", "advise"),
                all.stream().map(c -> c.name).toList());
        // Indices 5 up to 10 pick the five persona commands, because the workflow commands come
        // first in the list.
        for (CommandSkills.Command c : all.subList(5, 10)) {
            assertEquals(Personas.description(c.name), c.description);
            // Each body is its own section only: it stops before the next mode's heading.
            assertTrue(c.body.startsWith("You are the "), c.name);
            assertFalse(c.body.contains("## /"), c.name);
        }
    }

    @Test
    void writeForksOnlyReadProcessToTheReaderAgent(@TempDir Path dir) throws Exception {
        CommandSkills.write(dir, true);

        String read = Files.readString(dir.resolve("read-process").resolve("SKILL.md"));
        String debug = Files.readString(dir.resolve("debug").resolve("SKILL.md"));
        // The fork and agent lines must appear in exactly this order, right before the closing
        // dashes of the frontmatter.
        assertTrue(read.contains("context: fork\nagent: jalrilor-reader\n---\n"), read);
        assertFalse(debug.contains("agent:"), debug);
        // The persona section follows the frontmatter unchanged, so the written file must end with
        // that exact text.
        assertTrue(debug.endsWith(Personas.section("debug")));
    }
}
