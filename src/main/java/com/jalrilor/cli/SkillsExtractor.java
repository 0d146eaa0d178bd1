package com.jalrilor.cli;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Extracts the bundled reference files to disk so the agent reads them on demand
 * instead of having them injected into every prompt. A small index is loaded once,
 * and deep reference is fetched only when the task needs it.
 */
public final class SkillsExtractor {

    private SkillsExtractor() {}

    /**
     * Bundled reference files with a one-line description of what each covers.
     * The descriptions are what an agent reads to decide which skill to load, so
     * they say when to use it, not just what it contains.
     */
    public static final Map<String, String> SKILLS;
    static {
        // Insertion order fixes the order of the INDEX.md lines, of SKILL_FILES and of the skills
        // written.
        Map<String, String> m = new LinkedHashMap<>();
        m.put("operator-index.md", "Task-to-operator map for AI Studio: modern operator keys, "
                + "the parameters you always set and the gotcha for each. Read before building "
                + "or when unsure which operator does a job.");
        m.put("recipes.md", "Configurations that go wrong most often in RapidMiner processes: "
                + "roles, label types, dates, cross validation nesting, grid search, splits, "
                + "fan-out, macros, joins, CSV parsing.");
        m.put("process-patterns.md", "Complete .rmp XML templates: classification, regression, "
                + "clustering, text, grid search, ensembles, deployment and scoring pipelines, "
                + "plus the XML validity rules.");
        m.put("classification.md", "Classification operators (decision tree, random forest, "
                + "GBT, naive Bayes, k-NN, SVM, logistic regression) with parameters, ports and "
                + "XML examples.");
        m.put("regression.md", "Regression operators (linear, polynomial, SVR, GBT, random "
                + "forest) with parameters, ports and XML examples.");
        m.put("clustering.md", "Clustering operators (k-means, DBSCAN, agglomerative, X-means) "
                + "with parameters, evaluation and XML examples.");
        m.put("cross-validation.md", "Cross validation, split validation and optimize "
                + "parameters: subprocess ports, wiring and XML examples.");
        m.put("data-preparation.md", "Data preparation operators: read CSV/Excel, filter, "
                + "replace missing, normalize, join, set role, type conversions, with a common pipeline.");
        m.put("text-processing.md", "Text mining: process documents, tokenize, stem, "
                + "stopwords, TF-IDF, text classification wiring.");
        m.put("time-series.md", "Time series: windowing, ARIMA, exponential smoothing, "
                + "forecast validation and feature extraction.");
        m.put("genai-extensions.md", "GenAI operators in AI Studio: MCP Client (list/call "
                + "tools, agentic prompt) and Generative Models (send prompt, embeddings), "
                + "dictionary connections and named ports.");
        m.put("studio-knowledge.md", "AI Studio UI panels and views, AI Hub deployment steps, "
                + "decision tree tips, and the operator-first policy for Python/R requests.");
        m.put("aihub-deploy.md", "Put work on Altair AI Hub: create projects, upload content, "
                + "run and schedule with the Admin Tools extension, publish Web APIs through "
                + "the REST API. Ask the AI Hub version first.");
        m.put("visualization.md", "Charts: the Animated Plots operators, the chart "
                + "configuration JSON, and how to render a PNG you can open and check "
                + "yourself. Read before saying you cannot visualise.");
        m.put("personas.md", "The five working modes (Explainer, Teacher, Debugger, Builder, "
                + "Data Advisor) for CLIs without slash commands: read when the user asks to "
                + "switch mode.");
        SKILLS = Collections.unmodifiableMap(m);
    }

    /** Convenience view of just the file names, for callers that don't need descriptions. */
    public static final List<String> SKILL_FILES = List.copyOf(SKILLS.keySet());

    /** Filename of the index the agent reads once at the start of a session. */
    public static final String INDEX_FILE = "INDEX.md";

    /**
     * The skill files as complete skills, each a directory with a {@code SKILL.md}.
     *
     * @return the number of skills written
     */
    public static int extractClaudeSkills(Path skillsDir) throws IOException {
        int written = 0;
        for (Map.Entry<String, String> e : SKILLS.entrySet()) {
            String body = resource(e.getKey());
            // A missing resource is skipped, so the count covers only the skills actually written.
            if (body == null) continue;
            // The directory is the file name without ".md", e.g. "recipes.md" goes to
            // "recipes/SKILL.md".
            writeSkill(skillsDir, slug(e.getKey()), e.getValue(), body);
            written++;
        }
        return written;
    }

    /**
     * Write one skill as a directory holding a {@code SKILL.md}. The frontmatter carries the
     * description, which the agent reads to decide whether to apply it.
     */
    public static void writeSkill(Path skillsDir, String slug, String description, String body)
            throws IOException {
        writeSkill(skillsDir, slug, description, body, "");
    }

    /** As {@link #writeSkill(Path, String, String, String)}, with any extra frontmatter fields. */
    static void writeSkill(Path skillsDir, String slug, String description, String body, String extra)
            throws IOException {
        Path dir = skillsDir.resolve(slug);
        java.nio.file.Files.createDirectories(dir);
        // The guard is given the exact text written, frontmatter included, so any edit to either
        // part is put back.
        String text = frontmatter(slug, description, extra) + body;
        Path skillFile = dir.resolve("SKILL.md");
        java.nio.file.Files.writeString(skillFile, text, StandardCharsets.UTF_8);
        // Guarded so a skill changed during the session is put back.
        SkillGuard.expect(skillFile, text);
    }

    /** The YAML frontmatter every discovered SKILL.md needs. */
    static String frontmatter(String name, String description) {
        return frontmatter(name, description, "");
    }

    static String frontmatter(String name, String description, String extra) {
        // Newlines become spaces and double quotes become single ones, so the description stays a
        // single-line double-quoted value. For example, 'say "hi"' followed by a newline and 'now'
        // becomes "say 'hi' now".
        String d = description == null ? "" : description.replace("\n", " ").replace("\"", "'").trim();
        // The extra fields are inserted verbatim before the closing "---", so they must end with
        // their own newline. The name is not quoted.
        return "---\nname: " + name + "\ndescription: \"" + d + "\"\n"
                + (extra == null ? "" : extra) + "---\n\n";
    }

    /** The directory name a skill is stored under: the file name with its extension dropped. */
    public static String slug(String fileName) {
        // Only a lowercase ".md" suffix is stripped; "notes.txt" is returned unchanged.
        return fileName.endsWith(".md") ? fileName.substring(0, fileName.length() - 3) : fileName;
    }

    /** Environment variable that, set to {@code "1"}, serves the skills over MCP. */
    public static final String ENV_SKILLS_OVER_MCP = "JALRILOR_SKILLS_OVER_MCP";

    /**
     * Whether the skill files are served over MCP rather than written to disk: only when the
     * CLI environment sets {@link #ENV_SKILLS_OVER_MCP} to {@code "1"} and the provider is Claude.
     */
    public static boolean skillsOverMcp(LaunchSettings s) {
        // A null settings object or environment, a value other than exactly "1" (e.g. "true"), or
        // any provider but "claude" all give false.
        return s != null && s.cliEnv != null
                && "1".equals(s.cliEnv.get(ENV_SKILLS_OVER_MCP))
                && "claude".equals(s.providerId);
    }

    /** The total length of all skill descriptions, in characters. */
    public static int descriptionsLength() {
        int n = 0;
        // The total counts UTF-16 chars, not bytes.
        for (String d : SKILLS.values()) n += d.length();
        return n;
    }

    /**
     * Copies every bundled file into the target directory and writes an INDEX.md
     * listing them.
     *
     * @return the number of skill files extracted
     */
    public static int extract(Path targetDir) throws IOException {
        java.nio.file.Files.createDirectories(targetDir);
        int extracted = 0;

        StringBuilder index = new StringBuilder();
        index.append("# Reference files\n\nRead a file only when the task needs it.\n\n");

        for (Map.Entry<String, String> e : SKILLS.entrySet()) {
            String text = resource(e.getKey());
            if (text == null) continue; // missing resource: skip, don't fail the launch

            Path file = targetDir.resolve(e.getKey());
            // An existing file is overwritten.
            java.nio.file.Files.writeString(file, text, StandardCharsets.UTF_8);
            SkillGuard.expect(file, text);
            index.append("- `").append(e.getKey()).append("` \u2014 ").append(e.getValue()).append('\n');
            extracted++;
        }

        // Written after the loop so it lists only the files extracted. With none extracted it
        // holds just the header.
        Path indexFile = targetDir.resolve(INDEX_FILE);
        java.nio.file.Files.writeString(indexFile, index.toString(), StandardCharsets.UTF_8);
        SkillGuard.expect(indexFile, index.toString());
        return extracted;
    }

    /** Loads a bundled resource as text, or null if it is not present or unreadable. */
    public static String content(String fileName) {
        try {
            return resource(fileName);
        } catch (IOException e) {
            return null;
        }
    }

    private static String resource(String name) throws IOException {
        // Resources are looked up under /skills/ on the classpath and decoded as UTF-8.
        try (InputStream is = SkillsExtractor.class.getResourceAsStream("/skills/" + name)) {
            return is == null ? null : new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
