/*
 * Finds a Copilot event log by walking session-state with the Codex walker for the newest JSONL
 * whose session.start line names this work directory and a start no earlier than the launch. Each
 * event line is then parsed without keeping state. User and assistant text pass through the Claude
 * source's blank-dropping add helper, while tool calls and tool results are always emitted.
 */
package com.jalrilor.transcript;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a Copilot CLI session from its event log under {@code ~/.copilot/session-state/}
 * ({@code <id>.jsonl}, or {@code <id>/events.jsonl}). The first line, {@code session.start},
 * names the working directory and the start time; the newest log of this directory started at
 * or after the launch is the session's.
 *
 * <p>Lines read (one event each, with a top-level {@code timestamp}):
 * <pre>
 *   {"type":"user.message","data":{"content":"&lt;prompt&gt;"}}
 *   {"type":"assistant.message","data":{"content":…,"toolRequests":[{"name":…,"arguments":{…}}]}}
 *   {"type":"tool.execution_complete","data":{"success":…,"result":{"content":…} | "error":{…}}}
 * </pre>
 * Other events are not conversation.
 */
public final class CopilotTranscriptSource extends FileTranscriptSource {

    private final Path home; // ~/.copilot by default

    public CopilotTranscriptSource() {
        this.home = TranscriptFiles.home(null, ".copilot");
    }

    @Override
    protected Path locate(TranscriptSession session) {
        // Depth 2 covers both layouts: <id>.jsonl sits at level 1 and <id>/events.jsonl at level
        // 2.
        return CodexTranscriptSource.newest(home.resolve("session-state"), 2, session.launchedAtMillis, f -> {
            JsonNode start = TranscriptText.readObject(TranscriptFiles.firstLine(f));
            JsonNode d = start == null ? null : start.path("data");
            // The directory is read from data.context.cwd and the start from data.startTime,
            // falling back to the top-level timestamp.
            return d != null && "session.start".equals(start.path("type").asText(""))
                    && TranscriptFiles.sameDir(d.path("context").path("cwd").asText(""), session.workDir)
                    && TokenUsage.epochMs(d.path("startTime").asText(start.path("timestamp").asText(null)))
                    >= session.launchedAtMillis;
        });
    }

    @Override
    protected TranscriptParser newParser() {
        return CopilotTranscriptSource::parse;
    }

    static List<TranscriptEntry> parse(String line) {
        List<TranscriptEntry> out = new ArrayList<>();
        JsonNode n = TranscriptText.readObject(line);
        if (n == null) {
            return out;
        }
        String type = n.path("type").asText("");
        JsonNode d = n.path("data");
        String time = TranscriptText.time(n.path("timestamp"));
        if ("user.message".equals(type)) {
            ClaudeTranscriptSource.add(out, TranscriptEntry.Kind.USER, time, TranscriptText.partsText(d.path("content")));
        } else if ("assistant.message".equals(type)) {
            // The assistant text row, when not blank, comes before that event's tool calls, and
            // all of them carry the event's time.
            ClaudeTranscriptSource.add(out, TranscriptEntry.Kind.ASSISTANT, time,
                    TranscriptText.partsText(d.path("content")));
            // A missing toolRequests array iterates as empty.
            for (JsonNode call : d.path("toolRequests")) {
                out.add(new TranscriptEntry(TranscriptEntry.Kind.TOOL_CALL, time,
                        TranscriptText.summary(call.path("arguments")), call.path("name").asText("tool")));
            }
        } else if ("tool.execution_complete".equals(type)) {
            // result is used when present, otherwise error, so a failed execution shows its error
            // payload.
            JsonNode r = d.has("result") ? d.path("result") : d.path("error");
            out.add(new TranscriptEntry(TranscriptEntry.Kind.TOOL_RESULT, time, TranscriptText.resultText(r), null));
        }
        return out;
    }

    @Override
    public String assistantLabel() {
        return "Copilot";
    }
}
