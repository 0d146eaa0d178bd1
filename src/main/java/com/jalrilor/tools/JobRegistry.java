package com.jalrilor.tools;

import com.jalrilor.bridge.ProcessBridge;
import com.jalrilor.bridge.StudioBackgroundRun;
import com.jalrilor.helper.ProcessHelper;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tracks the CLI's background jobs so a long run does not block the request.
 *
 * <p>When this Studio build provides background execution, {@link #start} hands the run to Studio's own
 * machinery ({@link com.jalrilor.bridge.StudioBackgroundRun}); otherwise it falls back to a plain
 * single-thread executor. Either way only ONE job runs at a time.
 *
 * <p>Poll state lives in the {@link TaskStore}; the full result text lives in a BOUNDED in-memory map -
 * once it is gone, check_job reports what the store remembers.
 */
public final class JobRegistry {

    private static final Logger LOG = Logger.getLogger(JobRegistry.class.getName());

    private JobRegistry() { }

    static final int SUMMARY_CHARS = 160;
    /** How many finished-job outputs are kept in memory for check_job. */
    static final int MAX_RETAINED_OUTPUTS = 20;

    private static final ExecutorService RUNNER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "jalrilor-job");
        t.setDaemon(true);
        return t;
    });

    /** job id -> full result text. Bounded: the oldest output is dropped (its store row remains as a summary). */
    private static final Map<String, String> OUTPUTS = new LinkedHashMap<String, String>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > MAX_RETAINED_OUTPUTS;
        }
    };

    /** The store for the current working directory, or null when there is none. */
    private static TaskStore store() {
        return TaskStore.current(Workspace.workingDir());
    }

    /**
     * job id -> live process handle, for jobs started through Studio's background execution (see
     * {@link #start}). In-memory only; bounded like {@link #OUTPUTS}.
     */
    private static final Map<String, Object> STUDIO_RUNS = new LinkedHashMap<String, Object>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
            return size() > MAX_RETAINED_OUTPUTS;
        }
    };

    /**
     * Start a run in the background. Returns a message with the job id, or an error string - never throws.
     * Tries Studio's own background execution first and falls back to jalriLor's own thread.
     */
    public static String start(int timeoutSeconds) {
        TaskStore store = store();
        if (store == null) {
            return "Error: no CLI working directory yet - start a session in the AI Terminal first.";
        }
        TaskModel.Job running = store.runningJob();
        if (running != null) {
            return "Error: job " + running.id + " (" + running.kind + ") is still running after "
                    + TaskModel.elapsed(running.elapsedMs(System.currentTimeMillis())) + ". Call check_job "
                    + running.id + " first.";
        }
        TaskModel.Job job = store.startJob("run_process", System.currentTimeMillis());

        // Hand the run to Studio's own background machinery when this build provides it.
        Object process = ProcessBridge.currentProcess();
        if (process != null && StudioBackgroundRun.available() && StudioBackgroundRun.start(process)) {
            synchronized (STUDIO_RUNS) {
                STUDIO_RUNS.put(job.id, process);
            }
            return "Started job " + job.id + " through Studio's background execution. It runs in Studio's "
                    + "own background machinery, so the canvas stays editable and the run shows up in "
                    + "Studio's UI. Poll with check_job " + job.id + ".";
        }

        // Fallback: no background execution service on this build => a plain jalriLor-run thread.
        RUNNER.execute(() -> execute(job.id, timeoutSeconds));
        return "Started job " + job.id + " (run_process, timeout " + timeoutSeconds + "s) on jalriLor's "
                + "own thread - this Studio build has no background execution service. The process is running; "
                + "this call did not wait for it. Poll with check_job " + job.id + ", and do not edit the "
                + "process until it finishes.";
    }

    private static void execute(String jobId, int timeoutSeconds) {
        String result;
        TaskModel.JobStatus status;
        try {
            result = SecretScrubber.scrub(ProcessHelper.runCurrentProcess(timeoutSeconds));
            status = result.startsWith("SUCCESS") ? TaskModel.JobStatus.SUCCESS
                    : result.toLowerCase(Locale.ROOT).contains("timed out")
                            ? TaskModel.JobStatus.TIMEOUT : TaskModel.JobStatus.ERROR;
        } catch (Throwable t) {
            // Daemon thread: without this catch the job row would stay RUNNING forever.
            LOG.log(Level.WARNING, "background job " + jobId + " failed", t);
            result = "ERROR: " + t.getClass().getSimpleName() + ": " + SecretScrubber.scrubMessage(t);
            status = TaskModel.JobStatus.ERROR;
        }
        synchronized (OUTPUTS) {
            OUTPUTS.put(jobId, result);
        }
        TaskStore store = store();
        if (store != null) {
            store.finishJob(jobId, status, summarise(result), System.currentTimeMillis());
        }
    }

    /** The first line of a result; long lines are clipped with an ellipsis. */
    static String summarise(String result) {
        if (result == null || result.isBlank()) {
            return "";
        }
        String first = result.strip().split("\\R", 2)[0].strip();
        return first.length() <= SUMMARY_CHARS ? first : first.substring(0, SUMMARY_CHARS - 3) + "...";
    }

    /**
     * Bring the row of a {@link #STUDIO_RUNS} job still showing {@link TaskModel.JobStatus#RUNNING} in line
     * with the run's live state, once the run has left the RUNNING / PENDING states.
     */
    private static void syncStudioRun(TaskStore store, TaskModel.Job job) {
        Object process;
        synchronized (STUDIO_RUNS) {
            process = STUDIO_RUNS.get(job.id);
        }
        if (process == null || job.status != TaskModel.JobStatus.RUNNING) {
            return;
        }
        StudioBackgroundRun.Status status = StudioBackgroundRun.status(process);
        boolean phaseSaysRunning = status == StudioBackgroundRun.Status.RUNNING
                || status == StudioBackgroundRun.Status.PENDING;
        if (phaseSaysRunning) {
            return;   // still going, nothing to surface yet
        }
        long now = System.currentTimeMillis();
        if (status == StudioBackgroundRun.Status.FINISHED) {
            int outputs = StudioBackgroundRun.results(process).size();
            store.finishJob(job.id, TaskModel.JobStatus.SUCCESS,
                    "SUCCESS - " + outputs + " output" + (outputs == 1 ? "" : "s"), now);
        } else if (status == StudioBackgroundRun.Status.STOPPED) {
            store.finishJob(job.id, TaskModel.JobStatus.CANCELLED, "stopped", now);
        } else {
            // Any other state: the run failed. Report the exception plus the buffered run log.
            Throwable failure = StudioBackgroundRun.failure(process);
            String message = failure == null ? "the run failed"
                    : failure.getClass().getSimpleName() + ": " + SecretScrubber.scrubMessage(failure);
            synchronized (OUTPUTS) {
                String log = SecretScrubber.scrub(StudioBackgroundRun.log(process));
                OUTPUTS.put(job.id, "ERROR: " + message + (log.isBlank() ? "" : "\n\n" + log));
            }
            store.finishJob(job.id, TaskModel.JobStatus.ERROR, summarise(message), now);
        }
    }

    /**
     * The status of a previously started job, with the full captured output once it finished.
     * Never throws; unknown ids get an error STRING that also says what IS running.
     */
    public static String check(String jobId) {
        if (jobId == null || jobId.isBlank()) {
            return "Error: 'job_id' is required (the id returned by run_process with background=true).";
        }
        TaskStore store = store();
        if (store == null) {
            return "Error: no CLI working directory yet - start a session in the AI Terminal first.";
        }
        TaskModel.Job job = store.job(jobId.trim());
        if (job == null) {
            TaskModel.Job runningNow = store.runningJob();
            return "Error: no job '" + jobId + "'."
                    + (runningNow != null ? " The running job is " + runningNow.id + "." : "");
        }

        // A Studio-run job is finished by Studio: sync the row from the run's live state before reporting.
        syncStudioRun(store, job);

        long now = System.currentTimeMillis();
        if (job.status == TaskModel.JobStatus.RUNNING) {
            return "Job " + job.id + " is RUNNING (" + TaskModel.elapsed(job.elapsedMs(now))
                    + " so far). " + "Poll again; do not edit the process meanwhile.";
        }
        String full;
        synchronized (OUTPUTS) {
            full = OUTPUTS.get(job.id);
        }
        return "Job " + job.id + " finished " + job.status + " after "
                + TaskModel.elapsed(job.elapsedMs(now)) + ".\n\n"
                + (full != null && !full.isBlank() ? full
                : job.result.isEmpty() ? "(no output was captured)" : job.result);
    }
}
