// Stand-in for the host program RapidMiner Studio: the read_csv operator's work.
package com.rapidminer.operator.io;

import com.rapidminer.example.CsvTables;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;

import java.io.IOException;
import java.nio.file.Path;

/**
 * read_csv: reads {@code csv_file} (first row = names, the first character of
 * {@code column_separators} separates) and delivers the example set on {@code output}.
 */
public class ReadCSVOperator extends Operator {

    public ReadCSVOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public void doWork() throws OperatorException {
        String file = getParameterAsString("csv_file");
        if (file == null || file.isBlank()) {
            throw new OperatorException("The parameter 'csv_file' is not set.");
        }
        String separators = getParameterAsString("column_separators");
        // Only the first character, taken literally, separates here; RapidMiner reads
        // column_separators as a regular expression.
        char separator = separators == null || separators.isEmpty() ? ';' : separators.charAt(0);
        try {
            getOutputPorts().getPortByName("output").deliver(CsvTables.read(Path.of(file), separator));
        } catch (IOException | RuntimeException e) {
            throw new OperatorException("Cannot read " + file + ": " + e.getMessage(), e);
        }
    }
}
