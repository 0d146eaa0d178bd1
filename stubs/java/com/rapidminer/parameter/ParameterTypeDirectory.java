// Stand-in for the host program RapidMiner Studio (com.rapidminer.parameter.ParameterTypeDirectory).
package com.rapidminer.parameter;

/** A folder path parameter. */
public class ParameterTypeDirectory extends ParameterTypeString {

    public ParameterTypeDirectory(String key, String description, boolean optional) {
        super(key, description, null);
        setOptional(optional);
    }
}
