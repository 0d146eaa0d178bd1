// Stand-in for the host program RapidMiner Studio: a data entry of a local repository.
package com.rapidminer.repository.local;

import com.rapidminer.example.CsvTables;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.repository.Folder;
import com.rapidminer.repository.IOObjectEntry;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.repository.RepositoryLocation;
import com.rapidminer.tools.ProgressListener;

import java.io.File;
import java.io.IOException;

/** An example set kept as CSV in {@code <name>.csv}. */
public class LocalIOObjectEntry extends LocalEntry implements IOObjectEntry {

    LocalIOObjectEntry(String name, File file, RepositoryLocation location, Folder parent) {
        super(name, file, location, parent);
    }

    @Override
    public String getType() {
        return TYPE_NAME;
    }

    @Override
    public Object retrieveData(ProgressListener listener) throws RepositoryException {
        try {
            return CsvTables.read(getFile().toPath(), ',');
        } catch (IOException | RuntimeException e) {
            throw new RepositoryException("Cannot read data " + getLocation() + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void storeData(Object data, ProgressListener listener) throws RepositoryException {
        if (!(data instanceof ExampleSet set)) {
            throw new RepositoryException("Only example sets can be stored, not "
                    + (data == null ? "nothing" : data.getClass().getSimpleName()));
        }
        try {
            CsvTables.write(set, getFile().toPath());
        } catch (IOException e) {
            throw new RepositoryException("Cannot write data " + getLocation() + ": " + e.getMessage(), e);
        }
    }
}
