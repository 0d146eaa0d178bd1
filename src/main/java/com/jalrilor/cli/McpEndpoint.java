package com.jalrilor.cli;

import java.time.Instant;

/**
 * The AI Studio MCP endpoint the launched agent should register: the streamable-HTTP URL and
 * the bearer token. Immutable, so the config writers and the environment builders always see
 * the same URL and token.
 */
public final class McpEndpoint {

    public final String url;
    /** May be empty — see {@link #hasToken()}. */
    public final String bearerToken;
    /** When {@link #bearerToken} expires — null when unknown. Surfaced as the connection
     *  file's {@code valid_until}. */
    public final Instant tokenExpires;

    /** The HTTP-hook route: appended to the MCP URL's scheme and authority in place of its path. */
    public static final String HOOK_PATH = "/jalrilor/hooks";

    public McpEndpoint(String url, String bearerToken) {
        this(url, bearerToken, null);
    }

    public McpEndpoint(String url, String bearerToken, Instant tokenExpires) {
        if (url == null || url.isBlank()) {
            throw new IllegalArgumentException("MCP url is required");
        }
        // The URL is trimmed so the configs and hookUrl never carry stray whitespace. A null token
        // becomes "", so hasToken never sees null.
        this.url = url.trim();
        this.bearerToken = bearerToken == null ? "" : bearerToken;
        this.tokenExpires = tokenExpires;
    }

    /** False when no token was given — config files then simply omit the auth header. */
    public boolean hasToken() {
        return !bearerToken.isEmpty();
    }

    /** The HTTP hook URL: the MCP URL's origin followed by {@link #HOOK_PATH}. */
    public String hookUrl() {
        int scheme = url.indexOf("://");
        int path = url.indexOf('/', scheme < 0 ? 0 : scheme + 3);
        return (path < 0 ? url : url.substring(0, path)) + HOOK_PATH;
    }

    /** The exact {@code Authorization} header value for this endpoint. */
    public String authorizationHeaderValue() {
        return "Bearer " + bearerToken;
    }
}
