package com.jalrilor.transcript;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TranscriptTailerTest {

    @Test
    void partialLastLineIsHeldBackUntilItsNewlineArrives(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("t.jsonl");
        byte[] second = "h\u00e9llo\n".getBytes(StandardCharsets.UTF_8);
        // The write stops inside the two bytes of the accented letter.
        Files.write(file, concat("first\n".getBytes(StandardCharsets.UTF_8), Arrays.copyOf(second, 2)));
        TranscriptTailer tailer = new TranscriptTailer(file,
                line -> List.of(new TranscriptEntry(TranscriptEntry.Kind.USER, "", line, null)));

        assertEquals(List.of("first"), texts(tailer.poll()));
        Files.write(file, Arrays.copyOfRange(second, 2, second.length), StandardOpenOption.APPEND);
        assertEquals(List.of("h\u00e9llo"), texts(tailer.poll()));
        assertEquals(List.of(), texts(tailer.poll()));
    }

    private static List<String> texts(List<TranscriptEntry> entries) {
        return entries.stream().map(e -> e.text).toList();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
