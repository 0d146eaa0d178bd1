package com.jalrilor.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TaskStoreTest {

    @Test
    void aTaskFileThatCannotBeReadIsNotOverwritten(@TempDir Path dir) throws Exception {
        Path file = Files.createDirectories(dir.resolve(TaskStore.DIR)).resolve(TaskStore.FILE);
        // A torn multibyte character: the bytes are not valid UTF-8.
        byte[] stored = {'{', '"', 't', 'a', 's', 'k', 's', '"', ':', '[', '"', (byte) 0xE2, (byte) 0x82, '"', ']', '}'};
        Files.write(file, stored);

        TaskStore.forDirectory(dir).startTask("Build a churn model", 1_000L);

        assertArrayEquals(stored, Files.readAllBytes(file));
    }
}
