package com.jalrilor.cli;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * The five working modes, written once in {@code /skills/personas.md} and read from there.
 */
public final class Personas {

    /** The command names, in the order they are offered. */
    public static final List<String> NAMES =
            List.of("explain", "teach", "debug", "build", "advise");

    /** A one-line description of each mode. */
    private static final Map<String, String> DESCRIPTIONS = Map.of(
            "explain", "Explain the process open in AI Studio in plain English without changing anything.",
            "teach", "Teach the user step by step how to build it themselves in AI Studio; never build for them.",
            "debug", "Diagnose a failing process from the Studio log and the topology and answer with UI steps, no XML.",
            "build", "Build or modify the process on the AI Studio canvas with the live tools and verify by running it.",
            "advise", "Profile and analyse data from the repository or the last run and recommend next steps.");

    private Personas() {}

    /** The whole file, or {@code ""} when it is missing or unreadable. */
    static String resourceText() {
        try (InputStream is = Personas.class.getResourceAsStream("/skills/personas.md")) {
            // A missing resource reads as "", so section() returns null instead of throwing.
            return is == null ? "" : new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** The one-line description, or {@code null} for a name we do not know. */
    public static String description(String name) {
        return DESCRIPTIONS.get(name);
    }

    /**
     * The prose of one mode, everything after its heading line up to the next mode heading.
     *
     * @return the section, or {@code null} when the name has no heading in the file.
     */
    public static String section(String name) {
        if (name == null) return null;
        // CRLF is folded to LF so the "\n## /" marker also matches a file saved with Windows line
        // endings.
        String text = resourceText().replace("\r\n", "\n");
        // The leading newline means the heading must start a line.
        String marker = "\n## /" + name;
        int start = text.indexOf(marker);
        if (start < 0) return null;

        // Searching from start + 1 skips the marker's own newline and finds the end of the heading
        // line. A heading with no newline after it has no body, so the result is null.
        int bodyStart = text.indexOf('\n', start + 1);
        if (bodyStart < 0) return null;

        // The body stops only at the next "## /" heading; plain "##" subheadings stay inside it.
        int end = text.indexOf("\n## /", bodyStart);
        String body = end < 0 ? text.substring(bodyStart + 1) : text.substring(bodyStart + 1, end);
        // Surrounding blank lines are dropped, and the result always ends in exactly one newline.
        return body.trim() + "\n";
    }
}
