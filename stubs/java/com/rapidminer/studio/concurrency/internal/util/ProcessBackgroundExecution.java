// Stand-in for the host program RapidMiner Studio
// (com.rapidminer.studio.concurrency.internal.util.ProcessBackgroundExecution).
package com.rapidminer.studio.concurrency.internal.util;

import com.rapidminer.Process;
import com.rapidminer.operator.ProcessStoppedException;
import com.rapidminer.tools.LogService;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** One background run of a process, on its own thread. */
public class ProcessBackgroundExecution {

    private final Process process;
    private final BackgroundExecutionState state = new BackgroundExecutionState();

    public ProcessBackgroundExecution(Process process) {
        this.process = process;
    }

    /** The process that runs. The stand-in runs the given process itself. */
    public Process getProcess() {
        return process;
    }

    /** The process the run was started for. */
    public Process getOriginalProcess() {
        return process;
    }

    public BackgroundExecutionState getBackgroundExecutionState() {
        return state;
    }

    /** Starts the run on a daemon thread; the host's log records of that thread go to the run's log. */
    public void start() {
        Thread thread = new Thread(this::run, "background-execution " + process);
        thread.setDaemon(true);
        state.started();
        thread.start();
    }

    private void run() {
        Logger root = LogService.getRoot();
        long threadId = Thread.currentThread().getId();
        Handler capture = new Handler() {
            @Override
            public void publish(LogRecord r) {
                if (r.getLongThreadID() == threadId) {
                    state.log(r.getLevel() + ": " + r.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        root.addHandler(capture);
        try {
            root.info("Process " + process + " starts");
            state.finished(process.run().asList());
            root.info("Process " + process + " finished");
        } catch (ProcessStoppedException e) {
            root.info("Process " + process + " stopped");
            state.stopped();
        } catch (Throwable t) {
            root.log(Level.SEVERE, "Process " + process + " failed: " + t.getMessage());
            state.failed(t);
        } finally {
            root.removeHandler(capture);
        }
    }
}
