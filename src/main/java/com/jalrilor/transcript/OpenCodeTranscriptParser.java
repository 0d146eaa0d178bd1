package com.jalrilor.transcript;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps OpenCode's {@code GET /session/{id}/message} response -- an array of
 * {@code {info, parts}} -- to {@link TranscriptEntry} rows. Pure and stateless.
 *
 * <p>OpenCode's messages are multi-part. The transcript is a flat list of rows, so each
 * part that the panel reads is emitted on its own, in order:
 * <ul>
 *   <li>{@code text} (not synthetic, not ignored) -&gt; a user or assistant text row;</li>
 *   <li>{@code tool} -&gt; a tool-call row, plus a tool-result row when it has an output
 *       (completed) or an error (errored).</li>
 * </ul>
 * Other part types are skipped.
 */
public final class OpenCodeTranscriptParser {

    private OpenCodeTranscriptParser() {
    }

    public static List<TranscriptEntry> parseMessages(String json) {
        List<TranscriptEntry> out = new ArrayList<>();
        JsonNode arr;
        try {
            // Any parse failure yields an empty list rather than an exception.
            arr = TranscriptText.MAPPER.readTree(json);
        } catch (Exception e) {
            return out;
        }
        // A response that is not an array, such as an error object, also yields no rows.
        if (arr == null || !arr.isArray()) {
            return out;
        }

        for (JsonNode msg : arr) {
            JsonNode info = msg.path("info");
            String role = info.path("role").asText("");
            // Every row from this message shares the message's creation time.
            String time = TranscriptText.time(info.path("time").path("created"));
            for (JsonNode part : msg.path("parts")) {
                String type = part.path("type").asText("");
                if ("text".equals(type)) {
                    if (part.path("synthetic").asBoolean(false) || part.path("ignored").asBoolean(false)) {
                        continue;
                    }
                    String t = part.path("text").asText("").trim();
                    if (t.isEmpty()) {
                        continue;
                    }
                    // Any role other than "user" renders as assistant.
                    out.add(new TranscriptEntry(
                            "user".equals(role) ? TranscriptEntry.Kind.USER : TranscriptEntry.Kind.ASSISTANT,
                            time, t, null));
                } else if ("tool".equals(type)) {
                    JsonNode state = part.path("state");
                    // The call row is always emitted. Pending or running tools get no result row.
                    out.add(new TranscriptEntry(TranscriptEntry.Kind.TOOL_CALL, time,
                            TranscriptText.summary(state.path("input")), part.path("tool").asText("tool")));
                    String status = state.path("status").asText("");
                    if ("completed".equals(status)) {
                        out.add(new TranscriptEntry(TranscriptEntry.Kind.TOOL_RESULT, time,
                                state.path("output").asText(""), null));
                    } else if ("error".equals(status)) {
                        // Prefixed so an error result reads differently from normal output.
                        out.add(new TranscriptEntry(TranscriptEntry.Kind.TOOL_RESULT, time,
                                "error: " + state.path("error").asText(""), null));
                    }
                }
            }
        }
        return out;
    }
}
