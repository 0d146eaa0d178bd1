// Stand-in for the host program RapidMiner Studio (com.rapidminer.example.Example).
package com.rapidminer.example;

/** One row of an example set. Missing values are NaN. */
public class Example {

    private final double[] row;

    public Example(double[] row) {
        this.row = row;
    }

    /** The raw value: the number, or the mapping index of a nominal value. */
    public double getValue(Attribute attribute) {
        return row[attribute.getTableIndex()];
    }

    /** The value as text: "?" when missing, the nominal value, or the number. */
    public String getValueAsString(Attribute attribute) {
        double v = getValue(attribute);
        if (Double.isNaN(v)) {
            return "?";
        }
        if (attribute.isNominal()) {
            return attribute.mapIndex((int) v);
        }
        if (v == Math.rint(v) && !Double.isInfinite(v)) {
            return String.valueOf((long) v);
        }
        return String.valueOf(v);
    }
}
