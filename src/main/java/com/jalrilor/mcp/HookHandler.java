/*
 * Dispatches each hook event by its hook_event_name to a small handler that writes to the audit
 * log, fills the shared output object, or updates the task store. Subagent start and stop are
 * paired through a static agent-id map that is filled at start and drained at stop, so a stop only
 * finishes a job whose start this process saw. The model policy is a volatile field that setPolicy
 * replaces whole and modelSwitch reads once per event, so a reader never sees a half-built policy.
 * reset restores the open policy and clears the map.
 */
package com.jalrilor.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalrilor.tools.AuditLog;
import com.jalrilor.tools.Workspace;
import com.jalrilor.transcript.TokenUsage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Answers Claude Code hook events: logs compactions, re-adds the workspace after a
 * compaction, tracks subagents as jobs in the task store and enforces the configured
 * models on model switches.
 *
 * <p>Every branch fails open: an internal error is logged and the event gets an empty answer.
 */
public final class HookHandler {

    private static final Logger LOG = Logger.getLogger(HookHandler.class.getName());

    /**
     * Where Claude Code keeps its transcripts; subagent transcripts outside it are not read.
     * Overridable for tests.
     */
    static volatile Path claudeProjects =
            Path.of(System.getProperty("user.home"), ".claude", "projects");

    /** The workspace text re-added after compaction. */
    static volatile Supplier<String> workspaceText = Workspace::describe;

    /** agent_id -> job id, so SubagentStop finds the job its start created. */
    private static final Map<String, String> SUBAGENT_JOBS = new ConcurrentHashMap<>();

    private HookHandler() {
    }

    /** The model policy in force. */
    private static volatile Policy policy = Policy.open();

    /** Allowed main and fast model ids, lowercase. Empty = no model policy. */
    static final class Policy {
        /**
         * Only used to name the endpoint in the deny reason.
         */
        final String backend;
        /**
         * Compared with the trimmed, lowercased target model; an empty set makes modelSwitch allow
         * every switch.
         */
        final Set<String> allowed;

        Policy(String backend, Set<String> allowed) {
            this.backend = backend;
            this.allowed = allowed;
        }

        static Policy open() {
            return new Policy("default", Set.of());
        }
    }

    /**
     * Install the model policy. The default backend, or a missing model name, allows every model.
     */
    public static void setPolicy(String backend, String model, String fastModel) {
        // A null or blank backend, or "default" in any casing (e.g. "DEFAULT"), counts as the
        // vendor backend.
        boolean vendor = backend == null || backend.isBlank() || "default".equalsIgnoreCase(backend);
        // With no main model there is nothing to restrict, so the set stays empty; a non-vendor
        // backend name is still kept.
        if (vendor || model == null || model.isBlank()) {
            policy = new Policy(vendor ? "default" : backend, Set.of());
            return;
        }
        // Ids are trimmed and lowercased so the later comparison ignores case and spaces; e.g.
        // backend "local", model " Main-M ", fast "" gives {"main-m"}.
        Set<String> ids = new HashSet<>();
        ids.add(model.trim().toLowerCase(Locale.ROOT));
        if (fastModel != null && !fastModel.isBlank()) {
            ids.add(fastModel.trim().toLowerCase(Locale.ROOT));
        }
        // An immutable copy is published; identical main and fast ids collapse to one entry.
        policy = new Policy(backend, Set.copyOf(ids));
    }

    /**
     * Answer one hook event. The returned object is empty unless the event adds output to it.
     */
    public static ObjectNode handle(JsonNode in, ObjectMapper mapper) {
        // Created before validation so every path, including non-object input and a caught
        // exception, returns a node the caller can serialize.
        ObjectNode out = mapper.createObjectNode();
        if (in == null || !in.isObject()) {
            return out;
        }
        try {
            // A missing event name becomes "", which falls to the default branch and leaves the
            // answer empty.
            switch (in.path("hook_event_name").asText("")) {
                case "PreCompact" -> AuditLog.compaction("pre", in.path("trigger").asText(""));
                case "PostCompact" -> AuditLog.compaction("post", in.path("trigger").asText(""));
                case "SessionStart" -> {
                    // Only after compaction.
                    if ("compact".equals(in.path("source").asText(""))) {
                        // The supplier is called only here, so the workspace is described fresh at
                        // each post-compaction start.
                        context(out, "SessionStart", "jalriLor workspace (re-added after the"
                                + " context was compacted):\n" + workspaceText.get());
                    }
                }
                case "SubagentStart" -> subagentStarted(in);
                case "SubagentStop" -> subagentStopped(in);
                case "PreModelSwitch" -> modelSwitch(in, out);
                default -> {
                }
            }
        } catch (RuntimeException e) {
            // Output already put into out before the failure is still returned.
            LOG.log(Level.FINE, "hook handling failed", e);
        }
        return out;
    }

    /**
     * The hook caller reads extra model context from this hookSpecificOutput object, which names
     * the event it answers.
     */
    private static void context(ObjectNode out, String event, String text) {
        ObjectNode h = out.putObject("hookSpecificOutput");
        h.put("hookEventName", event);
        h.put("additionalContext", text);
    }

    /** The current task store, or null. */
    private static com.jalrilor.tools.TaskStore store() {
        return com.jalrilor.tools.TaskStore.current(Workspace.workingDir());
    }

    private static void subagentStarted(JsonNode in) {
        String type = in.path("agent_type").asText("");
        String agentId = in.path("agent_id").asText("");
        com.jalrilor.tools.TaskStore ts = store();
        long now = System.currentTimeMillis();
        // Without a task store no job is created and nothing is mapped; the start is still logged
        // with an empty task.
        com.jalrilor.tools.TaskModel.Job job = ts == null ? null
                : ts.startSubagent(type, now);
        String task = "";
        if (job != null) {
            // An empty agent id could never be matched at stop, so subagentStopped will not finish
            // this job.
            if (!agentId.isEmpty()) {
                SUBAGENT_JOBS.put(agentId, job.id);
            }
            task = ts.taskOfJob(job.id);
        }
        // Token counts are zero here because usage is only known from the transcript at stop.
        AuditLog.subagent("start", type, agentId, task, null, 0, 0, 0);
    }

    private static void subagentStopped(JsonNode in) {
        String type = in.path("agent_type").asText("");
        String agentId = in.path("agent_id").asText("");
        TokenUsage.Parsed parsed =
                transcript(in.path("agent_transcript_path").asText(""));
        TokenUsage.Totals t = parsed == null ? new TokenUsage.Totals()
                : TokenUsage.sum(parsed.records, 0, 0);

        String taskTitle = "";
        // remove rather than get, so a repeated stop for the same agent finds no job and cannot
        // finish it twice.
        String jobId = agentId.isEmpty() ? null : SUBAGENT_JOBS.remove(agentId);
        com.jalrilor.tools.TaskStore ts = store();
        if (jobId != null && ts != null) {
            taskTitle = ts.taskOfJob(jobId);
            // Every stop is recorded as SUCCESS; the note is "in X, out Y" with compacted counts
            // only when usage is available, else empty.
            ts.finishJob(jobId, com.jalrilor.tools.TaskModel.JobStatus.SUCCESS,
                    t.available ? "in " + TokenUsage.compact(t.input)
                        + ", out " + TokenUsage.compact(t.output) : "",
                    System.currentTimeMillis());
        }
        AuditLog.subagent("stop", type, agentId, taskTitle,
                parsed == null ? null : parsed.models, t.input, t.cached, t.output);
    }

    /** Parse a subagent transcript; only a .jsonl file under {@link #claudeProjects} is read. */
    static TokenUsage.Parsed transcript(String agentTranscriptPath) {
        if (agentTranscriptPath == null || agentTranscriptPath.isBlank()) {
            return null;
        }
        try {
            // Normalising before startsWith resolves ".." segments, so <projects>/../x lands
            // outside the tree and is refused.
            Path p = Path.of(agentTranscriptPath).toAbsolutePath().normalize();
            if (!p.startsWith(claudeProjects.toAbsolutePath().normalize())
                    || !Files.isRegularFile(p)
                    || !p.getFileName().toString().endsWith(".jsonl")) {
                return null;
            }
            // The whole file is read into memory as UTF-8 lines before parsing.
            return TokenUsage.parse("claude", Files.readAllLines(p, StandardCharsets.UTF_8));
        } catch (Exception ex) {
            LOG.log(Level.FINE, "subagent transcript unreadable", ex);
            return null;
        }
    }

    private static void modelSwitch(JsonNode in, ObjectNode out) {
        String from = in.path("from_model").asText("");
        String to = in.path("to_model").asText("");
        Policy p = policy;
        // Example: allowed {"main-m"} and to " MAIN-M" becomes "main-m" and is allowed; an empty
        // to_model is denied whenever a policy is set.
        if (p.allowed.isEmpty() || p.allowed.contains(to.trim().toLowerCase(Locale.ROOT))) {
            AuditLog.modelSwitch(from, to, "allow", null);
            return;
        }
        // The reason lists the backend and every allowed id so the user sees what to configure.
        String reason = "jalriLor allows only the models configured in Preferences for this "
                + p.backend + " endpoint (" + String.join(", ", p.allowed) + "). To use "
                + to + ", set it as the Model name or Fast model in Settings > Preferences >"
                + " jalriLor and start a New Session, so the launch check records the change.";
        AuditLog.modelSwitch(from, to, "deny", reason);
        // Only a denial writes output; an allowed switch leaves out empty.
        ObjectNode h = out.putObject("hookSpecificOutput");
        h.put("hookEventName", "PreModelSwitch");
        h.put("permissionDecision", "deny");
        h.put("permissionDecisionReason", reason);
    }

    /**
     * claudeProjects and workspaceText are not restored here.
     */
    static void reset() {
        policy = Policy.open();
        SUBAGENT_JOBS.clear();
    }
}
