// Stand-in for the host program RapidMiner Studio (com.rapidminer.parameter.ParameterTypeList).
package com.rapidminer.parameter;

/** A list of key/value entries (XML {@code <list>}). */
public class ParameterTypeList extends ParameterTypeString {

    public ParameterTypeList(String key, String description) {
        super(key, description, null);
    }
}
