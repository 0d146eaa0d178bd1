// Stand-in for the host program RapidMiner Studio (com.rapidminer.parameter.ParameterTypeDouble).
package com.rapidminer.parameter;

/** A real number parameter within a range. */
public class ParameterTypeDouble extends ParameterType {

    private final double defaultValue;

    public ParameterTypeDouble(String key, String description, double min, double max, double defaultValue) {
        super(key, description);
        // Ignores min and max; RapidMiner keeps this range.
        this.defaultValue = defaultValue;
    }

    @Override
    public String getDefaultValueAsString() {
        return String.valueOf(defaultValue);
    }
}
