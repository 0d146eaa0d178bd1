package com.jalrilor.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pure data + the JSON form of the task store. {@link TaskStore} decides policy
 * and persistence; this class is the shape, the enums and the (de)serialization -
 * nothing else.
 */
public final class TaskModel {

    /** Schema version written into tasks.json. */
    public static final int VERSION = 1;

    /** Job kinds prefixed with this belong to subagent spawns. */
    public static final String SUBAGENT_PREFIX = "subagent:";

    /**
     * One shared mapper. Jackson's ObjectMapper is thread-safe once configured, and it is never
     * reconfigured here.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private TaskModel() {}

    public enum TaskStatus {
        PENDING, ACTIVE, DONE, CANCELLED, FAILED;

        public boolean isOpen() { return this == PENDING || this == ACTIVE; }

        /**
         * Case and surrounding blanks are ignored, and Locale.ROOT keeps upper-casing independent
         * of the default locale. A null, blank or unknown value reads as PENDING, so the task
         * counts as open.
         */
        static TaskStatus of(String s) {
            try { return TaskStatus.valueOf(s == null ? "" : s.trim().toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException e) { return PENDING; }
        }
    }

    public enum JobStatus {
        RUNNING, SUCCESS, ERROR, TIMEOUT, CANCELLED;

        public boolean isFinished() { return this != RUNNING; }

        /**
         * A null, blank or unknown value reads as RUNNING, so such a job shows as running in
         * listings and in TaskStore.runningJob.
         */
        static JobStatus of(String s) {
            try { return JobStatus.valueOf(s == null ? "" : s.trim().toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException e) { return RUNNING; }
        }
    }

    /** One run or subagent spawn within a task. */
    public static final class Job {
        public final String id;       // j1, j2, ... - unique across the file
        public final String kind;     // e.g. subagent:<type>
        public JobStatus status = JobStatus.RUNNING;
        public long startedMs;
        public long endedMs;          // 0 while running
        public String result = "";

        public Job(String id, String kind, long startedMs) {
            this.id = id;
            this.kind = kind;
            this.startedMs = startedMs;
        }

        /** Wall time; a running job measures against {@code nowMs}. */
        public long elapsedMs(long nowMs) { return (endedMs > 0 ? endedMs : nowMs) - startedMs; }

        public boolean isSubagent() { return isSubagentKind(kind); }

        /** Does a job kind belong to the subagent namespace? */
        public static boolean isSubagentKind(String kind) { return kind != null && kind.startsWith(SUBAGENT_PREFIX); }
    }

    /** One work item. Changed either by the agent or by the user. */
    public static final class Task {
        public final String id;                 // t1, t2, ...
        public String title;
        public TaskStatus status = TaskStatus.ACTIVE;
        public long createdMs;
        public long startedMs;
        public long endedMs;                    // 0 while open
        public String note = "";
        public boolean userChangePending;       // signal to the agent: a user status change waits
        public final List<Job> jobs = new ArrayList<>();

        public Task(String id, String title, long createdMs) {
            this.id = id;
            this.title = title;
            this.createdMs = createdMs;
            // A new task starts when it is created. fromJson may overwrite startedMs afterwards.
            this.startedMs = createdMs;
        }

        /**
         * An endedMs of 0 means still open. A reopened task keeps its original startedMs, so its
         * elapsed time includes the time it spent closed.
         */
        public long elapsedMs(long nowMs) { return (endedMs > 0 ? endedMs : nowMs) - startedMs; }

        public Job job(String jobId) {
            for (Job j : jobs) {
                // This is an exact, case-sensitive match, unlike TaskStore.task.
                if (j.id.equals(jobId)) return j;
            }
            return null;
        }
    }

    /** "23s" / "5m 12s" / "1h 03m". */
    public static String elapsed(long ms) {
        // Zero or negative durations print as "-". Durations of 1 to 999 ms truncate to "0s".
        if (ms <= 0) return "-";
        long total = ms / 1000;
        long h = total / 3600;
        long m = (total % 3600) / 60;
        long s = total % 60;
        // Seconds are dropped once hours show: 3,723,000 ms is 3723 s, so h=1 and m=2, giving "1h
        // 02m". 312,000 ms gives "5m 12s".
        if (h > 0) return h + "h " + String.format("%02d", m) + "m";
        if (m > 0) return m + "m " + String.format("%02d", s) + "s";
        return s + "s";
    }

    /** Serialize tasks + counters to the tasks.json form. */
    public static String toJson(List<Task> tasks, int nextTaskNumber, int nextJobNumber) {
        ObjectNode root = MAPPER.createObjectNode();
        root.put("version", VERSION);
        root.put("nextTask", nextTaskNumber);
        root.put("nextJob", nextJobNumber);
        ArrayNode arr = root.putArray("tasks");
        for (Task t : tasks) {
            ObjectNode n = arr.addObject();
            n.put("id", t.id);
            n.put("title", t.title);
            n.put("status", t.status.name());
            n.put("created", t.createdMs);
            n.put("started", t.startedMs);
            n.put("ended", t.endedMs);
            n.put("note", t.note);
            n.put("userChangePending", t.userChangePending);
            ArrayNode js = n.putArray("jobs");
            for (Job j : t.jobs) {
                ObjectNode jn = js.addObject();
                jn.put("id", j.id);
                jn.put("kind", j.kind);
                jn.put("status", j.status.name());
                jn.put("started", j.startedMs);
                jn.put("ended", j.endedMs);
                jn.put("result", j.result);
            }
        }
        try {
            return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(root);
        } catch (Exception e) {
            // This fallback holds no tasks and no counters, so fromJson reads both counters back
            // as 1.
            return "{\"version\":" + VERSION + ",\"tasks\":[]}";
        }
    }

    /** Parsed file content; unknown fields and enum values degrade gracefully. */
    public static final class Parsed {
        public final List<Task> tasks;
        public final int nextTaskNumber;
        public final int nextJobNumber;

        Parsed(List<Task> tasks, int nextTaskNumber, int nextJobNumber) {
            this.tasks = tasks;
            this.nextTaskNumber = nextTaskNumber;
            this.nextJobNumber = nextJobNumber;
        }
    }

    /** A blank or unreadable file yields an empty store, never an exception. */
    public static Parsed fromJson(String json) {
        List<Task> tasks = new ArrayList<>();
        int nextTask = 1;
        int nextJob = 1;
        // Null or blank input gives an empty store with both counters at 1.
        if (json == null || json.isBlank()) return new Parsed(tasks, nextTask, nextJob);
        // Any failure inside this block discards everything parsed so far, including valid
        // entries, and both counters restart at 1.
        try {
            JsonNode root = MAPPER.readTree(json);
            // A missing, non-numeric or sub-1 counter becomes 1.
            nextTask = Math.max(1, root.path("nextTask").asInt(1));
            nextJob = Math.max(1, root.path("nextJob").asInt(1));
            for (JsonNode n : root.path("tasks")) {
                String id = n.path("id").asText("");
                // Entries without an id are skipped. Jobs below get the same treatment.
                if (id.isEmpty()) continue;
                Task t = new Task(id, n.path("title").asText(""), n.path("created").asLong(0));
                t.status = TaskStatus.of(n.path("status").asText());
                // A missing start time falls back to the creation time, as in the Task
                // constructor.
                t.startedMs = n.path("started").asLong(t.createdMs);
                t.endedMs = n.path("ended").asLong(0);
                t.note = n.path("note").asText("");
                t.userChangePending = n.path("userChangePending").asBoolean(false);
                for (JsonNode jn : n.path("jobs")) {
                    String jid = jn.path("id").asText("");
                    if (jid.isEmpty()) continue;
                    Job j = new Job(jid, jn.path("kind").asText(""), jn.path("started").asLong(0));
                    j.status = JobStatus.of(jn.path("status").asText());
                    j.endedMs = jn.path("ended").asLong(0);
                    j.result = jn.path("result").asText("");
                    t.jobs.add(j);
                }
                tasks.add(t);
            }
        } catch (Exception ignore) {
            // A corrupt tasks.json must not break the tools
            return new Parsed(new ArrayList<>(), 1, 1);
        }
        return new Parsed(tasks, nextTask, nextJob);
    }
}
