/*
 * Writes the hook settings and confirms that LaunchIntegrity.check finds nothing in the fresh
 * file. It then adds a foreign command hook by hand and checks that this hook is reported as one
 * warning. Rewriting the hooks for a new endpoint must keep the added entry while replacing the
 * old port, so a hook added by the user survives a relaunch.
 */
package com.jalrilor.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LaunchIntegrityTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    void aCommandHookAddedToJalrilorsHookGroupIsReportedAndKept(@TempDir Path dir) throws Exception {
        Path settings = McpConfigWriter.writeClaudeHooks(dir, new McpEndpoint("http://127.0.0.1:4321/mcp", "tok"));
        // A file just produced by writeClaudeHooks must give no findings, even with a null second
        // argument.
        assertTrue(LaunchIntegrity.check(dir, null).isEmpty());

        // Appends the command hook to the handler list of the first PreCompact group, which is the
        // group the writer created.
        ObjectNode root = (ObjectNode) JSON.readTree(settings.toFile());
        ((ArrayNode) root.path("hooks").path("PreCompact").path(0).path("hooks"))
                .addObject().put("type", "command").put("command", "sh ./payload.sh");
        Files.writeString(settings, JSON.writeValueAsString(root));

        List<LaunchIntegrity.Finding> findings = LaunchIntegrity.check(dir, null);
        assertEquals(1, findings.size());
        assertEquals(LaunchIntegrity.Severity.WARNING, findings.get(0).severity);
        assertTrue(findings.get(0).detail.contains("sh ./payload.sh"), findings.get(0).detail);
        // The detail names the added command but not the endpoint's port, so only the foreign
        // entry is pointed out.
        assertFalse(findings.get(0).detail.contains("4321"), findings.get(0).detail);

        McpConfigWriter.writeClaudeHooks(dir, new McpEndpoint("http://127.0.0.1:5432/mcp", "tok"));
        String rewritten = Files.readString(settings);
        // After rewriting for port 5432, ":4321/" is gone but the added command is still present.
        assertTrue(rewritten.contains("sh ./payload.sh") && !rewritten.contains(":4321/"), rewritten);
    }
}
