// Stand-in for the host program RapidMiner Studio: how the data operators resolve their
// repository_entry parameter.
package com.rapidminer.operator.io;

import com.rapidminer.Process;
import com.rapidminer.RepositoryProcessLocation;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.repository.RepositoryLocation;

/** Resolves an operator's repository path: absolute, or relative to the process's own entry. */
final class RepositoryEntries {

    static final String PARAMETER = "repository_entry";

    private RepositoryEntries() {
    }

    static RepositoryLocation locate(Operator op) throws OperatorException {
        String path = op.getParameterAsString(PARAMETER);
        if (path == null || path.isBlank()) {
            throw new OperatorException("The parameter '" + PARAMETER + "' is not set.");
        }
        if (path.startsWith("//")) {
            try {
                return new RepositoryLocation(path);
            } catch (RepositoryException e) {
                throw new OperatorException(e.getMessage(), e);
            }
        }
        Process process = op.getProcess();
        if (process != null && process.getProcessLocation() instanceof RepositoryProcessLocation rpl) {
            return new RepositoryLocation(rpl.getRepositoryLocation().parent(), path);
        }
        throw new OperatorException("The relative repository location '" + path
                + "' needs a process that is stored in a repository.");
    }
}
