/*
 * Extracts the bundled skills in two forms. The first is flat markdown files plus an index that
 * lists each file with its description. The second is one directory per skill, each holding a
 * SKILL.md with frontmatter followed by the skill text. Both runs must report fifteen skills.
 * Clearing SkillGuard after each test keeps guarded files from one test out of the next.
 */
package com.jalrilor.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SkillsExtractorTest {

    @AfterEach
    void forgetGuardedFiles() {
        SkillGuard.clear();
    }

    @Test
    void extractWritesEverySkillAndAnIndexListingThem(@TempDir Path dir) throws Exception {
        int n = SkillsExtractor.extract(dir);

        assertEquals(15, SkillsExtractor.SKILLS.size());
        assertEquals(15, n);
        String index = Files.readString(dir.resolve(SkillsExtractor.INDEX_FILE));
        for (String name : SkillsExtractor.SKILL_FILES) {
            assertTrue(Files.readString(dir.resolve(name)).startsWith("# "), name);
            // Each index line reads "- `file` — description", with an em dash between the file
            // name and the description.
            assertTrue(index.contains("- `" + name + "` \u2014 " + SkillsExtractor.SKILLS.get(name)), name);
        }
    }

    @Test
    void claudeSkillsAreDirectoriesWithFrontmatter(@TempDir Path dir) throws Exception {
        assertEquals(15, SkillsExtractor.extractClaudeSkills(dir));

        String skill = Files.readString(dir.resolve("recipes").resolve("SKILL.md"));
        assertTrue(skill.startsWith("---\nname: recipes\ndescription: \""), skill);
        // The frontmatter is put before the text, so the file must end with the plain recipes.md
        // content.
        assertTrue(skill.endsWith(SkillsExtractor.content("recipes.md")));
    }
}
