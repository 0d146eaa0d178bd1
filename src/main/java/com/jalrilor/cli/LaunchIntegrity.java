package com.jalrilor.cli;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * Detects instructions, skills, subagents, hooks and model backends that appeared or changed
 * in the repository since the last session - supply-chain risks rather than tool misbehaviour.
 *
 * <p>An agent CLI loads instruction files, {@link SkillsExtractor skills}, subagents and
 * Claude hooks as trusted context, and everything outside jalriLor's own sections survives
 * across sessions. A malicious repository, or anyone able to write to a shared or synced
 * branch, can therefore leave instructions that outlive the run. These checks surface that.
 */
public final class LaunchIntegrity {

    /** Where the last-seen fingerprints are kept, relative to the working directory. */
    static final String BASELINE = ".jalrilor/integrity.properties";

    /** User skill directories the CLIs auto-load, relative to the working directory. */
    static final List<String> AUTO_LOADED_SKILL_DIRS = List.of(".claude/skills", ".agents/skills");

    /** User subagent directories the CLIs auto-load, relative to the working directory. */
    static final List<String> AUTO_LOADED_AGENT_DIRS = List.of(".claude/agents", ".gemini/agents");

    /** Settings files whose {@code hooks} section Claude Code executes. */
    static final List<String> HOOK_SETTINGS_FILES = List.of(".claude/settings.json", ".claude/settings.local.json");

    /**
     * INFO marks something seen for the first time. WARNING marks something that appeared or
     * changed against a recorded baseline.
     */
    public enum Severity { INFO, WARNING }

    /** One finding, phrased for a person rather than for a log. */
    public static final class Finding {
        public final Severity severity;
        public final String title;
        public final String detail;

        Finding(Severity severity, String title, String detail) {
            this.severity = severity;
            this.title = title;
            this.detail = detail;
        }

        @Override public String toString() { return severity + ": " + title; }
    }

    private LaunchIntegrity() { }

    // -- pure helpers -----------------------------------------------------------------

    /**
     * The text of an instruction file that was NOT written by jalriLor: everything outside
     * the managed block. This is the part a repository (or a person) can change that an
     * agent will then follow.
     */
    static String userPortion(String fileText) {
        if (fileText == null) return "";
        // Line endings are normalised first, so a file re-saved with CRLF fingerprints the same as
        // its LF form.
        String t = fileText.replace("\r\n", "\n");
        // Only the first start marker and the first end marker count. If the end marker is missing
        // or comes before the start, nothing is removed and the whole file counts as user text.
        int s = t.indexOf("<!-- jalrilor:managed:start -->");
        int e = t.indexOf("<!-- jalrilor:managed:end -->");
        if (s >= 0 && e > s) {
            t = t.substring(0, s) + t.substring(e + "<!-- jalrilor:managed:end -->".length());
        }
        // Because of the strip, blank lines or whitespace added at either end never change the
        // fingerprint.
        return t.strip();
    }

    /**
     * A stable fingerprint of {@code userPortion}. We record hashes, not content, so
     * the baseline does not become a second place the file's text has to be trusted.
     */
    static String fingerprint(String userPortion) {
        // An empty result means "nothing outside our section". Every caller treats it as no
        // finding, so blank text is never hashed.
        if (userPortion == null || userPortion.isBlank()) return "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The 32 digest bytes give 64 lowercase hex characters.
            return HexFormat.of().formatHex(md.digest(userPortion.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // If SHA-256 cannot be obtained the launch still goes ahead, with the string's hash
            // code as the fingerprint.
            return Integer.toHexString(userPortion.hashCode());
        }
    }

    /**
     * Names that are not ours, sorted. The files jalriLor writes are identified by
     * their names, so anything else is either yours or something that was put there.
     */
    static List<String> unknownSkills(java.util.Collection<String> present, java.util.Collection<String> ours) {
        // The TreeSet removes duplicates and sorts, so the stored list and the report come out in
        // the same order whatever order the directory listing used. Null or blank names are
        // dropped.
        Set<String> out = new java.util.TreeSet<>();
        for (String name : present) {
            if (name != null && !name.isBlank() && !ours.contains(name)) out.add(name);
        }
        return new ArrayList<>(out);
    }

    /** Slugs of the skills, commands and persona this build writes, in any CLI layout. */
    public static Set<String> ourSkillNames() {
        // Insertion-ordered, and a name that comes from more than one source is kept once. Callers
        // match against it exactly, case included.
        Set<String> ours = new LinkedHashSet<>();
        for (String file : SkillsExtractor.SKILL_FILES) ours.add(SkillsExtractor.slug(file));
        ours.addAll(CommandSkills.COMMAND_NAMES);
        ours.addAll(Personas.NAMES);
        return ours;
    }

    /**
     * The hook groups in a Claude settings file that jalriLor did not install, rendered
     * for display. Empty when there are none; the whole text when it cannot be parsed.
     */
    static String foreignHooks(String settingsJson) {
        if (settingsJson == null || settingsJson.isBlank()) return "";
        try {
            // Comments and trailing commas are accepted so a hand-edited settings file still
            // parses. Sorting map entries on output also orders nested objects, so the rendered
            // text does not depend on their key order either.
            ObjectMapper m = new ObjectMapper()
                    .enable(JsonParser.Feature.ALLOW_COMMENTS)
                    .enable(JsonParser.Feature.ALLOW_TRAILING_COMMA)
                    .configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
            JsonNode hooks = m.readTree(settingsJson).path("hooks");
            // A file with no hooks object, or with hooks of another type, has nothing foreign to
            // report.
            if (!hooks.isObject()) return "";
            // Sorted keys, so the fingerprint does not move when a file is re-saved with the
            // same hooks in a different key order.
            TreeMap<String, Object> kept = new TreeMap<>();
            hooks.fields().forEachRemaining(ev -> {
                List<Object> groups = new ArrayList<>();
                for (JsonNode g : ev.getValue()) {
                    // jalriLor's own hooks are left out of a group; the group is kept when any
                    // other hook remains in it, or when it held none of ours.
                    boolean ours = false;
                    ArrayNode others = m.createArrayNode();
                    for (JsonNode h : g.path("hooks")) {
                        if (McpConfigWriter.isOurHook(h)) ours = true; else others.add(h);
                    }
                    if (!ours) groups.add(m.convertValue(g, Object.class));
                    else if (!others.isEmpty()) groups.add(m.convertValue(
                            ((ObjectNode) g.deepCopy()).set("hooks", others), Object.class));
                }
                // Events whose groups are all ours are omitted, so a file holding only our hooks
                // yields an empty string.
                if (!groups.isEmpty()) kept.put(ev.getKey(), groups);
            });
            return kept.isEmpty() ? "" : m.writerWithDefaultPrettyPrinter().writeValueAsString(kept);
        } catch (Exception e) {
            // Unparsable text is returned whole, so any edit to a settings file that cannot be
            // parsed changes the fingerprint and is reported.
            return settingsJson.strip();
        }
    }

    /** The start of a block of text, for showing a person what is in it without dumping it. */
    static String excerpt(String text, int maxLines) {
        // split drops trailing empty strings, so trailing blank lines are not counted in the "more
        // lines" total.
        String[] lines = text.split("\n");
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        for (String line : lines) {
            // Example: 20 lines with maxLines 12 shows 12 of them and then "... (8 more lines)".
            // With maxLines 0 only that note appears.
            if (shown == maxLines) { sb.append("  ... (").append(lines.length - shown).append(" more lines)\n"); break; }
            // Long lines are cut to 107 characters plus "...", 110 in all. Every shown line is
            // indented two spaces.
            sb.append("  ").append(line.length() > 110 ? line.substring(0, 107) + "..." : line).append('\n');
            shown++;
        }
        return sb.toString().stripTrailing();
    }

    // -- the check --------------------------------------------------------------------

    /**
     * Compare {@code workDir} against the last session and return what is worth telling a
     * person. On the first run what is present is reported as information rather than as a
     * warning: it may all be the user's.
     */
    public static List<Finding> check(Path workDir, String instructionsFile) {
        return check(workDir, instructionsFile, null, null, null);
    }

    /**
     * As {@link #check(Path, String)}, plus the model this session will talk to and where it
     * goes. Any backend other than the default is recorded, so that repointing it is reported
     * like an instructions change.
     */
    public static List<Finding> check(Path workDir, String instructionsFile, String backend, String endpoint, String model) {
        List<Finding> findings = new ArrayList<>();
        Properties baseline = load(workDir);
        // An empty or unreadable baseline makes this a first run, in which what is already present
        // is reported as INFO.
        boolean firstRun = baseline.isEmpty();

        if (instructionsFile != null && !instructionsFile.isBlank()) {
            checkInstructions(workDir, instructionsFile, baseline, firstRun, findings);
        }
        checkSkills(workDir, baseline, firstRun, findings);
        checkAgents(workDir, baseline, firstRun, findings);
        checkHooks(workDir, baseline, firstRun, findings);
        // A configured backend receives the prompt and everything the agent reads, so it is
        // worth saying out loud when it changes.
        checkModel(backend, endpoint, model, baseline, firstRun, findings);
        // Each check writes the current state into baseline as it goes. Saving once here means
        // each finding is shown once and not repeated at the next launch, whether or not anyone
        // acted on it.
        save(workDir, baseline);
        return findings;
    }

    /**
     * Reports a configured model backend the first time it is seen and whenever it changes.
     * The default backend is not reported.
     */
    private static void checkModel(String backend, String endpoint, String model,
                                   Properties baseline, boolean firstRun, List<Finding> findings) {
        // The default backend is neither reported nor recorded. The stored entry keeps whatever
        // was last seen, so switching back later to that same configured backend is not reported
        // again.
        if (backend == null || backend.isBlank() || "default".equalsIgnoreCase(backend)) return;
        // The whole string is compared, so a new endpoint or a new model name counts as a change
        // just as a new backend does.
        String where = backend + " " + (endpoint == null ? "" : endpoint.trim())
                + " model=" + (model == null || model.isBlank() ? "(the CLI's default)" : model.trim());
        String before = baseline.getProperty("model");
        baseline.setProperty("model", where);
        if (where.equals(before)) return;

        // Severity depends on whether any backend was recorded before, not on firstRun. The first
        // configured backend seen on a later launch is still INFO.
        boolean changed = before != null;
        findings.add(new Finding(
                changed ? Severity.WARNING : Severity.INFO,
                changed ? "The model backend changed since the last session" : "Using a model backend you configured",
                "Prompts, and any repository data the agent reads, go to:\n\n  " + where
                        + "\n\njalriLor cannot check what this model is or how it was trained - a "
                        + "model from an untrusted source can be biased or deliberately manipulated. "
                        + "Use one you or your organisation vouch for."));
    }

    private static void checkInstructions(Path workDir, String name, Properties baseline,
                                          boolean firstRun, List<Finding> findings) {
        Path file = workDir.resolve(name);
        String text;
        try {
            // A missing file reads as empty: an empty fingerprint is stored and nothing is
            // reported. Removing the user text therefore clears the stored fingerprint, and
            // putting it back is reported as a change.
            text = Files.isRegularFile(file) ? Files.readString(file, StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            // Returning before the baseline is updated keeps the previous fingerprint. A change
            // made while the file was unreadable is still caught once it can be read again.
            return; // unreadable is not news
        }
        String user = userPortion(text);
        String now = fingerprint(user);
        // The key is the name as given, so each instructions file keeps its own fingerprint.
        String key = "instructions." + name;
        String before = baseline.getProperty(key);
        baseline.setProperty(key, now);

        if (now.isEmpty() || now.equals(before)) return;

        // On the first run, text already present is reported as information; any later
        // change is a warning.
        if (before == null && firstRun) {
            findings.add(new Finding(Severity.INFO,
                    name + " contains instructions outside jalriLor's section",
                    "The agent follows these as trusted instructions. jalriLor keeps them because "
                            + "they are yours, but it did not write them - check that you recognise "
                            + "them:\n\n" + excerpt(user, 12)));
            return;
        }

        // Also reached when a file with no recorded fingerprint first shows up after the first
        // run.
        findings.add(new Finding(Severity.WARNING,
                name + " changed outside jalriLor's section since the last session",
                "Text outside jalriLor's managed block is loaded as trusted instructions and "
                        + "survives every restart, so it is where a manipulated agent - or anyone who "
                        + "can write to this repository - would leave something permanent. If you did "
                        + "not write this, remove it before continuing:\n\n" + excerpt(user, 12)));
    }

    private static void checkSkills(Path workDir, Properties baseline, boolean firstRun, List<Finding> findings) {
        Set<String> ours = ourSkillNames();
        for (String rel : AUTO_LOADED_SKILL_DIRS) {
            Path dir = workDir.resolve(rel);
            // A missing directory leaves its stored list untouched.
            if (!Files.isDirectory(dir)) continue;

            List<String> present = new ArrayList<>();
            try (Stream<Path> entries = Files.list(dir)) {
                // Only subdirectories count as skills; loose files are ignored.
                entries.filter(Files::isDirectory).forEach(p -> present.add(p.getFileName().toString()));
            } catch (IOException e) {
                continue;
            }
            List<String> unknown = unknownSkills(present, ours);

            String key = "skills." + rel;
            Set<String> seen = new java.util.TreeSet<>(split(baseline.getProperty(key)));
            // The stored list is replaced by what is present now, so a removed skill drops out and
            // is reported again if it comes back. Only additions are reported; removals and edits
            // inside a known skill are not.
            baseline.setProperty(key, String.join(",", unknown));

            List<String> added = new ArrayList<>();
            for (String name : unknown) if (!seen.contains(name)) added.add(name);
            if (added.isEmpty()) continue;

            String list = "  " + String.join("\n  ", added);
            // Severity follows firstRun for the baseline as a whole. A skill directory first
            // created after the first run therefore reports as WARNING.
            findings.add(new Finding(firstRun ? Severity.INFO : Severity.WARNING,
                    added.size() + " skill" + (added.size() == 1 ? "" : "s") + " in " + rel
                            + (firstRun ? " that jalriLor did not write" : " appeared since the last session"),
                    "The CLI loads these automatically and follows them as trusted instructions. You are "
                            + "free to keep your own skills - jalriLor never touches them - but check "
                            + "that you recognise each one, particularly in a shared or synced "
                            + "repository:\n\n" + list));
        }
    }

    private static void checkAgents(Path workDir, Properties baseline, boolean firstRun, List<Finding> findings) {
        // Compared by full file name, extension included, since that is what present holds.
        Set<String> ours = AgentDefinitions.ourFileNames();
        for (String rel : AUTO_LOADED_AGENT_DIRS) {
            Path dir = workDir.resolve(rel);
            if (!Files.isDirectory(dir)) continue;

            List<String> present = new ArrayList<>();
            try (Stream<Path> entries = Files.list(dir)) {
                // Only regular files whose names end in ".md" (case-sensitive) are treated as
                // subagents.
                entries.filter(Files::isRegularFile)
                        .map(p -> p.getFileName().toString())
                        .filter(n -> n.endsWith(".md"))
                        .forEach(present::add);
            } catch (IOException e) {
                continue;
            }
            List<String> unknown = unknownSkills(present, ours);

            String key = "agents." + rel;
            Set<String> seen = new java.util.TreeSet<>(split(baseline.getProperty(key)));
            // As with skills, only names missing from the stored list are reported, and the stored
            // list then becomes the current one.
            baseline.setProperty(key, String.join(",", unknown));

            List<String> added = new ArrayList<>();
            for (String name : unknown) if (!seen.contains(name)) added.add(name);
            if (added.isEmpty()) continue;

            // Agent files steer whole sub-sessions: the tools the CLI may use and the
            // standing instructions behind every hand-off.
            findings.add(new Finding(firstRun ? Severity.INFO : Severity.WARNING,
                    added.size() + " subagent" + (added.size() == 1 ? "" : "s") + " in " + rel
                            + (firstRun ? " that jalriLor did not write" : " appeared since the last session"),
                    "The CLI can hand work to these agents, with the tools and instructions each file "
                            + "gives them. Check that you recognise each one:\n\n  "
                            + String.join("\n  ", added)));
        }
    }

    private static void checkHooks(Path workDir, Properties baseline, boolean firstRun, List<Finding> findings) {
        for (String rel : HOOK_SETTINGS_FILES) {
            Path file = workDir.resolve(rel);
            String foreign;
            try {
                // A missing settings file fingerprints as empty and reports nothing.
                foreign = Files.isRegularFile(file) ? foreignHooks(Files.readString(file, StandardCharsets.UTF_8)) : "";
            } catch (IOException e) {
                continue;
            }
            String now = fingerprint(foreign);
            String key = "hooks." + rel;
            String before = baseline.getProperty(key);
            baseline.setProperty(key, now);
            if (now.isEmpty() || now.equals(before)) continue;

            // As with instructions, INFO only when there was no baseline at all and this file had
            // no entry.
            boolean first = before == null && firstRun;
            findings.add(new Finding(first ? Severity.INFO : Severity.WARNING,
                    first ? rel + " contains hooks jalriLor did not write"
                          : "Hooks in " + rel + " changed since the last session",
                    "Claude Code runs these on every matching event, without asking - a command hook "
                            + "runs with your permissions. If you did not add them, remove them before "
                            + "continuing:\n\n" + excerpt(foreign, 14)));
        }
    }

    private static List<String> split(String csv) {
        List<String> out = new ArrayList<>();
        if (csv == null || csv.isBlank()) return out;
        // Entries are trimmed and blanks dropped, so "a, ,b" gives [a, b].
        for (String s : csv.split(",")) if (!s.isBlank()) out.add(s.trim());
        return out;
    }

    private static Properties load(Path workDir) {
        Properties props = new Properties();
        Path file = workDir.resolve(BASELINE);
        if (!Files.isRegularFile(file)) return props;
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            props.load(reader);
        } catch (IOException | IllegalArgumentException e) {
            // A baseline we cannot read is treated as first run rather than as an alarm.
        }
        return props;
    }

    private static void save(Path workDir, Properties props) {
        Path file = workDir.resolve(BASELINE);
        try {
            // Creates the .jalrilor directory on the first save.
            Files.createDirectories(file.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                props.store(writer, "jalriLor launch integrity baseline - fingerprints, not content");
            }
        } catch (IOException e) {
            // A baseline that cannot be written is never worth failing a launch over.
        }
    }
}
