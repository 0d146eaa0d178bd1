// Stand-in for the host program RapidMiner Studio (com.rapidminer.parameter.ParameterTypeAttribute).
package com.rapidminer.parameter;

/** The name of one attribute. */
public class ParameterTypeAttribute extends ParameterTypeString {

    public ParameterTypeAttribute(String key, String description, String defaultValue) {
        super(key, description, defaultValue);
    }
}
