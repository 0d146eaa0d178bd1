package com.jalrilor.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * The activity log that makes the AI support's use of time visible:
 * each tool call it made, how long that took, whether it succeeded and how
 * much it returned.
 *
 * <p>Records are written as JSON lines into daily files, one copy in the
 * repository and optionally one in a shared ledger folder. Argument values
 * are summarised and results are reduced to a character count rather than
 * their content.</p>
 *
 * <p>All members are static, so the session identity set at startup is
 * visible to every caller.</p>
 */
public final class AuditLog {

    private static final Logger LOG = Logger.getLogger(AuditLog.class.getName());
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final java.time.format.DateTimeFormatter DAY =
            java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /** The repository-relative folder that holds the daily files. */
    static final String DIR = ".jalrilor/audit";

    /** Version stamped on every record. */
    static final int RECORD_VERSION = 1;

    static final int MAX_VALUE_CHARS = 80;

    /** Longest title or note kept in a task record. */
    static final int MAX_TITLE_CHARS = 200;

    public static final int DEFAULT_RETENTION_DAYS = 90;

    /** File in the ledger listing the working directories already imported. */
    static final String IMPORTED_MARKER = "imported-repositories.txt";

    /** Separate counter so two launches in the same millisecond cannot share a session. */
    private static final AtomicLong LAUNCHES = new AtomicLong();

    private static volatile String sessionId = "";
    private static volatile String repository = "";

    /** Where every record is also written, so activity shows across every
     *  repository. May stay null, in which case nothing goes there. */
    private static volatile Path ledgerDir;

    /** How long daily files are kept, in days. Zero disables pruning. */
    private static volatile int retentionDays = DEFAULT_RETENTION_DAYS;

    /** Looks up the token usage of exchanges in a time window, so that what
     *  a task run cost can be reported alongside it.
     *  <p>Returns [input, cached, output], or null when none is available. */
    private static volatile java.util.function.BiFunction<Long, Long, long[]> usageLookup;

    private AuditLog() {}

    public static void setRetentionDays(int days) {
        retentionDays = Math.max(0, days);
    }

    public static int retentionDays() {
        return retentionDays;
    }

    /** Sets the shared ledger folder; null stops records going there. */
    public static void setLedgerDirectory(Path dir) {
        ledgerDir = dir;
    }

    public static Path ledgerDirectory() {
        return ledgerDir;
    }

    public static void setUsageLookup(java.util.function.BiFunction<Long, Long, long[]> lookup) {
        usageLookup = lookup;
    }

    /** Identifier of the current session, for linking activity to its exchanges. */
    public static String currentSession() {
        return sessionId;
    }

    public static String currentRepository() {
        return repository;
    }

    /**
     * One recorded event as it has been read back.
     *
     * <p>Every field is read defensively, so a record that lacks one still
     * parses with an empty or zero value.</p>
     */
    public static final class Entry {
        public final long atMs;
        public final String kind;
        public final String session, repo, tool, outcome, detail, provider,
                backend, configuredModel, version;
        public final List<String> models;
        public final long input, cached, output, durationMs;
        public final int resultChars;

        // Task lifecycle.
        public final String task, event, by, title, note;

        // Background work: a job and how long it took.
        public final String job, jobKind;
        public final long elapsedMs;

        // Vendor-agent lifecycle and context compaction events.
        public final String agentType, agentId, phase, trigger;

        public final String fromModel, toModel, decision;

        Entry(JsonNode n) {
            atMs = n.path("at").asLong(0);
            kind = n.path("kind").asText("");
            session = n.path("session").asText("");
            repo = n.path("repo").asText("");
            tool = n.path("tool").asText("");
            outcome = n.path("outcome").asText("");
            durationMs = n.path("ms").asLong(0);
            resultChars = n.path("resultChars").asInt(0);
            provider = n.path("provider").asText("");
            backend = n.path("backend").asText("");
            configuredModel = n.path("model").asText("");
            version = jalrilorVersion(n.path("jalrilor").asText(""));
            List<String> m = new ArrayList<>();
            for (JsonNode x : n.path("models")) if (!x.asText("").isBlank()) m.add(x.asText());
            models = List.copyOf(m);
            input = n.path("input").asLong(0);
            cached = n.path("cached").asLong(0);
            output = n.path("output").asLong(0);
            task = n.path("task").asText("");
            event = n.path("event").asText("");
            by = n.path("by").asText("");
            title = n.path("title").asText("");
            note = n.path("note").asText("");
            job = n.path("job").asText("");
            jobKind = n.path("jobKind").asText("");
            elapsedMs = n.path("elapsedMs").asLong(0);
            agentType = n.path("agentType").asText("");
            agentId = n.path("agentId").asText("");
            phase = n.path("phase").asText("");
            trigger = n.path("trigger").asText("");
            fromModel = n.path("from").asText("");
            toModel = n.path("to").asText("");
            decision = n.path("decision").asText("");

            detail = "session".equals(kind) && n.has("provider")
                    ? describe(provider, backend, configuredModel, version)
                    : n.path("args").asText("");
        }
    }

    /** Structured reading of a repository's own log. */
    public static List<Entry> recent(Path workDir, int days) {
        return workDir == null ? new ArrayList<>() : read(workDir.resolve(DIR), days);
    }

    /** For summing tokens or counts across every repository, read from the
     *  shared ledger. */
    public static List<Entry> ledger(int days) {
        Path dir = ledgerDir;
        return dir == null ? new ArrayList<>() : read(dir, days);
    }

    /**
     * Turns one {@code tools/call} into a line a person can recognise.
     *
     * <p>Short values are kept, long text is replaced by its length and
     * collections by their size.</p>
     */
    static String summariseArgs(JsonNode args) {
        if (args == null || !args.isObject() || args.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<String, JsonNode>> it = args.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(e.getKey()).append('=').append(summariseValue(e.getValue()));
        }
        return sb.toString();
    }

    /**
     * A value's shape, but a short one is kept, because "status=Done" is
     * worth more than "status=<4 chars>". Longer text stays replaced by its
     * length.
     */
    private static String summariseValue(JsonNode v) {
        if (v == null || v.isNull()) {
            return "null";
        }
        if (v.isArray()) {
            return "<" + v.size() + " items>";
        }
        if (v.isObject()) {
            return "<" + v.size() + " fields>";
        }
        String s = SecretScrubber.scrub(v.asText(""));
        if (s.length() > MAX_VALUE_CHARS) {
            return "<" + s.length() + " chars>";
        }
        return oneLine(s);
    }

    private static String oneLine(String s) {
        return s.replace('\n', ' ').replace('\r', ' ');
    }

    /** Cut down user-typed text for the log: scrubbed, one line, bounded, and
     *  blank stays blank. */
    static String content(String s, int max) {
        if (s == null || s.isBlank()) return "";
        String clean = oneLine(SecretScrubber.scrub(s.trim()));
        return clean.length() > max ? clean.substring(0, max) + "…" : clean;
    }

    /** "Codex CLI via OpenRouter (gpt-4o), jalriLor 1.0" — enough to say
     *  what actually did the work. Leaves the model out when the backend is
     *  the provider's own, rather than claiming one. */
    static String describe(String providerId, String backend, String model, String version) {
        StringBuilder sb = new StringBuilder(
                providerId == null || providerId.isBlank() ? "(unknown CLI)" : providerId);
        if (backend == null || backend.isBlank() || "default".equalsIgnoreCase(backend)) {
            sb.append(" with its own model");
        } else {
            sb.append(" via ").append(backend);
            if (model != null && !model.isBlank()) sb.append(" (").append(model).append(')');
        }
        String v = jalrilorVersion(version);
        if (!v.isEmpty()) sb.append(", jalriLor ").append(v);
        return sb.toString();
    }

    /** The jalriLor version that wrote a line, or empty when the recorded
     *  value is blank or a date rather than a version. */
    static String jalrilorVersion(String recorded) {
        if (recorded == null || recorded.isBlank()) return "";
        if (recorded.matches("\\d{4}-\\d{2}-\\d{2}")) return ""; // a date, not a version
        return recorded;
    }

    /**
     * Everything one launch did: the model it used and the tokens it spent.
     */
    public static final class SessionStat {
        public final String id;
        public final long startedMs;
        public final String what;

        /** The repository the launch was in. */
        public String repo = "";

        /** The CLI, kept apart from the model label so the table can show
         *  them separately. */
        public String provider = "";
        public String backend = "";
        public String configuredModel = "";

        public List<String> observedModels = List.of();
        public long input, cached, output;
        public boolean hasUsage;
        public int calls, errors;
        public long totalMs;

        /** Context-compaction events (pre-phase records). */
        public int compactions;
        /** Sub-agent starts seen in this session. */
        public int subagents;
        /** Tokens attributed to sub-agent runs. */
        public long subagentInput, subagentOutput;

        final int order;

        SessionStat(String id, long startedMs, String what, int order) {
            this.id = id;
            this.startedMs = startedMs;
            this.what = what;
            this.order = order;
        }

        public String modelLabel() {
            if (!observedModels.isEmpty()) return String.join(", ", observedModels);
            if (!configuredModel.isBlank()) return configuredModel + " (configured)";
            return provider.isEmpty() ? "(not recorded)" : "(" + provider + " default, not reported)";
        }
    }

    /** One row per launch, from the start record — which exists even when the
     *  CLI reported nothing, so a session with no recorded tokens is shown as
     *  one rather than silently merged with another's. Newest first. */
    public static List<SessionStat> bySession(List<Entry> entries) {
        Map<String, SessionStat> map = new LinkedHashMap<>();
        int[] order = {0};

        for (Entry e : entries) {
            if (!"session".equals(e.kind)) continue;
            SessionStat s = new SessionStat(e.session, e.atMs, e.detail, order[0]++);
            s.repo = e.repo;
            s.provider = e.provider;
            s.backend = e.backend;
            // With the provider's own backend the configured model name says nothing.
            s.configuredModel = "default".equalsIgnoreCase(e.backend) ? "" : e.configuredModel;
            map.put(e.session, s);
        }

        for (Entry e : entries) {
            if ("usage".equals(e.kind)) {
                SessionStat s = map.computeIfAbsent(e.session, k -> unnamed(k, e, order));
                s.observedModels = e.models;
                s.input = e.input;
                s.cached = e.cached;
                s.output = e.output;
                s.hasUsage = true;
            } else if ("compact".equals(e.kind) && "pre".equals(e.phase)) {
                SessionStat s = map.computeIfAbsent(e.session, k -> unnamed(k, e, order));
                s.compactions++;
            } else if ("subagent".equals(e.kind)) {
                SessionStat s = map.computeIfAbsent(e.session, k -> unnamed(k, e, order));
                if ("start".equals(e.event)) { s.subagents++; }
                else {
                    s.subagentInput += e.input;
                    s.subagentOutput += e.output;
                }
            } else if ("tool".equals(e.kind)) {
                SessionStat s = map.computeIfAbsent(e.session, k -> unnamed(k, e, order));
                s.calls++;
                s.totalMs += e.durationMs;
                if (!"ok".equals(e.outcome)) s.errors++;
            }
        }

        List<SessionStat> out = new ArrayList<>(map.values());
        out.sort(Comparator.comparingLong((SessionStat s) -> s.startedMs)
                .thenComparingInt(s -> s.order).reversed());
        return out;
    }

    /** A row for activity whose session has no start record among the
     *  entries read, so that activity is not lost. */
    private static SessionStat unnamed(String id, Entry e, int[] order) {
        SessionStat s = new SessionStat(id, e.atMs, "(before this log began)", order[0]++);
        s.repo = e.repo;
        return s;
    }

    /** Everything recorded about one tool, pooled across the entries read. */
    public static final class ToolStat {
        public final String tool;
        /** The owning repository in a cross-repo rollup, so two repositories that
         *  each ran extract_changes are not collapsed into one anonymous row. Empty
         *  when grouped by tool alone. */
        public final String repo;
        public int calls, errors;
        public long totalMs, resultChars;

        ToolStat(String tool) { this(tool, ""); }
        ToolStat(String tool, String repo) { this.tool = tool; this.repo = repo; }
        public long averageMs() { return calls == 0 ? 0 : totalMs / calls; }
    }

    /**
     * Roll the tool-call records in {@code entries} up into one row per tool,
     * busiest first.
     */
    public static List<ToolStat> byTool(List<Entry> entries) {
        return byTool(entries, false);
    }

    /**
     * Roll up tool-call records, optionally keeping the owning repository in the
     * key. The grouping decides whether two repositories that both ran a tool
     * collapse into one row or stay distinguishable.
     */
    public static List<ToolStat> byTool(List<Entry> entries, boolean perRepository) {
        Map<String, ToolStat> map = new LinkedHashMap<>();
        for (Entry e : entries) {
            if (!"tool".equals(e.kind) || e.tool.isEmpty()) continue;
            String repo = perRepository ? e.repo : "";
            ToolStat s = map.computeIfAbsent(repo + "\u0000" + e.tool, k -> new ToolStat(e.tool, repo));
            s.calls++;
            s.totalMs += e.durationMs;
            s.resultChars += e.resultChars;
            if (!"ok".equals(e.outcome)) s.errors++;
        }
        List<ToolStat> out = new ArrayList<>(map.values());
        out.sort(Comparator.comparingInt((ToolStat s) -> s.calls).reversed());
        return out;
    }

    public static String toCsv(List<ToolStat> stats) {
        // Only add the repository column when the rollup actually carries one, so the
        // single-repository export stays unchanged.
        boolean withRepo = stats.stream().anyMatch(s -> !s.repo.isEmpty());
        StringBuilder sb = new StringBuilder(withRepo ? "repository," : "")
                .append("tool,calls,errors,total_ms,average_ms,result_chars\n");
        for (ToolStat s : stats) {
            if (withRepo) sb.append(csv(s.repo)).append(',');
            sb.append(s.tool).append(',').append(s.calls).append(',').append(s.errors)
                    .append(',').append(s.totalMs).append(',').append(s.averageMs())
                    .append(',').append(s.resultChars).append('\n');
        }
        return sb.toString();
    }

    public static String sessionsToCsv(List<SessionStat> sessions) {
        StringBuilder sb = new StringBuilder("started_ms,cli_and_model,calls,errors,total_ms,"
                + "repository,cli,models,input_tokens,cached_tokens,output_tokens,"
                + "subagents,subagent_input_tokens,subagent_output_tokens,compactions\n");
        for (SessionStat s : sessions) {
            sb.append(s.startedMs).append(',').append(csv(s.what)).append(',')
                    .append(s.calls).append(',').append(s.errors).append(',')
                    .append(s.totalMs).append(',').append(csv(s.repo)).append(',')
                    .append(csv(s.provider)).append(',')
                    .append(csv(s.modelLabel())).append(',')
                    .append(s.hasUsage ? String.valueOf(s.input) : "").append(',')
                    .append(s.hasUsage ? String.valueOf(s.cached) : "").append(',')
                    .append(s.hasUsage ? String.valueOf(s.output) : "").append(',')
                    .append(s.subagents).append(',')
                    .append(s.subagentInput).append(',')
                    .append(s.subagentOutput).append(',')
                    .append(s.compactions).append('\n');
        }
        return sb.toString();
    }

    /** Quote a free-text field defensively: model names are not meant to hold
     *  commas or quotes, but a surprise in one should not shift its neighbours. */
    static String csv(String s) {
        return "\"" + (s == null ? "" : s.replace("\"", "'")) + "\"";
    }

    /** Start a session with no repository name or working directory. */
    public static void sessionStarted(String providerId, String modelBackend,
                                      String modelName, String version) {
        sessionStarted(providerId, modelBackend, modelName, version, "", null);
    }

    /** Start a session: a fresh session id, the repository later records are
     *  attributed to, and a session record describing the CLI and model. */
    public static void sessionStarted(String providerId, String modelBackend,
                                      String modelName, String version,
                                      String repositoryName, String workDir) {
        sessionId = Long.toHexString(System.currentTimeMillis()) + "-"
                + LAUNCHES.incrementAndGet();
        repository = repositoryName == null ? "" : repositoryName;
        ObjectNode n = MAPPER.createObjectNode();
        n.put("kind", "session");
        n.put("provider", providerId == null ? "" : providerId);
        n.put("backend", modelBackend == null ? "" : modelBackend);
        n.put("model", modelName == null ? "" : modelName);
        n.put("jalrilor", version == null ? "" : version);
        if (workDir != null && !workDir.isBlank()) n.put("workDir", workDir);
        // A readable description of what did the work.
        n.put("args", describe(providerId, modelBackend, modelName, version));
        append(n);
    }

    /**
     * Record one tool call.
     *
     * @param tool       the tool's name
     * @param args       the arguments as supplied (summarised, never stored raw)
     * @param outcome    "ok", or how the call failed
     * @param durationMs wall-clock time
     * @param resultChars size of the text returned, as a measure of weight
     */
    public static void toolCall(String tool, JsonNode args, String outcome,
                                long durationMs, int resultChars) {
        ObjectNode n = MAPPER.createObjectNode();
        n.put("kind", "tool");
        n.put("tool", tool == null ? "" : tool);
        n.put("args", summariseArgs(args));
        n.put("outcome", outcome);
        n.put("ms", durationMs);
        n.put("resultChars", resultChars);
        append(n);
    }

    /**
     * Record the token usage of a session, against the session id given.
     *
     * <p>Takes every model that was used, not one.</p>
     */
    public static void usage(String session, String repo, Collection<String> models,
                             long input, long cached, long output) {
        ObjectNode n = MAPPER.createObjectNode();
        n.put("kind", "usage");
        n.put("session", session == null ? "" : session);
        n.put("repo", repo == null ? "" : repo);
        ArrayNode arr = n.putArray("models");
        if (models != null) models.forEach(arr::add);
        n.put("input", input);
        n.put("cached", cached);
        n.put("output", output);
        append(n);
    }

    /**
     * Record a change in where a task stands — who moved it and why.
     *
     * <p>Deliberately not a full snapshot of the task: only the id, the event,
     * who caused it, a bounded title and note, and how long and how costly the
     * run was.</p>
     */
    public static void taskEvent(String taskId, String event, String by,
                                 String title, String note, long startMs, long nowMs) {
        ObjectNode n = MAPPER.createObjectNode();
        n.put("kind", "task");
        n.put("task", taskId);
        n.put("event", event);
        n.put("by", by);
        String t = content(title, MAX_TITLE_CHARS);
        if (!t.isEmpty()) n.put("title", t);
        String nt = content(note, MAX_TITLE_CHARS);
        if (!nt.isEmpty()) n.put("note", nt);
        // How long the run lasted, end to end.
        if (startMs > 0 && nowMs >= startMs) {
            n.put("elapsedMs", nowMs - startMs);
            // And what it cost in tokens, when a lookup is available.
            java.util.function.BiFunction<Long, Long, long[]> lookup = usageLookup;
            if (lookup != null) {
                try {
                    long[] u = lookup.apply(startMs, nowMs);
                    if (u != null && u.length == 3) {
                        n.put("input", u[0]);
                        n.put("cached", u[1]);
                        n.put("output", u[2]);
                    }
                } catch (RuntimeException e) {
                    // Cost is useful, not worth losing the lifecycle record
                    // over.
                    LOG.log(java.util.logging.Level.FINE, "token lookup failed", e);
                }
            }
        }
        append(n);
    }

    /**
     * One step of background work, with its elapsed time when known.
     */
    public static void jobEvent(String taskId, String jobId, String jobKind,
                                String event, long elapsedMs) {
        ObjectNode n = MAPPER.createObjectNode();
        n.put("kind", "job");
        n.put("task", taskId == null ? "" : taskId);
        n.put("job", jobId);
        n.put("jobKind", jobKind == null ? "" : jobKind);
        n.put("event", event);
        if (elapsedMs > 0) n.put("elapsedMs", elapsedMs);
        append(n);
    }

    /**
     * A context compaction — the vendor CLI trimmed its own conversation.
     *
     * @param phase   {@code "pre"} when it starts
     * @param trigger what caused it, or empty
     */
    public static void compaction(String phase, String trigger) {
        ObjectNode n = MAPPER.createObjectNode();
        n.put("kind", "compact");
        n.put("phase", phase);
        n.put("trigger", trigger == null ? "" : trigger);
        append(n);
    }

    /**
     * A vendor-agent run lifecycle event, with optional token counts.
     *
     * @param event  {@code "start"}, or another event carrying usage
     * @param models distinct model identifiers, if known; empty when unavailable
     * @param input  input tokens (0 when absent)
     * @param cached cached-input tokens (0 when absent)
     * @param output output tokens (0 when absent)
     */
    public static void subagent(String event, String agentType, String agentId,
                                String taskId, Collection<String> models,
                                long input, long cached, long output) {
        ObjectNode n = MAPPER.createObjectNode();
        n.put("kind", "subagent");
        n.put("event", event);
        n.put("agentType", agentType == null ? "" : agentType);
        n.put("agentId", agentId == null ? "" : agentId);
        if (taskId != null && !taskId.isEmpty()) n.put("task", taskId);
        if (models != null && !models.isEmpty()) {
            ArrayNode arr = n.putArray("models");
            models.forEach(arr::add);
        }
        // Token fields only when there is some input or output.
        if (input > 0 || output > 0) {
            n.put("input", input);
            n.put("cached", cached);
            n.put("output", output);
        }
        append(n);
    }

    /**
     * A model swap decision, recorded whatever the decision was.
     *
     * @param from     the model that was active before
     * @param to       the model that would replace it
     * @param decision what was decided
     * @param reason   why, or blank
     */
    public static void modelSwitch(String from, String to, String decision, String reason) {
        ObjectNode n = MAPPER.createObjectNode();
        n.put("kind", "model_switch");
        n.put("from", from == null ? "" : from);
        n.put("to", to == null ? "" : to);
        n.put("decision", decision);
        if (reason != null && !reason.isBlank()) n.put("note", reason);
        append(n);
    }

    private static synchronized void append(ObjectNode n) {
        n.put("at", System.currentTimeMillis());
        if (!n.has("session")) n.put("session", sessionId);
        if (!n.has("repo")) n.put("repo", repository);

        n.put("v", RECORD_VERSION);
        String line;
        try {
            line = MAPPER.writeValueAsString(n) + "\n";
        } catch (IOException e) {
            return; // never written so never readable
        }
        String day = LocalDate.now().format(DAY) + ".jsonl";

        // Two destinations: the repository copy and the shared ledger. A
        // failure of one does not stop the other being attempted.
        Path repoDir = repositoryDirectory();
        if (repoDir != null) appendLine(repoDir, day, line, false);

        Path ledger = ledgerDir;
        if (ledger != null) appendLine(ledger, day, line, true);
    }

    /**
     * Append one line to one file.
     *
     * <p>Locked for the ledger specifically: a shared path is where two
     * concurrent writers can actually collide.</p>
     */
    private static void appendLine(Path dir, String day, String line, boolean locked) {
        try {
            Files.createDirectories(dir);
            Path file = dir.resolve(day);
            boolean isNew = !Files.exists(file);
            byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
            try (FileChannel ch = FileChannel.open(file, StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
                FileLock lock = locked ? ch.lock() : null;
                try {
                    ByteBuffer buf = ByteBuffer.wrap(bytes);
                    while (buf.hasRemaining()) ch.write(buf);
                } finally {
                    if (lock != null) lock.release();
                }
            }
            if (isNew) prune(dir);
        } catch (IOException | RuntimeException e) {
            // A failed log write must never break the tool that succeeded.
            LOG.log(Level.FINE, "could not append to the audit log in " + dir, e);
        }
    }

    /** The repository's own copy, or null when its directory is not yet known. */
    private static Path repositoryDirectory() {
        String wd = Workspace.workingDir();
        return wd == null || wd.isBlank() ? null : Path.of(wd).resolve(DIR);
    }

    /**
     * Delete daily files older than the retention window. A file's age is
     * taken from the date in its name.
     */
    public static void prune(Path dir) {
        int keep = retentionDays;
        if (keep <= 0 || dir == null || !Files.isDirectory(dir)) return;
        LocalDate cutoff = LocalDate.now().minusDays(keep);
        try (Stream<Path> files = Files.list(dir)) {
            files.filter(p -> p.getFileName().toString().endsWith(".jsonl"))
                    .forEach(p -> {
                        try {
                            String name = p.getFileName().toString().replace(".jsonl", "");
                            LocalDate day = LocalDate.parse(name, DAY);
                            if (day.isBefore(cutoff)) Files.deleteIfExists(p);
                        } catch (Exception ignored) {
                            // A stray file in the directory is none of our business.
                        }
                    });
        } catch (IOException ignored) {/* left for the next write to retry */}
    }

    /**
     * Copy a repository's existing activity into the shared ledger, once.
     *
     * <p>Idempotent by marker: the working directory is listed in the marker
     * file after the import and skipped afterwards.</p>
     *
     * @return how many events were brought in (0 when already done)
     */
    public static synchronized int importRepositoryLog(Path workDir, String repositoryName) {
        Path ledger = ledgerDir;
        if (ledger == null || workDir == null) return 0;
        String key = workDir.toAbsolutePath().normalize().toString();
        Path marker = ledger.resolve(IMPORTED_MARKER);
        try {
            if (Files.isRegularFile(marker) && Files.readAllLines(marker, StandardCharsets.UTF_8)
                    .contains(key)) {
                return 0;
            }

            int copied = 0;
            // Every daily file the repository still has.
            Path source = workDir.resolve(DIR);
            if (Files.isDirectory(source)) {
                for (Path f : dayFiles(source, 0)) {
                    StringBuilder sb = new StringBuilder();
                    List<String> lines;
                    try {
                        lines = Files.readAllLines(f, StandardCharsets.UTF_8);
                    } catch (IOException unreadable) {
                        // An unreadable day is skipped, as read() does, so the days already
                        // copied are marked done and not copied again at the next launch.
                        continue;
                    }
                    for (String line : lines) {
                        JsonNode n = readObject(line);
                        if (n == null) continue;        // a torn line is not worth keeping
                        ObjectNode o = (ObjectNode) n;
                        // Records without a repository are attributed to this one.
                        if (o.path("repo").asText("").isEmpty()) {
                            o.put("repo", repositoryName == null ? "" : repositoryName);
                        }
                        sb.append(MAPPER.writeValueAsString(o)).append('\n');
                        copied++;
                    }
                    if (sb.length() > 0) {
                        appendLine(ledger, f.getFileName().toString(), sb.toString(), true);
                    }
                }
            }

            // Marked even when nothing was brought over: a repository with no
            // history yet should not be looked at again next launch either.
            Files.createDirectories(ledger);
            Files.writeString(marker, key + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return copied;
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.FINE, "could not import the audit log of " + workDir, e);
            return 0;
        }
    }

    /** The entries of the last {@code days} days (all when not positive), oldest first. */
    static List<Entry> read(Path dir, int days) {
        List<Entry> out = new ArrayList<>();
        if (dir == null || !Files.isDirectory(dir)) return out;
        for (Path f : dayFiles(dir, days)) {
            try {
                for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                    Entry e = parse(line);
                    if (e != null) out.add(e);
                }
            } catch (IOException ignored) {/* skip unreadable days */}
        }
        // By time rather than by name: day files cannot say which came first
        // within a day.
        out.sort(Comparator.comparingLong(e -> e.atMs));
        return out;
    }

    /**
     * The daily files within the window, oldest first.
     *
     * <p>Selection is by the date in the name, not the file's modification
     * time.</p>
     */
    private static List<Path> dayFiles(Path dir, int days) {
        List<Path> files = new ArrayList<>();
        LocalDate from = days <= 0 ? LocalDate.MIN
                : LocalDate.now(ZoneId.systemDefault()).minusDays(Math.max(0, days - 1));
        try (Stream<Path> s = Files.list(dir)) {
            s.filter(p -> p.getFileName().toString().endsWith(".jsonl"))
                    .sorted()   // the date-shaped name sorts chronologically
                    .forEach(p -> {
                        try {
                            String name = p.getFileName().toString().replace(".jsonl", "");
                            if (!LocalDate.parse(name, DAY).isBefore(from)) files.add(p);
                        } catch (Exception ignored) {
                            // Not an activity file; leave it alone.
                        }
                    });
        } catch (IOException ignored) {/* nothing readable */}
        return files;
    }

    private static JsonNode readObject(String line) {
        if (line == null || line.isBlank()) return null;
        try {
            JsonNode n = MAPPER.readTree(line);
            return n == null || !n.isObject() ? null : n;
        } catch (Exception e) {
            return null;    // a torn trailing line is expected, not an error
        }
    }

    /** Parse one JSON-lines record defensively; an unreadable line is skipped, not fatal. */
    static Entry parse(String line) {
        JsonNode n = readObject(line);
        return n == null ? null : new Entry(n);
    }

    /** Day, month, hours and minutes, or "-" when there is no time. */
    public static String when(long atMs) {
        if (atMs <= 0) return "-";
        return java.time.Instant.ofEpochMilli(atMs)
                .atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("d MMM HH:mm"));
    }
}
