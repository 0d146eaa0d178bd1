// Stand-in for the host program RapidMiner Studio: the retrieve operator's work.
package com.rapidminer.operator.io;

import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.repository.DataEntry;
import com.rapidminer.repository.IOObjectEntry;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.repository.RepositoryLocation;

/** retrieve: delivers the data entry named by {@code repository_entry} on {@code output}. */
public class RetrieveOperator extends Operator {

    public RetrieveOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public void doWork() throws OperatorException {
        RepositoryLocation location = RepositoryEntries.locate(this);
        try {
            DataEntry entry = location.locateData();
            if (!(entry instanceof IOObjectEntry data)) {
                throw new OperatorException("The repository entry " + location + " does not exist"
                        + (entry == null ? "." : " as data (it is a " + entry.getType() + ")."));
            }
            getOutputPorts().getPortByName("output").deliver(data.retrieveData(null));
        } catch (RepositoryException e) {
            throw new OperatorException("Cannot retrieve " + location + ": " + e.getMessage(), e);
        }
    }
}
