/*
 * Turns one tool call into operations on the store of the current working directory and returns
 * readable text. track trims and lowercases the action, dispatches to start, close or list, and on
 * success appends the user's pending status changes. Draining those changes clears their flag, so
 * each is reported once. Early error returns skip the drain, so pending changes wait for the next
 * successful call. listing and line render a snapshot of the store.
 */
package com.jalrilor.tools;

import java.util.List;
import java.util.Locale;

/**
 * The agent's work tracking: one entry point with an action dispatch
 * (start, done, failed, cancelled, list). Task changes made by the user are
 * appended once to the result.
 */
public final class TaskTools {
    private TaskTools() {}

    /**
     * Null when no working directory is known; a change of directory loads a different store from
     * disk.
     */
    private static TaskStore store() { return TaskStore.current(Workspace.workingDir()); }

    public static String track(String action, String title, String taskId, String note) {
        TaskStore store = store();
        if (store == null) return "Error: no CLI working directory yet - start a session in the AI Terminal first.";
        // A null or blank action becomes "", which the switch treats as list.
        String verb = action == null ? "" : action.trim().toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        String body;
        switch (verb) {
            case "start" -> {
                if (title == null || title.isBlank()) return "Error: 'title' is required when action=start.";
                TaskModel.Task t = store.startTask(title, now);
                body = "Task " + t.id + " started: " + t.title;
            }
            case "done", "failed", "cancelled" -> {
                TaskModel.TaskStatus status = "done".equals(verb) ? TaskModel.TaskStatus.DONE
                        : "failed".equals(verb) ? TaskModel.TaskStatus.FAILED
                        : TaskModel.TaskStatus.CANCELLED;
                // An explicit task_id wins; otherwise the newest ACTIVE task is closed, and a
                // PENDING task is never picked implicitly.
                String id = taskId != null && !taskId.isBlank() ? taskId.trim()
                        : store.activeTask() != null ? store.activeTask().id : null;
                if (id == null) return "Error: no task is active; pass 'task_id', or call action=start first.";
                TaskModel.Task t = store.closeTask(id, status, note, now);
                // Ids match case-insensitively; an unknown id returns the listing so the caller
                // can see the valid ids.
                if (t == null) return "Error: no task '" + id + "'. " + listing(store);
                body = "Task " + t.id + " marked " + status + " after "
                        + TaskModel.elapsed(t.elapsedMs(now)) + ": " + t.title;
            }
            case "", "list" -> body = listing(store);
            default -> { return "Error: unknown action '" + action + "'. Use start, done, failed, cancelled or list."; }
        }
        // A user change is reported once, appended to this result.
        return body + userChanges(store);
    }

    /** "Open" tasks plus up to five recent closed ones. */
    private static String listing(TaskStore store) {
        List<TaskModel.Task> tasks = store.tasks();
        if (tasks.isEmpty()) {
            return "No tasks yet. Call track_task action=start with a short title before a multi-step piece of work.";
        }
        long now = System.currentTimeMillis();
        StringBuilder open = new StringBuilder();
        StringBuilder closed = new StringBuilder();
        int closedShown = 0;
        // Walking backwards while inserting open lines at the front keeps open tasks in stored
        // order, while closed tasks come newest first, at most five. For stored t1 open, t2 done,
        // t3 open: Open lists t1 then t3, and Recently closed lists t2.
        for (int i = tasks.size() - 1; i >= 0; i--) { // newest first
            TaskModel.Task t = tasks.get(i);
            if (t.status.isOpen()) open.insert(0, line(t, now));
            else if (closedShown < 5) {
                closed.append(line(t, now));
                closedShown++;
            }
        }
        StringBuilder sb = new StringBuilder();
        if (open.length() > 0) sb.append("Open:\n").append(open);
        // The separating newline is added only when an Open section precedes; stripTrailing
        // removes the last line's newline.
        if (closed.length() > 0) sb.append(sb.length() > 0 ? "\n" : "").append("Recently closed:\n").append(closed);
        return sb.toString().stripTrailing();
    }

    private static String line(TaskModel.Task t, long now) {
        StringBuilder sb = new StringBuilder();
        sb.append("- ").append(t.id).append(' ').append(t.status).append(' ')
                .append(t.title).append(" (").append(TaskModel.elapsed(t.elapsedMs(now))).append(')');
        if (!t.note.isEmpty()) sb.append(" - ").append(t.note);
        // Counts subagent jobs too; only the first running job's id is shown, e.g. three jobs with
        // j5 running give " [3 runs, j5 RUNNING]".
        long running = t.jobs.stream().filter(j -> j.status == TaskModel.JobStatus.RUNNING).count();
        if (!t.jobs.isEmpty()) {
            sb.append(" [").append(t.jobs.size()).append(" run").append(t.jobs.size() == 1 ? "" : "s");
            if (running > 0) {
                TaskModel.Job r = t.jobs.stream()
                        .filter(j -> j.status == TaskModel.JobStatus.RUNNING).findFirst().orElse(null);
                sb.append(", ").append(r == null ? "1" : r.id).append(" RUNNING");
            }
            sb.append(']');
        }
        return sb.append('\n').toString();
    }

    /** Report of the user's changes in the Tasks tab: each change once, or "". */
    private static String userChanges(TaskStore store) {
        // drainUserChanges clears the flags and saves, so a second call right after returns an
        // empty list and this method returns "".
        List<TaskModel.Task> changed = store.drainUserChanges();
        if (changed.isEmpty()) return "";
        StringBuilder sb = new StringBuilder("\n\nThe user changed these in the Tasks tab:");
        for (TaskModel.Task t : changed) {
            sb.append("\n- ").append(t.id).append(" '").append(t.title)
                    .append("' is now ").append(t.status);
        }
        sb.append("\nRespect that: do not keep working on a cancelled task.");
        return sb.toString();
    }
}
