// Stand-in for the host program RapidMiner Studio
// (com.rapidminer.studio.concurrency.internal.ConcurrencyExecutionService).
package com.rapidminer.studio.concurrency.internal;

import com.rapidminer.Process;
import com.rapidminer.studio.concurrency.internal.util.ProcessBackgroundExecution;

import java.util.ArrayList;
import java.util.List;

/** Runs processes in the background, each on its own thread, and keeps their executions. */
public class ConcurrencyExecutionService {

    private final List<ProcessBackgroundExecution> executions = new ArrayList<>();

    ConcurrencyExecutionService() {
    }

    /** Starts the process on a background thread. */
    public ProcessBackgroundExecution executeProcess(Process process) {
        ProcessBackgroundExecution execution = new ProcessBackgroundExecution(process);
        synchronized (executions) {
            executions.add(execution);
        }
        execution.start();
        return execution;
    }

    /** The executions started so far, oldest first. */
    public List<ProcessBackgroundExecution> getExecutions() {
        synchronized (executions) {
            return new ArrayList<>(executions);
        }
    }

    /** Asks the execution's process to stop before its next operator. */
    public void stopProcessExecution(ProcessBackgroundExecution execution) {
        execution.getProcess().stop();
    }
}
