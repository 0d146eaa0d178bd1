// Stand-in for the host program RapidMiner Studio (com.rapidminer.operator.ProcessStoppedException).
package com.rapidminer.operator;

/** Thrown between two operators once the process was asked to stop. */
public class ProcessStoppedException extends OperatorException {

    public ProcessStoppedException() {
        super("Process stopped");
    }
}
