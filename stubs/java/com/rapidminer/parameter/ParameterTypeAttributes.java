// Stand-in for the host program RapidMiner Studio (com.rapidminer.parameter.ParameterTypeAttributes).
package com.rapidminer.parameter;

/** Names of several attributes, separated by |. */
public class ParameterTypeAttributes extends ParameterTypeString {

    public ParameterTypeAttributes(String key, String description, String defaultValue) {
        super(key, description, defaultValue);
    }
}
