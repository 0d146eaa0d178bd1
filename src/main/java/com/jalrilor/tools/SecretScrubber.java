package com.jalrilor.tools;

import java.util.regex.Pattern;

/**
 * Masks secret values in text that is logged or sent back to a client: bearer tokens, the values
 * of key, token, password and secret settings, and credentials written into URLs. The names
 * around a secret are kept so the text still says what was there.
 */
public final class SecretScrubber {

    /** What a masked value is replaced with. */
    private static final String MASK = "***";

    /** {@code Bearer <token>}. */
    private static final Pattern BEARER =
            Pattern.compile("(?i)(\\bBearer\\s+)[^\\s\"',;]+");

    /** {@code scheme://user:password@host}: the user-info part of a URL. */
    private static final Pattern URL_CREDENTIALS =
            Pattern.compile("(?i)(\\b[a-z][a-z0-9+.-]*://)[^/\\s:@\"']+:[^/\\s@\"']*@");

    /**
     * A name that holds a secret (token, password, client_secret, api_key, apiKey, x-api-key, a
     * {@code key} query parameter, ...), optionally quoted, then {@code =} or {@code :}, then the
     * value, optionally quoted. A bare {@code key} elsewhere is left alone: process XML and
     * operator details name parameters with it ({@code key="attribute"}).
     */
    private static final Pattern NAMED_SECRET = Pattern.compile(
            "(?i)(\\b(?:[\\w.-]*(?:token|password|passwd|pwd|secret)|[\\w.-]+key|(?<=[?&])key)"
                    + "\"?'?\\s*[=:]\\s*\"?'?)(?!\\*\\*\\*)[^\\s\"',;&}]+");

    private SecretScrubber() {}

    /**
     * The text with its secrets masked; never null ({@code null} gives "").
     */
    public static String scrub(String text) {
        if (text == null) {
            return "";
        }
        String s = BEARER.matcher(text).replaceAll("$1" + MASK);
        s = URL_CREDENTIALS.matcher(s).replaceAll("$1" + MASK + "@");
        return NAMED_SECRET.matcher(s).replaceAll("$1" + MASK);
    }

    /**
     * The scrubbed message of a throwable, without its class name; "" when it has none.
     */
    public static String scrubMessage(Throwable t) {
        return t == null ? "" : scrub(t.getMessage());
    }
}
