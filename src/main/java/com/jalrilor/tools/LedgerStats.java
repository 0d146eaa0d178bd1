package com.jalrilor.tools;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Aggregates the ledger for the cost dashboard - pure functions over value types,
 * no Swing and no RapidMiner APIs.
 *
 * <p>Task histories are rebuilt from the ledger's task and job entries in one pass
 * by {@link #tasks(List)}. Model and CLI breakdowns group session figures by the
 * label {@link AuditLog.SessionStat#modelLabel()} or by the recorded provider.
 */
public final class LedgerStats {

    private LedgerStats() {
    }

    /**
     * Narrows {@code entries} to one repository. A null or empty {@code repo} keeps
     * everything.
     */
    public static List<AuditLog.Entry> forRepository(List<AuditLog.Entry> entries, String repo) {
        if (repo == null || repo.isEmpty()) {
            return entries;
        }
        List<AuditLog.Entry> out = new java.util.ArrayList<>();
        for (AuditLog.Entry e : entries) {
            if (repo.equals(e.repo)) {
                out.add(e);
            }
        }
        return out;
    }

    // ------------------------------------------------------------------
    //  Breakdown tables (models / CLIs)
    // ------------------------------------------------------------------

    /** One breakdown-table row. */
    public static final class GroupStat {
        public final String key;
        /** Sessions grouped under this key. */
        public int sessions;
        /** Of those, sessions that carried a usage reading. */
        public int sessionsWithUsage;
        public long input;
        public long cached;
        public long output;
        public int calls;
        public int errors;

        GroupStat(String key) {
            this.key = key;
        }

        /** Share of failed calls, as a whole percentage - a rounded figure beside the raw numbers. */
        public int failurePercent() {
            return calls == 0 ? 0 : (int) Math.round((100.0 * errors) / calls);
        }
    }

    public static List<GroupStat> byModel(List<AuditLog.SessionStat> sessions) {
        return group(sessions, AuditLog.SessionStat::modelLabel);
    }

    public static List<GroupStat> byCli(List<AuditLog.SessionStat> sessions) {
        return group(sessions, s -> s.provider.isEmpty() ? "(not recorded)" : s.provider);
    }

    private static List<GroupStat> group(List<AuditLog.SessionStat> sessions,
                                         Function<AuditLog.SessionStat, String> key) {
        Map<String, GroupStat> map = new LinkedHashMap<>();
        for (AuditLog.SessionStat s : sessions) {
            GroupStat g = map.computeIfAbsent(key.apply(s), GroupStat::new);
            g.sessions++;
            g.calls += s.calls;
            g.errors += s.errors;
            if (s.hasUsage) {
                g.sessionsWithUsage++;
                g.input += s.input;
                g.cached += s.cached;
                g.output += s.output;
            }
        }
        List<GroupStat> out = new ArrayList<>(map.values());
        // Most sessions first, then most calls.
        out.sort(Comparator.comparingInt((GroupStat g) -> g.sessions)
                .thenComparingInt(g -> g.calls)
                .reversed());
        return out;
    }

    public static String groupsToCsv(String keyName, List<GroupStat> groups) {
        StringBuilder sb = new StringBuilder(keyName)
                .append(",sessions,sessions_with_usage,input_tokens,cached_tokens,output_tokens,calls,errors\n");
        for (GroupStat g : groups) {
            sb.append(AuditLog.csv(g.key))
                    .append(',').append(g.sessions)
                    .append(',').append(g.sessionsWithUsage)
                    .append(',').append(g.input)
                    .append(',').append(g.cached)
                    .append(',').append(g.output)
                    .append(',').append(g.calls)
                    .append(',').append(g.errors)
                    .append('\n');
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------
    //  Task history
    // ------------------------------------------------------------------

    /**
     * One transition on a task's history. {@code event} is the task event, or
     * {@code "job:<event>"} for a job entry.
     */
    public static final class Transition {
        public final long atMs;
        public final String event;
        /** Who made a task event; empty for job events. */
        public final String by;
        public final String note;

        Transition(long atMs, String event, String by, String note) {
            this.atMs = atMs;
            this.event = event;
            this.by = by;
            this.note = note;
        }
    }

    /**
     * One task, folded from its ledger events. {@code elapsedMs} and
     * {@code input}/{@code output} come from the closing event - {@link #hasTokens}
     * tells a real 0 apart from an unknown reading.
     */
    public static final class TaskHistory {
        public final String repo;
        public final String task;
        public String title = "";
        public String session = "";
        public long createdMs;
        /** Terminal event time; 0 while the task is still open. */
        public long closedMs;
        public String status = "open";
        public long elapsedMs;
        public long input;
        public long output;
        public boolean hasTokens;
        /** Job runs started during this task, not counting sub-agent jobs. */
        public int jobs;
        public final List<Transition> transitions = new ArrayList<>();

        TaskHistory(String repo, String task) {
            this.repo = repo;
            this.task = task;
        }

        /** Number of task transitions, not counting moves and job events. */
        public int stages() {
            int n = 0;
            for (Transition t : transitions) {
                if (!"moved".equals(t.event) && !t.event.startsWith("job:")) {
                    n++;
                }
            }
            return n;
        }
    }

    /**
     * Replays the ledger into one history per (repository, task), most recently
     * created first.
     */
    public static List<TaskHistory> tasks(List<AuditLog.Entry> entries) {
        Map<String, TaskHistory> map = new LinkedHashMap<>();
        for (AuditLog.Entry e : entries) {
            boolean task = "task".equals(e.kind);
            boolean job = "job".equals(e.kind);
            if (!task && !job) {
                continue;
            }
            if (e.task.isEmpty()) {
                continue;
            }
            TaskHistory h = map.computeIfAbsent(e.repo + "\u0000" + e.task,
                    k -> new TaskHistory(e.repo, e.task));
            if (job) {
                h.transitions.add(new Transition(e.atMs, "job:" + e.event, "",
                        e.job + " " + e.jobKind));
                // Count a run once, at its start.
                if ("started".equals(e.event)
                        && !TaskModel.Job.isSubagentKind(e.jobKind)) {
                    h.jobs++;
                }
                continue;
            }
            h.transitions.add(new Transition(e.atMs, e.event, e.by, e.note));
            switch (e.event) {
                case "created":
                    h.createdMs = e.atMs;
                    h.session = e.session;
                    if (!e.title.isEmpty()) {
                        h.title = e.title;
                    }
                    h.status = "active";
                    h.closedMs = 0;
                    break;
                case "done":
                case "failed":
                case "cancelled":
                    h.status = e.event;
                    h.closedMs = e.atMs;
                    if (e.elapsedMs > 0) {
                        h.elapsedMs = e.elapsedMs;
                    }
                    if (e.input > 0 || e.output > 0) {
                        h.input = e.input;
                        h.output = e.output;
                        h.hasTokens = true;
                    }
                    break;
                case "moved":
                    break; // status unchanged, history only
                default:
                    h.status = "reopened".equals(e.event)
                            ? "open" : e.event;
                    h.closedMs = 0;
                    break;
            }
            if (h.createdMs == 0) {
                // A journal that lost the creation line still orders its history.
                h.createdMs = e.atMs;
            }
        }
        List<TaskHistory> out = new ArrayList<>(map.values());
        out.sort(Comparator.comparingLong((TaskHistory h) -> h.createdMs).reversed());
        return out;
    }

    public static String tasksToCsv(List<TaskHistory> tasks) {
        StringBuilder sb = new StringBuilder("repository,task,title,created_ms,closed_ms,status,stages,runs,"
                + "elapsed_ms,input_tokens,output_tokens\n");
        for (TaskHistory h : tasks) {
            sb.append(AuditLog.csv(h.repo)).append(',')
                    .append(h.task).append(',')
                    .append(AuditLog.csv(h.title)).append(',')
                    .append(h.createdMs).append(',')
                    .append(h.closedMs).append(',')
                    .append(h.status).append(',')
                    .append(h.stages()).append(',')
                    .append(h.jobs).append(',')
                    .append(h.elapsedMs).append(',')
                    .append(h.hasTokens ? String.valueOf(h.input) : "").append(',')
                    .append(h.hasTokens ? String.valueOf(h.output) : "")
                    .append('\n');
        }
        return sb.toString();
    }
}
