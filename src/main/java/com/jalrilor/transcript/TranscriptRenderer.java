/*
 * Turns transcript entries into plain text. User and assistant entries get a bracketed time header
 * over a clipped body, and tool calls get one ">>" line. Tool results appear either as the clipped
 * full text under "<<" or as a one-line summary with line and character counts. last() picks the
 * tail to show, and clip() caps long text while reporting its original length.
 */
package com.jalrilor.transcript;

import java.util.List;
import java.util.Locale;

/** Formats transcript entries as plain text. */
public final class TranscriptRenderer {

    private TranscriptRenderer() {}

    /** The last n entries of the list (all of them when n is not positive or exceeds the size). */
    public static List<TranscriptEntry> last(List<TranscriptEntry> all, int n) {
        // A non-positive n or one at least the list size returns the same list object, not a copy.
        if (n <= 0 || n >= all.size()) {
            return all;
        }
        // Example: with 30 entries and n = 20 this is the view subList(10, 30), backed by the
        // original list.
        return all.subList(all.size() - n, all.size());
    }

    public static String render(List<TranscriptEntry> entries, String assistantLabel,
                                boolean includeToolResults, int maxTextChars) {
        if (entries == null || entries.isEmpty()) {
            return "(no transcript entries yet)";
        }
        // Locale.ROOT keeps the uppercasing independent of the default locale.
        String bot = assistantLabel == null ? "ASSISTANT" : assistantLabel.toUpperCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        for (TranscriptEntry e : entries) {
            switch (e.kind) {
                case USER -> sb.append('[').append(e.time).append("] YOU\n")
                        .append(clip(e.text, maxTextChars)).append("\n\n");
                case ASSISTANT -> sb.append('[').append(e.time).append("] ").append(bot).append('\n')
                        .append(clip(e.text, maxTextChars)).append("\n\n");
                case TOOL_CALL -> sb.append("  >> ").append(e.tool).append(' ').append(e.text).append('\n');
                case TOOL_RESULT -> {
                    if (includeToolResults) {
                        sb.append("  << ").append(clip(e.text, maxTextChars)
                                .replace("\n", "\n     ")).append('\n');
                    } else {
                        // Limit 2 splits off only the first line.
                        String first = e.text.isEmpty() ? "(empty)" : e.text.split("\n", 2)[0];
                        // Limit -1 keeps trailing empty pieces, so "a\nb\n" counts as 3 lines.
                        int lines = e.text.isEmpty() ? 0 : e.text.split("\n", -1).length;
                        if (first.length() > 100) {
                            first = first.substring(0, 100) + "\u2026";
                        }
                        sb.append("  << ").append(first).append(" (").append(lines)
                                .append(" lines, ").append(e.text.length()).append(" chars)\n");
                    }
                }
                // Any other kind adds nothing to the output.
                default -> { }
            }
        }
        // trim drops the blank lines left after the final entry.
        return sb.toString().trim();
    }

    static String clip(String s, int max) {
        if (s == null) {
            return "";
        }
        // A max of zero or less disables clipping. Example: 4005 chars with max 4000 gives the
        // first 4000 plus "... (4005 chars)".
        if (max > 0 && s.length() > max) {
            return s.substring(0, max) + "... (" + s.length() + " chars)";
        }
        return s;
    }
}
