/*
 * Finds a Codex rollout by walking the sessions tree for the newest JSONL whose first-line
 * session_meta names this work directory and a start no earlier than the launch, then parses each
 * line into entries without keeping state. The static newest walker is shared with the Claude and
 * Copilot sources, each passing its own depth and acceptance test. Entries are built with the
 * Claude source's blank-dropping add helper.
 */
package com.jalrilor.transcript;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Reads a Codex CLI session from its rollout file under
 * {@code ~/.codex/sessions/YYYY/MM/DD/rollout-….jsonl} ({@code $CODEX_HOME} when set). The
 * file's first line, {@code session_meta}, names the working directory and the start time; the
 * newest file of this directory started at or after the launch is the session's.
 *
 * <p>Lines read (one JSON object each, with a top-level {@code timestamp}):
 * <pre>
 *   {"type":"response_item","payload":{"type":"message","role":"user"|"assistant","content":[{"text":…}]}}
 *   {"type":"response_item","payload":{"type":"function_call"|"custom_tool_call","name":…,"arguments"|"input":…}}
 *   {"type":"response_item","payload":{"type":"function_call_output"|"custom_tool_call_output","output":…}}
 * </pre>
 * Other lines (reasoning, events, token records) are not conversation.
 */
public final class CodexTranscriptSource extends FileTranscriptSource {

    private final Path home; // ~/.codex by default

    public CodexTranscriptSource() {
        this.home = TranscriptFiles.home("CODEX_HOME", ".codex");
    }

    @Override
    protected Path locate(TranscriptSession session) {
        // Depth 4 reaches sessions/YYYY/MM/DD/rollout-….jsonl: the year, month and day folders are
        // levels 1 to 3 and the file is level 4.
        return newest(home.resolve("sessions"), 4, session.launchedAtMillis, f -> {
            // The predicate reads only the first line, and runs only for files that already passed
            // the cheaper mtime and name tests.
            JsonNode meta = TranscriptText.readObject(TranscriptFiles.firstLine(f));
            JsonNode p = meta == null ? null : meta.path("payload");
            // The start comes from payload.timestamp, falling back to the line's top-level
            // timestamp; the meta type and the directory must match as well.
            return p != null && "session_meta".equals(meta.path("type").asText(""))
                    && TranscriptFiles.sameDir(p.path("cwd").asText(""), session.workDir)
                    && TokenUsage.epochMs(p.path("timestamp").asText(meta.path("timestamp").asText(null)))
                    >= session.launchedAtMillis;
        });
    }

    /**
     * The most recently written {@code .jsonl} file up to {@code depth} levels under
     * {@code root} that was written at or after {@code sinceMillis} and that {@code accept}
     * takes, or null when there is none.
     */
    static Path newest(Path root, int depth, long sinceMillis, Predicate<Path> accept) {
        // A missing or non-directory root gives null without walking.
        if (!Files.isDirectory(root)) {
            return null;
        }
        Path best = null;
        // Starting at Long.MIN_VALUE lets the first qualifying file win, and the strict
        // greater-than keeps the earlier-walked file when two share an mtime. Example: with since
        // 1000 and mtimes 900, 1500, 1200 in walk order, the 1500 file is picked, because 900
        // fails the since test and 1200 is not newer.
        long bestTime = Long.MIN_VALUE;
        try (Stream<Path> files = Files.walk(root, depth)) {
            // The cast turns the stream's iterator method into an Iterable, so a for-each can walk
            // the stream lazily inside the try-with-resources.
            for (Path f : (Iterable<Path>) files::iterator) {
                long t = TranscriptFiles.mtime(f);
                // The cheap mtime test comes first: a file started after the launch was also
                // written after it.
                if (t >= sinceMillis && t > bestTime && f.getFileName().toString().endsWith(".jsonl")
                        && Files.isRegularFile(f) && accept.test(f)) {
                    best = f;
                    bestTime = t;
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // a folder vanished mid-walk: keep what was found
        }
        // Any exception, including one thrown by accept, ends the walk early, and the best file
        // found up to then is returned.
        return best;
    }

    @Override
    protected TranscriptParser newParser() {
        return CodexTranscriptSource::parse;
    }

    static List<TranscriptEntry> parse(String line) {
        List<TranscriptEntry> out = new ArrayList<>();
        JsonNode n = TranscriptText.readObject(line);
        // Only response_item lines can carry conversation; every other line gives an empty list.
        if (n == null || !"response_item".equals(n.path("type").asText(""))) {
            return out;
        }
        JsonNode p = n.path("payload");
        String type = p.path("type").asText("");
        String time = TranscriptText.time(n.path("timestamp"));
        if ("message".equals(type)) {
            String role = p.path("role").asText("");
            String text = TranscriptText.partsText(p.path("content"));
            // Codex hands the instruction file and the environment to the model as user
            // messages; they are not the user's prompts.
            if ("user".equals(role) && !text.startsWith("<environment_context>")
                    && !text.startsWith("<user_instructions>")) {
                // The shared add helper trims the text and drops it when blank, so an empty
                // message leaves no row.
                ClaudeTranscriptSource.add(out, TranscriptEntry.Kind.USER, time, text);
            } else if ("assistant".equals(role)) {
                ClaudeTranscriptSource.add(out, TranscriptEntry.Kind.ASSISTANT, time, text);
            }
        } else if ("function_call".equals(type) || "custom_tool_call".equals(type)) {
            // arguments is used whenever that key is present, otherwise input, so one branch
            // covers both function calls and custom tool calls.
            JsonNode args = p.has("arguments") ? p.path("arguments") : p.path("input");
            out.add(new TranscriptEntry(TranscriptEntry.Kind.TOOL_CALL, time,
                    TranscriptText.summary(args), p.path("name").asText("tool")));
        } else if ("function_call_output".equals(type) || "custom_tool_call_output".equals(type)) {
            // Outputs of both call kinds become TOOL_RESULT rows even when their text is empty.
            out.add(new TranscriptEntry(TranscriptEntry.Kind.TOOL_RESULT, time,
                    TranscriptText.resultText(p.path("output")), null));
        }
        return out;
    }

    @Override
    public String assistantLabel() {
        return "Codex";
    }
}
