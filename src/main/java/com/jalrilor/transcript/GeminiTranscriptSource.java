package com.jalrilor.transcript;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads a Gemini CLI session from its chat file under
 * {@code ~/.gemini/tmp/<bucket>/chats/}.
 *
 * <p>The file is rewritten in place, so it is parsed whole whenever it changes.
 *
 * <p>The bucket for the working directory is found, in order, by:
 * <ol>
 *   <li>Gemini's {@code projects.json} index (working directory → bucket name);</li>
 *   <li>a {@code .project_root} marker inside a bucket naming this directory;</li>
 *   <li>the SHA-256 hex of the working directory as the bucket name.</li>
 * </ol>
 * Within the bucket the newest {@code chats/session-*.{json,jsonl}} (by mtime) wins.
 */
public final class GeminiTranscriptSource extends FileTranscriptSource {

    private final Path home; // ~/.gemini by default

    public GeminiTranscriptSource() {
        this(TranscriptFiles.home(null, ".gemini"));
    }

    public GeminiTranscriptSource(Path home) {
        this.home = home;
    }

    /** Gemini rewrites its session file in place, so it is re-read whole when it changes. */
    @Override protected boolean appendOnly() {
        // Selects the whole-file re-read path in FileTranscriptSource.
        return false;
    }

    @Override
    protected Path locate(TranscriptSession session) {
        Path project = projectDir(home, session.workDir);
        // A null bucket or chat makes the base poll return null and keep the last render.
        return project == null ? null : newestChat(project.resolve("chats"));
    }

    /** The {@code tmp/<bucket>} directory for this workDir, or null when none exists. */
    static Path projectDir(Path home, String workDir) {
        Path tmp = home.resolve("tmp");
        // Without tmp no bucket can exist, so the index is not consulted.
        if (!Files.isDirectory(tmp)) {
            return null;
        }

        // 1. Gemini's own cwd → bucket index; only an existing bucket directory is accepted.
        Path projectsJson = home.resolve("projects.json");
        if (Files.isRegularFile(projectsJson)) {
            try {
                JsonNode projects = TranscriptText.MAPPER.readTree(Files.readAllBytes(projectsJson))
                        .path("projects");
                // The first index key naming this directory with an existing bucket wins. A later
                // duplicate key is tried only if the earlier bucket is missing.
                for (Iterator<Map.Entry<String, JsonNode>> it = projects.fields(); it.hasNext();) {
                    Map.Entry<String, JsonNode> e = it.next();
                    if (TranscriptFiles.sameDir(e.getKey(), workDir)) {
                        Path p = tmp.resolve(e.getValue().asText(""));
                        if (Files.isDirectory(p)) {
                            return p;
                        }
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                // unreadable or corrupt index -- fall through to the marker/hash scans
            }
        }

        // 2. A `.project_root` marker inside a bucket records its project; the first match wins.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(tmp)) {
            // Directory listing order is unspecified, so with several matching markers the winner
            // depends on that order.
            for (Path dir : ds) {
                Path marker = dir.resolve(".project_root");
                // sameDir trims the marker text, so a trailing newline in the file still matches.
                if (Files.isRegularFile(marker)
                        && TranscriptFiles.sameDir(Files.readString(marker, StandardCharsets.UTF_8), workDir)) {
                    return dir;
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // unreadable or concurrently shrinking `tmp` -- fall through to the fallback hash
        }

        // 3. The SHA-256 bucket of the working directory.
        Path hashed = tmp.resolve(sha256Hex(workDir));
        // The hash is taken over workDir exactly as given. Unlike sameDir, separators and case are
        // not normalized.
        return Files.isDirectory(hashed) ? hashed : null;
    }

    /** The newest {@code session-*.json|jsonl} under {@code chats}, or null when there is
     * none. */
    static Path newestChat(Path chats) {
        // A listing failure returns whatever was best so far, possibly null.
        if (!Files.isDirectory(chats)) {
            return null;
        }
        Path best = null;
        long bestTime = Long.MIN_VALUE;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(
                chats, "session-*.{json,jsonl}")) {
            for (Path f : ds) {
                // An unreadable file reports Long.MIN_VALUE, which never beats the starting bar
                // under strict >. On equal mtimes the first listed file wins.
                long t = TranscriptFiles.mtime(f); // stat each entry once
                if (Files.isRegularFile(f) && t > bestTime) {
                    best = f;
                    bestTime = t;
                }
            }
        } catch (IOException ignored) {
        }
        return best;
    }

    /** Lowercase hex SHA-256 -- the {@code tmp/<hash>} fallback bucket name. */
    static String sha256Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                // Two lowercase hex digits per byte, so the name is 64 characters long.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    protected TranscriptParser newParser() {
        return new GeminiTranscriptParser();
    }

    @Override
    public String assistantLabel() {
        return "Gemini";
    }
}
