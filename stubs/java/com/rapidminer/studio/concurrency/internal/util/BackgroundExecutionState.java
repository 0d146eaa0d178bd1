// Stand-in for the host program RapidMiner Studio: the state of a background execution.
package com.rapidminer.studio.concurrency.internal.util;

import java.util.List;

/** Where a background run is (started, running, ended; failed or stopped), its results and log. */
public class BackgroundExecutionState {

    private volatile boolean started;
    private volatile boolean ended;
    private volatile boolean failed;
    private volatile boolean stopped;
    private volatile List<Object> results = List.of();
    private volatile Throwable exception;
    private final StringBuilder log = new StringBuilder();

    void started() {
        started = true;
    }

    void finished(List<Object> results) {
        this.results = List.copyOf(results.stream().filter(o -> o != null).toList());
        ended = true;
    }

    void failed(Throwable t) {
        exception = t;
        failed = true;
        ended = true;
    }

    void stopped() {
        stopped = true;
        ended = true;
    }

    synchronized void log(String line) {
        log.append(line).append('\n');
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isRunning() {
        return started && !ended;
    }

    public boolean isEnded() {
        return ended;
    }

    public boolean isFailed() {
        return failed;
    }

    public boolean isStopped() {
        return stopped;
    }

    /** The run's results, once it finished. */
    public List<Object> getResults() {
        return results;
    }

    /** What failed the run, or null. */
    public Throwable getException() {
        return exception;
    }

    public synchronized String getLogContent() {
        return log.toString();
    }
}
