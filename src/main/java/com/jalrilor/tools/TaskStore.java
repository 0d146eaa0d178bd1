package com.jalrilor.tools;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The aggregate root for the work tracking. Mutable, but every mutation holds
 * the object monitor and leaves {@code tasks.json} behind atomically, unless
 * the file was there but could not be read. The
 * current store follows the working directory: a different directory loads a
 * fresh store, and no directory yields none.
 */
public final class TaskStore {

    private static final Logger LOG = Logger.getLogger(TaskStore.class.getName());

    /** On-disk home, relative to the working directory. */
    static final String DIR = ".jalrilor";
    static final String FILE = "tasks.json";

    /** Tasks kept at most; oldest closed tasks are dropped first. */
    static final int MAX_TASKS = 200;

    /** Origin of an event, for the audit log. */
    static final String BY_AGENT = "agent";
    static final String BY_USER = "user";

    /** The file this instance reads and writes. */
    private final Path file;

    /**
     * Stored order is list position. New tasks are appended, and userMove can reorder them.
     * "Oldest" and "newest" in this class mean position, not timestamps.
     */
    private final List<TaskModel.Task> tasks = new ArrayList<>();
    private int nextTaskNumber = 1;
    private int nextJobNumber = 1;
    /** Set when tasks.json exists but could not be read; the file is then never overwritten. */
    private boolean unreadable;

    private TaskStore(Path file) {
        this.file = file;
    }

    /** An instance bound to an explicit directory. */
    public static TaskStore forDirectory(Path dir) {
        TaskStore store = new TaskStore(dir.resolve(DIR).resolve(FILE));
        store.load();
        return store;
    }

    /**
     * Only one store is cached at a time. Switching directories replaces it, and callers still
     * holding the old instance keep writing its file.
     */
    private static volatile TaskStore current;

    /** The store of the current working directory; {@code null} when none is set. */
    public static synchronized TaskStore current(String workingDir) {
        if (workingDir == null || workingDir.isBlank()) return null;
        // Paths are compared as resolved, without normalization, so "a/../b" and "b" load separate
        // stores.
        Path wanted = Path.of(workingDir).resolve(DIR).resolve(FILE);
        TaskStore existing = current;
        if (existing == null || !existing.file.equals(wanted)) {
            existing = new TaskStore(wanted);
            existing.load();
            current = existing;
        }
        return existing;
    }

    public Path file() { return file; }

    private void load() {
        try {
            // A missing file leaves the store empty with both counters at 1.
            if (!Files.isRegularFile(file)) return;
            TaskModel.Parsed parsed = TaskModel.fromJson(Files.readString(file, StandardCharsets.UTF_8));
            // State is replaced only after the read succeeds. fromJson never throws, so a corrupt
            // file loads as an empty store, and the next save overwrites it.
            tasks.clear();
            tasks.addAll(parsed.tasks);
            nextTaskNumber = parsed.nextTaskNumber;
            nextJobNumber = parsed.nextJobNumber;
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.FINE, "tasks.json unreadable, starting empty", e);
            unreadable = true;
        }
    }

    /** Atomic write (temp sibling, then move). */
    private void save() {
        if (unreadable) return;
        try {
            Files.createDirectories(file.getParent());
            // The temp file has a fixed name beside tasks.json, so the move stays within one
            // directory.
            Path tmp = file.resolveSibling(FILE + ".tmp");
            Files.writeString(tmp, TaskModel.toJson(tasks, nextTaskNumber, nextJobNumber),
                    StandardCharsets.UTF_8);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // This runs when the filesystem refuses ATOMIC_MOVE. The plain replace gives no
                // atomicity guarantee.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException e) {
            // A failed write is only logged. The in-memory change stays, and callers are not told.
            LOG.log(Level.WARNING, "could not write " + file, e);
        }
    }

    /** Drop the oldest closed tasks until within {@link #MAX_TASKS}; open tasks are kept. */
    private void prune() {
        // The victim is the closed task with the lowest index, so a closed task the user moved to
        // the top is dropped first. If every task is open, the list stays above MAX_TASKS.
        while (tasks.size() > MAX_TASKS) {
            int victim = -1;
            for (int i = 0; i < tasks.size(); i++) {
                if (!tasks.get(i).status.isOpen()) {
                    victim = i;
                    break;
                }
            }
            if (victim < 0) return; // nothing closed to drop
            tasks.remove(victim);
        }
    }

    /** Start a new active task. Returns it for logging. */
    public synchronized TaskModel.Task startTask(String title, long nowMs) {
        // Post-increment: with nextTaskNumber 7, the task gets "t7" and the counter becomes 8. Any
        // earlier active task stays active.
        TaskModel.Task t = new TaskModel.Task("t" + nextTaskNumber++,
                title == null ? "" : title.trim(), nowMs);
        tasks.add(t);
        // The new task is ACTIVE, so prune never removes it.
        prune();
        save();
        AuditLog.taskEvent(t.id, "created", BY_AGENT, t.title, null, 0, nowMs);
        return t;
    }

    /** The single active task, or {@code null}. Defensive: two active tasks resolve to the newest. */
    public synchronized TaskModel.Task activeTask() {
        // This scans from the end, so several ACTIVE tasks resolve to the last one in list order.
        for (int i = tasks.size() - 1; i >= 0; i--) {
            if (tasks.get(i).status == TaskModel.TaskStatus.ACTIVE) return tasks.get(i);
        }
        return null;
    }

    /** Task by id (case-insensitive), or {@code null}. */
    public synchronized TaskModel.Task task(String id) {
        for (TaskModel.Task t : tasks) {
            // equalsIgnoreCase(null) is false, so a null id finds nothing.
            if (t.id.equalsIgnoreCase(id)) return t;
        }
        return null;
    }

    /** Close a task with the given status, recording a non-blank note. */
    public synchronized TaskModel.Task closeTask(String id, TaskModel.TaskStatus status,
                                                 String note, long nowMs) {
        TaskModel.Task t = task(id);
        if (t == null) return null;
        // Any status is accepted, including open ones. The task's running jobs are left as they
        // are, and userChangePending is not touched.
        t.status = status;
        t.endedMs = nowMs;
        // A blank note keeps the previous one. The audit call below receives the note untrimmed,
        // possibly null.
        if (note != null && !note.isBlank()) t.note = note.trim();
        save();
        AuditLog.taskEvent(t.id, event(status), BY_AGENT, null, note, t.startedMs, nowMs);
        return t;
    }

    /**
     * Open a job in the active task; without one, a task is started implicitly
     * and takes the job's kind as its title.
     */
    public synchronized TaskModel.Job startJob(String kind, long nowMs) {
        TaskModel.Task t = activeTask();
        // Java monitors are reentrant, so this nested call does not block. startTask saves and
        // logs "created" itself, then this method saves again.
        if (t == null) t = startTask(kind, nowMs);
        TaskModel.Job j = new TaskModel.Job("j" + nextJobNumber++, kind, nowMs);
        t.jobs.add(j);
        save();
        AuditLog.jobEvent(t.id, j.id, kind, "started", 0);
        return j;
    }

    /** Find a job by id across all tasks, or {@code null}. */
    public synchronized TaskModel.Job job(String jobId) {
        for (TaskModel.Task t : tasks) {
            TaskModel.Job j = t.job(jobId);
            if (j != null) return j;
        }
        return null;
    }

    /** Record a job's outcome. */
    public synchronized TaskModel.Job finishJob(String jobId, TaskModel.JobStatus status,
                                                String result, long nowMs) {
        TaskModel.Job j = job(jobId);
        if (j == null) return null;
        j.status = status;
        j.endedMs = nowMs;
        // Finishing an already finished job overwrites its status, end time and result.
        j.result = result == null ? "" : result.trim();
        save();
        // taskOf takes the first match, which relies on job ids being unique across tasks.
        AuditLog.jobEvent(taskOf(jobId), j.id, j.kind, jobEvent(status), j.elapsedMs(nowMs));
        return j;
    }

    /**
     * Subagent spawn hook: opens a running job of kind {@code subagent:<agentType>}
     * in the active task. A spawn without an active task is not tracked
     * (returns {@code null}).
     */
    public synchronized TaskModel.Job startSubagent(String agentType, long nowMs) {
        TaskModel.Task t = activeTask();
        // Unlike startJob, no task is started implicitly here.
        if (t == null) return null;
        TaskModel.Job j = new TaskModel.Job("j" + nextJobNumber++,
                TaskModel.SUBAGENT_PREFIX + (agentType == null ? "" : agentType), nowMs);
        t.jobs.add(j);
        save();
        AuditLog.jobEvent(t.id, j.id, j.kind, "started", 0);
        return j;
    }

    /** The id of the task owning a job, or "" - for audit enrichment. */
    public synchronized String taskOfJob(String jobId) {
        return taskOf(jobId);
    }

    /** The first running job that is not a subagent, or {@code null}. */
    public synchronized TaskModel.Job runningJob() {
        for (TaskModel.Task t : tasks) {
            for (TaskModel.Job j : t.jobs) {
                // This returns the first match in list order. Subagent jobs are skipped even while
                // running.
                if (j.status == TaskModel.JobStatus.RUNNING && !j.isSubagent()) return j;
            }
        }
        return null;
    }

    // ------------------------------------------------------------ user actions

    /** UI status change (cancel/fail/done/reopen); sets the user-change signal. */
    public synchronized void userSetStatus(String id, TaskModel.TaskStatus status, long nowMs) {
        TaskModel.Task t = task(id);
        // Setting the current status again is a no-op and raises no signal.
        if (t == null || t.status == status) return;
        boolean reopened = status.isOpen() && !t.status.isOpen();
        t.status = status;
        // Reopening clears endedMs but keeps startedMs, so elapsed time counts from the first
        // start.
        t.endedMs = status.isOpen() ? 0 : nowMs;
        t.userChangePending = true;
        save();
        AuditLog.taskEvent(t.id, reopened ? "reopened" : event(status), BY_USER, null, null,
                status.isOpen() ? 0 : t.startedMs, nowMs);
    }

    /** UI reordering by {@code delta} positions; out-of-range moves are ignored. */
    public synchronized void userMove(String id, int delta) {
        int i = -1;
        for (int k = 0; k < tasks.size(); k++) {
            if (tasks.get(k).id.equalsIgnoreCase(id)) {
                i = k;
                break;
            }
        }
        // Example: with five tasks, the task at index 1 and delta -1 give target 0. A delta of 0
        // removes and reinserts in place, yet still saves and logs.
        int target = i + delta;
        if (i < 0 || target < 0 || target >= tasks.size()) return;
        TaskModel.Task moved = tasks.remove(i);
        tasks.add(target, moved);
        save();
        AuditLog.taskEvent(moved.id, "moved", BY_USER, null, null, 0, System.currentTimeMillis());
    }

    /** Snapshot of the user-changed tasks since the last call, clearing the signal. */
    public synchronized List<TaskModel.Task> drainUserChanges() {
        List<TaskModel.Task> changed = new ArrayList<>();
        for (TaskModel.Task t : tasks) {
            if (t.userChangePending) {
                // The returned objects are the live tasks, not copies.
                t.userChangePending = false;
                changed.add(t);
            }
        }
        // Saving only when a flag was cleared keeps the cleared state across restarts without
        // rewriting the file on every call.
        if (!changed.isEmpty()) save();
        return changed;
    }

    /** The tasks in their stored order (defensive copy of the list). */
    public synchronized List<TaskModel.Task> tasks() {
        // The list is new, but the Task objects are shared and can be mutated outside the monitor.
        return new ArrayList<>(tasks);
    }

    // ------------------------------------------------------------------ helpers

    /** Audit event name matching a task status. */
    static String event(TaskModel.TaskStatus status) {
        // For example, DONE gives "done" and CANCELLED gives "cancelled".
        return status.name().toLowerCase(Locale.ROOT);
    }

    static String jobEvent(TaskModel.JobStatus status) {
        return switch (status) {
            case SUCCESS -> "finished";
            case CANCELLED -> "cancelled";
            case RUNNING -> "started";
            // ERROR and TIMEOUT both map to "failed".
            default -> "failed";
        };
    }

    private String taskOf(String jobId) {
        for (TaskModel.Task t : tasks) {
            if (t.job(jobId) != null) return t.id;
        }
        return "";
    }

    /** Test seam: drop the current-store cache. */
    static synchronized void resetCurrent() {
        current = null;
    }
}
