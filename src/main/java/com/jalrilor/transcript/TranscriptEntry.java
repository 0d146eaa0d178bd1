package com.jalrilor.transcript;

/**
 * One rendered row of a session transcript -- a user prompt, an assistant's
 * message, or a tool call / its result. A provider's parser turns its raw records
 * into these; the panel renders a uniform list and never sees the raw rows.
 */
public final class TranscriptEntry {

    /** What a row is, which selects how it is drawn. */
    public enum Kind { USER, ASSISTANT, TOOL_CALL, TOOL_RESULT }

    public final Kind kind;
    /** Time of the row, or empty when unknown. */
    public final String time;
    /** The message text, or a one-line tool summary. */
    public final String text;
    /** Tool name for a TOOL_CALL row, else null. */
    public final String tool;

    public TranscriptEntry(Kind kind, String time, String text, String tool) {
        this.kind = kind;
        // Time and text are never null after construction. Tool is left nullable because null
        // marks a non-tool row.
        this.time = time == null ? "" : time;
        this.text = text == null ? "" : text;
        this.tool = tool;
    }

    @Override
    public String toString() {
        // Produces kind@time, then " tool" for tool calls, then ": text".
        return kind + "@" + time + (tool != null ? " " + tool : "") + ": " + text;
    }
}
