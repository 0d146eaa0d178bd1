package com.jalrilor.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuditLogTest {

    @AfterEach
    void unsetLedger() {
        AuditLog.setLedgerDirectory(null);
    }

    @Test
    void aRepositoryLogIsImportedOnceEvenWhenALaterDayCannotBeRead(@TempDir Path temp) throws Exception {
        Path audit = Files.createDirectories(temp.resolve("repo").resolve(AuditLog.DIR));
        String yesterday = LocalDate.now().minusDays(1) + ".jsonl";
        Files.writeString(audit.resolve(yesterday), "{\"v\":1,\"kind\":\"session\",\"provider\":\"claude\"}\n");
        // A torn multibyte character: the bytes are not valid UTF-8.
        Files.write(audit.resolve(LocalDate.now() + ".jsonl"), new byte[]{'{', '"', 'a', (byte) 0xE2, '"', '}', '\n'});
        AuditLog.setLedgerDirectory(temp.resolve("ledger"));

        AuditLog.importRepositoryLog(temp.resolve("repo"), "Local Repository");
        AuditLog.importRepositoryLog(temp.resolve("repo"), "Local Repository");

        List<String> copied = Files.readAllLines(temp.resolve("ledger").resolve(yesterday));
        assertEquals(1, copied.size(), copied.toString());
    }
}
