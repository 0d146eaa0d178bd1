package com.jalrilor.transcript;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses Gemini CLI session JSON into {@link TranscriptEntry transcript entries}.
 *
 * <p>A session may be ONE JSON document carrying a {@code messages} array, each message
 * shaped like:
 * <pre>
 *   {"id":"…","type":"user"|"gemini",
 *    "content":[{"text":"<prompt>"}] | "<string>",
 *    "timestamp":"…",
 *    "toolCalls":[{"name":"…","args":{…},"result":[…],"resultDisplay":"<text>"}]}
 * </pre>
 * Other {@code type} values are host notices, not conversation.
 *
 * <p>It may also be a journal with one JSON object per line:
 * <pre>
 *   {"$rewindTo":"&lt;id&gt;"}                       -- drop the message with that id and everything after
 *   {"id":"…","type":"user","content":[…],…}        -- a message
 *   {"$set":{"messages":[…all current messages…]}}  -- full reset
 * </pre>
 * Records are keyed by id, so a later copy of a message replaces the earlier one in place.
 */
public final class GeminiTranscriptParser implements TranscriptParser {

    @Override
    public List<TranscriptEntry> parseLine(String jsonLine) {
        // Each line is parsed with no memory of earlier lines. A lone $rewindTo line or $set line
        // therefore yields nothing here.
        return parseAll(jsonLine); // records are resolved across lines at the file level
    }

    /**
     * Parse a single session document, or else a journal replayed line by line with ids
     * resolved. Anything that resembles neither degrades to "no entries".
     */
    @Override
    public List<TranscriptEntry> parseAll(String json) {
        if (json == null || json.isBlank()) {
            return List.of();
        }
        LinkedHashMap<String, JsonNode> records = new LinkedHashMap<>();
        // The whole text is tried as one document first. A one-line journal that parses as a
        // single object reaches the same apply call.
        JsonNode single = TranscriptText.singleDocument(json.trim());
        // A document that parses to a non-object, such as an array, falls through to the journal
        // path.
        if (single != null && single.isObject()) {
            apply(records, single);
        } else {
            // Journal: one JSON object per line; undecodable lines are ignored.
            for (String l : json.split("\n")) {
                // Trimming also strips the \r of CRLF lines left by the split on \n.
                JsonNode node = TranscriptText.readObject(l.trim());
                if (node != null) {
                    apply(records, node);
                }
            }
        }
        List<TranscriptEntry> out = new ArrayList<>();
        for (JsonNode m : records.values()) {
            emit(out, m);
        }
        return out;
    }

    /** Merge one record line into the keyed message set. */
    private static void apply(LinkedHashMap<String, JsonNode> records, JsonNode n) {
        // Check order matters. $rewindTo beats id, and id beats $set and messages, so a line with
        // an id is always stored as a message.
        if (n.path("$rewindTo").isTextual()) {
            rewind(records, n.path("$rewindTo").asText());
        } else if (n.path("id").isTextual()) {
            // LinkedHashMap keeps a replaced key at its original position, so a re-sent message
            // keeps its place in order.
            records.put(n.path("id").asText(), n); // a message, or a later copy of one
        } else if (n.path("$set").isObject()) {
            JsonNode set = n.path("$set");
            if (set.path("messages").isArray()) {
                // A $set whose messages is not an array is ignored rather than treated as a reset.
                records.clear();
                addMessages(records, set.path("messages"));
            }
        } else if (n.path("messages").isArray()) {
            // Merged without clearing. Messages whose id is not textual are dropped.
            addMessages(records, n.path("messages")); // whole document or metadata line
        }
    }

    private static void addMessages(LinkedHashMap<String, JsonNode> records, JsonNode messages) {
        for (JsonNode m : messages) {
            if (m.path("id").isTextual()) {
                records.put(m.path("id").asText(), m);
            }
        }
    }

    private static void rewind(LinkedHashMap<String, JsonNode> records, String fromId) {
        // Rewinding to an id never seen is a no-op.
        if (!records.containsKey(fromId)) {
            return; // unknown id: nothing to drop
        }
        boolean drop = false;
        Iterator<Map.Entry<String, JsonNode>> it = records.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            // The named message itself is dropped too. With records a, b, c, rewinding to b leaves
            // only a.
            if (e.getKey().equals(fromId)) {
                drop = true;
            }
            if (drop) {
                it.remove();
            }
        }
    }

    private static void emit(List<TranscriptEntry> out, JsonNode m) {
        // A missing type reads as "" and emits nothing.
        String type = m.path("type").asText("");
        String time = TranscriptText.time(m.path("timestamp"));
        if ("user".equals(type)) {
            String t = TranscriptText.partsText(m.path("content")).trim();
            if (!t.isEmpty()) {
                out.add(new TranscriptEntry(TranscriptEntry.Kind.USER, time, t, null));
            }
        } else if ("gemini".equals(type)) {
            String t = TranscriptText.partsText(m.path("content")).trim();
            if (!t.isEmpty()) {
                out.add(new TranscriptEntry(TranscriptEntry.Kind.ASSISTANT, time, t, null));
            }
            // A message without toolCalls iterates nothing. Tool rows are emitted even when the
            // message text is empty.
            for (JsonNode call : m.path("toolCalls")) {
                // Falls back to displayName, then "tool".
                String name = call.path("name").asText(call.path("displayName").asText("tool"));
                out.add(new TranscriptEntry(TranscriptEntry.Kind.TOOL_CALL, time,
                        TranscriptText.summary(call.path("args")), name));
                JsonNode display = call.path("resultDisplay");
                // resultDisplay wins. The raw result is used only when the display is absent or
                // blank, and an explicit null result adds no row.
                if (display.isTextual() && !display.asText().isBlank()) {
                    out.add(new TranscriptEntry(TranscriptEntry.Kind.TOOL_RESULT, time,
                            display.asText(), null));
                } else if (call.has("result") && !call.path("result").isNull()) {
                    out.add(new TranscriptEntry(TranscriptEntry.Kind.TOOL_RESULT, time,
                            TranscriptText.resultText(call.path("result")), null));
                }
            }
        }
        // Other types: host notices, not conversation.
    }
}
