package com.jalrilor.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SecretScrubberTest {

    @Test
    void masksSecretValuesAndKeepsTheNamesAround() {
        assertEquals("Authorization: Bearer *** sent", SecretScrubber.scrub("Authorization: Bearer abc.def-1 sent"));
        assertEquals("jdbc:postgresql://***@db.example:5432/x",
                SecretScrubber.scrub("jdbc:postgresql://admin:hunter2@db.example:5432/x"));
        assertEquals("{\"api_key\": \"***\", \"password\":\"***\", \"user\":\"u\"}",
                SecretScrubber.scrub("{\"api_key\": \"sk-1\", \"password\":\"p@ss\", \"user\":\"u\"}"));
        assertEquals("GET /geo?key=***&q=Berlin client_secret=***",
                SecretScrubber.scrub("GET /geo?key=AIzaXYZ&q=Berlin client_secret=c0ffee"));
    }

    @Test
    void leavesParameterKeysAndCountsAlone() {
        String text = "<parameter key=\"attribute\" value=\"a1\"/> Key: concurrency:k_means max_tokens=100";
        assertEquals(text, SecretScrubber.scrub(text));
        assertEquals("", SecretScrubber.scrub(null));
        assertEquals("", SecretScrubber.scrubMessage(new IllegalStateException()));
    }
}
