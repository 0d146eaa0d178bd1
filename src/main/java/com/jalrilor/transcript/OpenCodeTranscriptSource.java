package com.jalrilor.transcript;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

/**
 * Reads an OpenCode session over its own local HTTP API instead of a session file:
 * the whole conversation is served as JSON at
 * {@code GET http://127.0.0.1:<port>/session/{id}/message?directory=<workDir>} on the server
 * it runs (which jalriLor opens with {@code --port} when it launches).
 *
 * <p>Discovery is an API call rather than a file walk: {@code GET /session} lists sessions
 * (scoped by {@code directory}), and the newest top-level one (no {@code parentID})
 * is the active session. The snapshot label is the session title. The message list is
 * re-parsed only when the newest session id or the response body changes.
 *
 * <p>Nothing here can fail the panel: any network, HTTP or parse error yields
 * {@code null} until the server is reachable again.
 */
public final class OpenCodeTranscriptSource implements TranscriptSource {

    private static final Duration TIMEOUT = Duration.ofSeconds(3);

    /**
     * Created lazily in get. poll's lock covers every use.
     */
    private HttpClient http;
    private String lastSessionId;
    private String lastBody;
    private List<TranscriptEntry> entries = List.of();
    private String label = "";
    private long version;

    @Override
    public String assistantLabel() {
        return "OpenCode";
    }

    @Override
    public synchronized TranscriptSnapshot poll(TranscriptSession session) {
        // A port of 0 or below means no API has been opened.
        if (session == null || session.port <= 0) {
            return null; // no opencode --port yet; the empty state explains it
        }
        try {
            String base = "http://127.0.0.1:" + session.port;
            // Form-encoded, so a space in the path becomes '+'.
            String dir = "directory=" + URLEncoder.encode(session.workDir, StandardCharsets.UTF_8);

            String sessions = get(base + "/session?" + dir);
            // A body that is not JSON throws and ends in the catch below with null.
            JsonNode best = sessions == null ? null : newestTopLevel(TranscriptText.MAPPER.readTree(sessions));
            if (best == null) {
                return null; // no session for this directory yet
            }
            String id = best.path("id").asText("");

            String body = get(base + "/session/" + URLEncoder.encode(id, StandardCharsets.UTF_8)
                    + "/message?" + dir);
            // The old snapshot is reused only for the same session, so rows from a previous
            // session are never shown under a new id.
            if (body == null) {
                // Transient fetch failure: keep showing the last good snapshot.
                return id.equals(lastSessionId) ? new TranscriptSnapshot(label, entries, version) : null;
            }

            // Comparing bodies skips reparsing an unchanged conversation. Version moves only when
            // rows may have changed.
            if (!id.equals(lastSessionId) || !body.equals(lastBody)) {
                entries = OpenCodeTranscriptParser.parseMessages(body);
                lastSessionId = id;
                lastBody = body;
                version++;
            }
            String title = best.path("title").asText("");
            // The label is refreshed on every successful poll, so a rename shows up without a
            // version bump.
            label = title.isBlank() ? id : title;
            return new TranscriptSnapshot(label, entries, version);
        } catch (Exception e) {
            // No field is touched on failure, so the next successful poll compares against the
            // last good body.
            return null; // keep the last snapshot until the server is reachable again
        }
    }

    /**
     * The newest top-level session in a {@code GET /session} array -- a session with a
     * non-empty {@code parentID} is a child session and is never the active one. Recency
     * prefers {@code time.updated} and falls back to {@code time.created}; the starting bar
     * is {@code Long.MIN_VALUE}, so sessions with a {@code 0} time can still win.
     */
    static JsonNode newestTopLevel(JsonNode sessions) {
        JsonNode best = null;
        long bestTime = Long.MIN_VALUE;
        if (sessions == null || !sessions.isArray()) {
            return null;
        }
        for (JsonNode s : sessions) {
            // A null or empty parentID counts as top-level.
            if (s.hasNonNull("parentID") && !s.path("parentID").asText("").isEmpty()) {
                continue;
            }
            JsonNode time = s.path("time");
            // updated is used if present, else created. A session with neither gets Long.MIN_VALUE
            // and never wins under strict >. On ties the earlier array element wins.
            long t = time.path("updated").asLong(time.path("created").asLong(Long.MIN_VALUE));
            if (t > bestTime) {
                best = s;
                bestTime = t;
            }
        }
        return best;
    }

    /** GET a URL and return its body, or null on any transport or non-200 failure. */
    private String get(String url) {
        try {
            if (http == null) {
                http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
            }
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(TIMEOUT).GET().header("Accept", "application/json").build();
            HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Any non-200 status is reported as a failure, the same as a transport error.
            return res.statusCode() == 200 ? res.body() : null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that send cleared by throwing.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String waitingHint(TranscriptSession session) {
        if (session.port <= 0) {
            return "The Transcript tab reads OpenCode through its local API, which jalriLor opens"
                    + " with --port when it launches OpenCode.\n\nStart OpenCode with New Session"
                    + " from this panel.";
        }
        return "Waiting for OpenCode to start a session in\n" + session.workDir
                + " …\n\nSend a first prompt in the Terminal tab.";
    }
}
