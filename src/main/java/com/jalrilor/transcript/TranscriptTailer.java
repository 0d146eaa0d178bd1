/*
 * Reads from the saved offset to the current end of the file, cuts back to the last newline,
 * parses those lines and advances the offset by exactly the bytes used. One tailer holds the
 * offset for one file and one parser across calls.
 */
package com.jalrilor.transcript;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Follows an append-only transcript file by byte offset. Each {@link #poll()} parses only the
 * complete lines written since the last one; a partial last line is held back until its
 * {@code \n} arrives, so a line is never parsed half-written.
 */
public final class TranscriptTailer {

    private final Path file;
    private final TranscriptParser parser;
    /** Bytes consumed so far: always just after a {@code \n}. */
    private long offset;

    public TranscriptTailer(Path file, TranscriptParser parser) {
        this.file = file;
        this.parser = parser;
    }

    /** The entries of the complete lines added since the last call (empty when none). */
    public List<TranscriptEntry> poll() throws IOException {
        byte[] bytes;
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r")) {
            long size = in.length();
            // A file no larger than the consumed offset gives an empty result without reading.
            if (size <= offset) {
                return List.of();
            }
            bytes = new byte[(int) (size - offset)];
            in.seek(offset);
            in.readFully(bytes);
        }
        // A '\n' byte never occurs inside a UTF-8 multi-byte sequence, so cutting after the
        // last one never splits a character.
        int end = bytes.length;
        // Example: with the new bytes a\nb, end stops at 2, so a is parsed, the offset grows by 2
        // and b waits for the next poll.
        while (end > 0 && bytes[end - 1] != '\n') {
            end--;
        }
        if (end == 0) {
            return List.of(); // only a partial line so far
        }
        offset += end;
        List<TranscriptEntry> out = new ArrayList<>();
        for (String line : new String(bytes, 0, end, StandardCharsets.UTF_8).split("\n")) {
            // Each line is trimmed before parsing, which also strips a \r left by CRLF line
            // endings.
            out.addAll(parser.parseLine(line.trim()));
        }
        return out;
    }
}
