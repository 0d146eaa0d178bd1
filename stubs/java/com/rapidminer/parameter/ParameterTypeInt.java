// Stand-in for the host program RapidMiner Studio (com.rapidminer.parameter.ParameterTypeInt).
package com.rapidminer.parameter;

/** A whole number parameter within a range. */
public class ParameterTypeInt extends ParameterType {

    private final int defaultValue;

    public ParameterTypeInt(String key, String description, int min, int max, int defaultValue) {
        super(key, description);
        // Ignores min and max; RapidMiner keeps this range.
        this.defaultValue = defaultValue;
    }

    @Override
    public String getDefaultValueAsString() {
        return String.valueOf(defaultValue);
    }
}
