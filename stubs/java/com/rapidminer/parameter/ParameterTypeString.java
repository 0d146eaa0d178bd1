// Stand-in for the host program RapidMiner Studio (com.rapidminer.parameter.ParameterTypeString).
package com.rapidminer.parameter;

/** A free text parameter. */
public class ParameterTypeString extends ParameterType {

    private final String defaultValue;

    public ParameterTypeString(String key, String description, String defaultValue) {
        super(key, description);
        this.defaultValue = defaultValue;
    }

    @Override
    public String getDefaultValueAsString() {
        return defaultValue;
    }
}
