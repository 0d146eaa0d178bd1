// Stand-in for the host program RapidMiner Studio: the command-line runner behind the
// installation's scripts/ai-studio-batch.sh.
package com.rapidminer;

import com.rapidminer.operator.OperatorException;
import com.rapidminer.repository.DataEntry;
import com.rapidminer.repository.Folder;
import com.rapidminer.repository.ProcessEntry;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.repository.RepositoryLocation;

import java.util.List;

/**
 * Runs one repository process, {@code //Repository/folder/process}, and prints the outcome: the
 * results on success (exit code 0), or one line naming the exception and the failing operator
 * ({@code in operator 'Name'}) on failure (exit code 1).
 */
public final class BatchProcessRunner {

    private BatchProcessRunner() {
    }

    public static void main(String[] args) {
        if (args.length != 1) {
            System.out.println("Usage: ai-studio-batch.sh //Repository/folder/process");
            System.exit(2);
        }
        String where = args[0];
        try {
            RepositoryLocation location = new RepositoryLocation(where);
            Process process = new Process(processEntry(location).retrieveXML());
            process.setProcessLocation(new RepositoryProcessLocation(location));
            System.out.println("Process " + where + " starts.");
            List<Object> results = process.run().asList();
            System.out.println("Process " + where + " finished with " + results.size() + " result(s).");
            for (int i = 0; i < results.size(); i++) {
                System.out.println("output:" + (i + 1) + " " + results.get(i));
            }
            System.exit(0);
        } catch (OperatorException e) {
            System.out.println("Process " + where + " failed: " + e.getClass().getSimpleName()
                    + (e.getOperator() == null ? "" : " in operator '" + e.getOperator().getName() + "'")
                    + ": " + e.getMessage());
            System.exit(1);
        } catch (Exception e) {
            System.out.println("Process " + where + " failed: " + e.getClass().getSimpleName() + ": "
                    + e.getMessage());
            System.exit(1);
        }
    }

    private static ProcessEntry processEntry(RepositoryLocation location) throws RepositoryException {
        Folder folder = location.parent() == null ? null : location.parent().locateFolder();
        if (folder != null) {
            for (DataEntry e : folder.getDataEntries()) {
                if (e instanceof ProcessEntry p && e.getName().equals(location.getName())) {
                    return p;
                }
            }
        }
        throw new RepositoryException("No process at " + location);
    }
}
