/*
 * Finds an Antigravity session's chat file with the Gemini source's bucket and newest-chat
 * helpers, then reads it with the Gemini parser, so a change to those helpers changes this source
 * too.
 */
package com.jalrilor.transcript;

import java.nio.file.Path;

/**
 * Reads an Antigravity CLI session. Antigravity's documentation says only that sessions are kept
 * locally, not where or in which shape, so this source follows the Gemini source beside it
 * (Antigravity shares Gemini's {@code ~/.gemini} tree): a Gemini-shaped chat file under
 * {@code ~/.gemini/tmp/<bucket>/chats/}, found by the same bucket rules as
 * {@link GeminiTranscriptSource} and taken only when it was written at or after the launch. The
 * file is rewritten in place, so it is parsed whole whenever it changes.
 */
public final class AntigravityTranscriptSource extends FileTranscriptSource {

    private final Path home; // ~/.gemini by default

    public AntigravityTranscriptSource() {
        this.home = TranscriptFiles.home(null, ".gemini");
    }

    @Override
    protected boolean appendOnly() {
        // False because the chat file is rewritten rather than appended to, so reading on from a
        // saved byte offset would miss or garble its content.
        return false;
    }

    @Override
    protected Path locate(TranscriptSession session) {
        Path project = GeminiTranscriptSource.projectDir(home, session.workDir);
        Path chat = project == null ? null : GeminiTranscriptSource.newestChat(project.resolve("chats"));
        // A chat older than the launch belongs to an earlier session, so it is refused; a missing
        // bucket or an empty chats folder also gives null.
        return chat != null && TranscriptFiles.mtime(chat) >= session.launchedAtMillis ? chat : null;
    }

    @Override
    protected TranscriptParser newParser() {
        return new GeminiTranscriptParser();
    }

    @Override
    public String assistantLabel() {
        return "Antigravity";
    }
}
