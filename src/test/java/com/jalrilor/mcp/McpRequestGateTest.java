package com.jalrilor.mcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import org.junit.jupiter.api.Test;

class McpRequestGateTest {

    @Test
    void onlyLoopbackHostsPass() {
        for (String host : new String[] {"localhost", "LOCALHOST:8080", "127.0.0.1:51234", "[::1]:9"}) {
            assertTrue(McpRequestGate.isLoopbackHost(host), host);
        }
        for (String host : new String[] {null, "", "example.com", "127.0.0.1.evil.example", "localhost.evil.example:80",
                "localhost:80@evil", "[::2]:9"}) {
            assertFalse(McpRequestGate.isLoopbackHost(host), host);
        }
    }

    @Test
    void bodyIsReadUpToTheCapAndRefusedPastIt() throws Exception {
        // 20000 zero bytes. A cap of exactly 20000 returns all of them, while 19999 is one byte
        // short and throws.
        byte[] body = new byte[20_000];
        assertArrayEquals(body, McpRequestGate.readBody(new ByteArrayInputStream(body), 20_000));
        assertThrows(McpRequestGate.BodyTooLargeException.class,
                () -> McpRequestGate.readBody(new ByteArrayInputStream(body), 19_999));
    }
}
