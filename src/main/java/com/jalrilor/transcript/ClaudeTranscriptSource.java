/*
 * Locates a Claude Code session by turning the work directory into a project folder name and
 * taking the newest JSONL file there, then turns each line into zero or more transcript entries.
 * Parsing keeps no state, so the static parse method serves directly as the parser. Its add helper
 * is shared with the Codex and Copilot sources, so all three drop blank text the same way.
 */
package com.jalrilor.transcript;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a Claude Code session from {@code ~/.claude/projects/<munged work dir>/<id>.jsonl}, where
 * the folder name is the working directory with every character other than a letter or digit
 * turned into {@code -}. The newest file written since the launch is the session's.
 *
 * <p>Lines read (one JSON object each):
 * <pre>
 *   {"type":"user","message":{"content":"&lt;prompt&gt;" | [{"type":"text"|"tool_result",…}]},"timestamp":"…"}
 *   {"type":"assistant","message":{"content":[{"type":"text","text":…},{"type":"tool_use","name":…,"input":{…}}],…}}
 * </pre>
 * Other types, {@code isMeta} user lines and thinking blocks are not conversation.
 */
public final class ClaudeTranscriptSource extends FileTranscriptSource {

    private final Path home; // ~/.claude by default

    public ClaudeTranscriptSource() {
        this.home = TranscriptFiles.home(null, ".claude");
    }

    @Override
    protected Path locate(TranscriptSession session) {
        // Each character that is not a letter or digit becomes one dash, so /home/me/my.proj gives
        // -home-me-my-proj.
        Path dir = home.resolve("projects").resolve(session.workDir.replaceAll("[^A-Za-z0-9]", "-"));
        // Claude keeps no start record, so a file written since the launch counts.
        return CodexTranscriptSource.newest(dir, 1, session.launchedAtMillis, f -> true);
    }

    @Override
    protected TranscriptParser newParser() {
        return ClaudeTranscriptSource::parse;
    }

    static List<TranscriptEntry> parse(String line) {
        List<TranscriptEntry> out = new ArrayList<>();
        JsonNode n = TranscriptText.readObject(line);
        if (n == null) {
            return out;
        }
        // Missing fields read as empty text or a missing node, so a line without type or message
        // yields no entries rather than failing.
        String type = n.path("type").asText("");
        String time = TranscriptText.time(n.path("timestamp"));
        JsonNode content = n.path("message").path("content");
        if ("user".equals(type) && !n.path("isMeta").asBoolean(false)) {
            // A plain string content gives one USER row; iterating a string or a missing node
            // yields no elements, so the loop below only acts on block arrays.
            if (content.isTextual()) {
                add(out, TranscriptEntry.Kind.USER, time, content.asText());
            }
            for (JsonNode block : content) {
                String kind = block.path("type").asText("");
                if ("text".equals(kind)) {
                    add(out, TranscriptEntry.Kind.USER, time, block.path("text").asText(""));
                } else if ("tool_result".equals(kind)) {
                    // Tool results are added even when their text is empty, unlike text rows.
                    out.add(new TranscriptEntry(TranscriptEntry.Kind.TOOL_RESULT, time,
                            TranscriptText.resultText(block.path("content")), null));
                }
            }
        } else if ("assistant".equals(type)) {
            for (JsonNode block : content) {
                String kind = block.path("type").asText("");
                if ("text".equals(kind)) {
                    add(out, TranscriptEntry.Kind.ASSISTANT, time, block.path("text").asText(""));
                } else if ("tool_use".equals(kind)) {
                    // A tool call with no name is labelled tool.
                    out.add(new TranscriptEntry(TranscriptEntry.Kind.TOOL_CALL, time,
                            TranscriptText.summary(block.path("input")), block.path("name").asText("tool")));
                }
            }
        }
        return out;
    }

    /** Adds a text row unless the text is blank. */
    static void add(List<TranscriptEntry> out, TranscriptEntry.Kind kind, String time, String text) {
        // Trimming comes before the blank test, so whitespace-only text gives no row and kept text
        // loses its outer whitespace.
        String t = text.trim();
        if (!t.isEmpty()) {
            out.add(new TranscriptEntry(kind, time, t, null));
        }
    }

    @Override
    public String assistantLabel() {
        return "Claude";
    }
}
