// Stand-in for the host program RapidMiner Studio (com.rapidminer.operator.ProcessRootOperator).
package com.rapidminer.operator;

import com.rapidminer.Process;

/** The root of a process (key {@code process}): a chain with the main subprocess. */
public class ProcessRootOperator extends OperatorChain {

    private Process process;

    public ProcessRootOperator(OperatorDescription description) {
        super(description);
    }

    public void setProcess(Process process) {
        this.process = process;
    }

    @Override
    public Process getProcess() {
        return process;
    }

    /** Clears the data of every port of the process, before a run. */
    public void clearAllData() {
        clearData();
    }

    /** The whole process XML document. */
    @Override
    public String getXML(boolean hideDefault) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        // This stub always writes a fixed version, unlike RapidMiner, which writes its running
        // version; hideDefault is ignored.
        sb.append("<process version=\"9.10.000\">\n");
        appendXML(sb, "  ");
        sb.append("</process>\n");
        return sb.toString();
    }
}
