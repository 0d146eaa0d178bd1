// Stand-in for the host program RapidMiner Studio (com.rapidminer.example.ExampleSet).
package com.rapidminer.example;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A data table: attributes over rows of values. A row is a {@code double[]} indexed by
 * {@link Attribute#getTableIndex()}.
 */
public class ExampleSet implements Iterable<Example> {

    private final Attributes attributes;
    private final List<double[]> rows;

    public ExampleSet(Attributes attributes, List<double[]> rows) {
        this.attributes = attributes;
        this.rows = rows;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public int size() {
        return rows.size();
    }

    public Example getExample(int index) {
        return new Example(rows.get(index));
    }

    @Override
    public Iterator<Example> iterator() {
        List<Example> list = new ArrayList<>(rows.size());
        for (double[] row : rows) {
            list.add(new Example(row));
        }
        return list.iterator();
    }

    @Override
    public String toString() {
        return "ExampleSet (" + size() + " examples, " + attributes.allSize() + " attributes)";
    }
}
