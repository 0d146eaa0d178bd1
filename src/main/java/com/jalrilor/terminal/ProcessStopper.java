package com.jalrilor.terminal;

import java.util.concurrent.TimeUnit;

/**
 * Stops a child process: ask it to exit, wait a bounded time, then force it, and report
 * what actually happened.
 */
final class ProcessStopper {

    /** Default grace period before forcing a kill. */
    static final long GRACE_MS = 3_000;

    enum Outcome { NOT_RUNNING, STOPPED, KILLED, STILL_RUNNING }

    private ProcessStopper() {}

    /**
     * Politely stops {@code p}, escalating to a force kill after {@code graceMs}.
     *
     * <p><b>Blocking</b> (both {@code waitFor} calls). Call it only from a worker thread;
     * the EDT must never wait on a child.
     *
     * @return {@link Outcome#NOT_RUNNING} for null/dead input, otherwise {@link Outcome#STOPPED} /
     *         {@link Outcome#KILLED} when the process is confirmed gone, {@link Outcome#STILL_RUNNING}
     *         if it survived even the force kill.
     */
    static Outcome stop(Process p, long graceMs) {
        if (p == null || !p.isAlive()) {
            return Outcome.NOT_RUNNING;
        }
        p.destroy();
        try {
            // The same graceMs bounds both waits, so with GRACE_MS the call can block about six
            // seconds before reporting STILL_RUNNING.
            if (p.waitFor(graceMs, TimeUnit.MILLISECONDS)) {
                return Outcome.STOPPED;
            }
            p.destroyForcibly();
            return p.waitFor(graceMs, TimeUnit.MILLISECONDS)
                    ? Outcome.KILLED : Outcome.STILL_RUNNING;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
            // Interrupted mid-wait: best effort without a second wait that could also throw.
            p.destroyForcibly();
            // Checked without waiting, so a process that is still dying after the force kill is
            // reported as STILL_RUNNING.
            return p.isAlive() ? Outcome.STILL_RUNNING : Outcome.KILLED;
        }
    }
}
