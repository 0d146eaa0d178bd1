package com.jalrilor.transcript;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/** JSON plumbing for the CLI transcript sources; every method tolerates null, text, arrays and objects. */
final class TranscriptText {

    static final ObjectMapper MAPPER = new ObjectMapper();

    /** Longest tool-input summary before it is cut off. */
    static final int MAX_INPUT_SUMMARY = 160;

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private static final String[] RESULT_KEYS =
            {"text", "output", "content", "detailedContent", "result", "message"};

    private TranscriptText() {}

    /** The line parsed as a JSON object, or null on blank/invalid/non-object lines. */
    static JsonNode readObject(String line) {
        if (line == null || line.isBlank()) {
            return null;
        }
        try {
            JsonNode n = MAPPER.readTree(line);
            // Arrays and scalars are rejected so callers can look fields up by name.
            return n != null && n.isObject() ? n : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The whole text parsed as one JSON value, or null when it is empty, invalid, or holds more
     * than one top-level value. Unlike {@link #readObject} this accepts arrays and scalars.
     */
    static JsonNode singleDocument(String text) {
        try (var p = MAPPER.getFactory().createParser(text)) {
            JsonNode n = MAPPER.readTree(p);
            // If anything follows the first value, the result is null; "{} {}" gives null. Empty
            // input also gives null.
            return n != null && p.nextToken() == null ? n : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Tool input (a JSON object, a string, or absent) as a one-line display summary. */
    static String summary(JsonNode input) {
        // Absent input shows as "{}". Text input is shown without JSON quotes.
        String s = input == null || input.isMissingNode() || input.isNull() ? "{}"
                : input.isTextual() ? input.asText() : input.toString();
        // Line breaks are flattened so the summary fits on one line. Example: 200 chars become 160
        // plus an ellipsis.
        s = s.replace('\n', ' ').replace('\r', ' ').trim();
        if (s.length() > MAX_INPUT_SUMMARY) {
            s = s.substring(0, MAX_INPUT_SUMMARY) + "\u2026";
        }
        return s;
    }

    /** Concatenated text blocks of a content value that is a string, an array of parts, or an object. */
    static String partsText(JsonNode c) {
        if (c == null || c.isMissingNode() || c.isNull()) {
            return "";
        }
        if (c.isTextual()) {
            return c.asText();
        }
        if (c.isArray()) {
            StringBuilder sb = new StringBuilder();
            for (JsonNode p : c) {
                // Parts with no text are skipped, and empty texts add no blank line.
                String t = p.isTextual() ? p.asText() : p.path("text").asText("");
                if (!t.isEmpty()) {
                    if (sb.length() > 0) {
                        sb.append('\n');
                    }
                    sb.append(t);
                }
            }
            return sb.toString();
        }
        return c.path("text").asText("");
    }

    /** Display text of a tool result: plain string, part array, wrapper object, or JSON scalar. */
    static String resultText(JsonNode r) {
        if (r == null || r.isMissingNode() || r.isNull()) {
            return "";
        }
        if (r.isTextual()) {
            String t = r.asText();
            // A string holding a JSON object with a textual "output" field is unwrapped one level.
            String trimmed = t.trim();
            // These cheap string checks avoid a JSON parse for ordinary text. If "output" is not a
            // string, the original text is returned.
            if (trimmed.startsWith("{") && trimmed.contains("\"output\"")) {
                JsonNode inner = readObject(trimmed);
                if (inner != null && inner.path("output").isTextual()) {
                    return inner.path("output").asText();
                }
            }
            return t;
        }
        if (r.isArray()) {
            StringBuilder sb = new StringBuilder();
            for (JsonNode p : r) {
                String t = resultText(p);
                if (!t.isEmpty()) {
                    if (sb.length() > 0) {
                        sb.append('\n');
                    }
                    sb.append(t);
                }
            }
            return sb.toString();
        }
        if (r.isObject()) {
            // Key order decides which field wins when several are present. Values are unwrapped
            // recursively, so {"content":[{"text":"a"}]} gives "a".
            for (String k : RESULT_KEYS) {
                JsonNode v = r.get(k);
                if (v != null && !v.isNull()) {
                    return resultText(v);
                }
            }
            JsonNode fr = r.get("functionResponse");
            if (fr != null) {
                return resultText(fr.path("response"));
            }
            // With no known key, the raw JSON is shown.
            return r.toString();
        }
        return r.asText(); // numbers / booleans
    }

    /** A JSON timestamp (epoch seconds or ms, as number or digits, or ISO-8601 text) as local HH:MM:SS, or "". */
    static String time(JsonNode n) {
        if (n == null || n.isMissingNode() || n.isNull()) {
            return "";
        }
        if (n.isNumber()) {
            return epoch(n.asLong());
        }
        String s = n.asText("").trim();
        if (s.isEmpty()) {
            return "";
        }
        // Strings made only of digits are taken as epoch values. Digits too long for a long give
        // "".
        if (s.chars().allMatch(Character::isDigit)) {
            try {
                return epoch(Long.parseLong(s));
            } catch (NumberFormatException e) {
                return "";
            }
        }
        // Text with no offset or "Z" fails both parses and gives "".
        try {
            return OffsetDateTime.parse(s).atZoneSameInstant(ZoneId.systemDefault()).format(TIME);
        } catch (Exception ignored) {
            try {
                return Instant.parse(s).atZone(ZoneId.systemDefault()).format(TIME);
            } catch (Exception e) {
                return "";
            }
        }
    }

    private static String epoch(long v) {
        // 1_700_000_000 has 10 digits and is read as seconds, so it is multiplied by 1000.
        // 1_700_000_000_000 is below nothing here and is taken as milliseconds as is.
        long ms = v < 100_000_000_000L ? v * 1000L : v; // smaller values are taken as epoch seconds
        return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(TIME);
    }
}
