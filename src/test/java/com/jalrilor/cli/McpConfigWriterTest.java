/*
 * Starts from a .mcp.json that holds a comment and a trailing comma, writes the endpoint entry,
 * and reads the result back. It then checks the new entry, the other server and the top-level
 * "keep" key. The URL must be stored without the spaces passed to McpEndpoint, and the token must
 * appear as a Bearer Authorization header.
 */
package com.jalrilor.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class McpConfigWriterTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    void claudeMcpJsonRegistersTheEndpointAndKeepsOtherServers(@TempDir Path dir) throws Exception {
        // The comment and the comma after the "other" entry are not standard JSON, so the writer
        // has to read this file leniently.
        Files.writeString(dir.resolve(".mcp.json"),
                "{ // a user comment\n \"mcpServers\": { \"other\": { \"url\": \"x\" }, }, \"keep\": 1 }");
        McpEndpoint mcp = new McpEndpoint(" http://127.0.0.1:4321/mcp ", "tok");

        Path file = McpConfigWriter.writeClaudeMcpJson(dir, mcp);

        // A default ObjectMapper rejects comments, so parsing the file here also shows that the
        // written output is plain JSON.
        JsonNode root = JSON.readTree(file.toFile());
        JsonNode entry = root.path("mcpServers").path(McpConfigWriter.SERVER_NAME);
        assertEquals("http", entry.path("type").asText());
        assertEquals("http://127.0.0.1:4321/mcp", entry.path("url").asText());
        assertEquals("Bearer tok", entry.path("headers").path("Authorization").asText());
        assertEquals("x", root.path("mcpServers").path("other").path("url").asText());
        assertEquals(1, root.path("keep").asInt());
    }
}
