// Stand-in for the host program RapidMiner Studio (com.rapidminer.parameter.ParameterTypeBoolean).
package com.rapidminer.parameter;

/** A true/false parameter. */
public class ParameterTypeBoolean extends ParameterType {

    private final boolean defaultValue;

    public ParameterTypeBoolean(String key, String description, boolean defaultValue) {
        super(key, description);
        this.defaultValue = defaultValue;
    }

    @Override
    public String getDefaultValueAsString() {
        return String.valueOf(defaultValue);
    }
}
