// Stand-in for the host program RapidMiner Studio: the store operator's work.
package com.rapidminer.operator.io;

import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.repository.Folder;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.repository.RepositoryLocation;

/**
 * store: writes the data on {@code input} to the entry named by {@code repository_entry}
 * (creating missing folders, replacing an entry of that name) and hands it on at {@code through}.
 */
public class StoreOperator extends Operator {

    public StoreOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public void doWork() throws OperatorException {
        Object data = getInputPorts().getPortByName("input").getData();
        if (data == null) {
            throw new OperatorException("No data at the input port of " + getName() + ".");
        }
        RepositoryLocation location = RepositoryEntries.locate(this);
        try {
            Folder folder = location.getRepository();
            for (String name : location.parent().getPath().split("/")) {
                if (!name.isEmpty()) {
                    folder = folder.createFolder(name);
                }
            }
            folder.createIOObjectEntry(location.getName(), data);
        } catch (RepositoryException e) {
            throw new OperatorException("Cannot store " + location + ": " + e.getMessage(), e);
        }
        getOutputPorts().getPortByName("through").deliver(data);
    }
}
