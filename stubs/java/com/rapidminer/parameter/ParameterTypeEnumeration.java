// Stand-in for the host program RapidMiner Studio (com.rapidminer.parameter.ParameterTypeEnumeration).
package com.rapidminer.parameter;

/** A list of values (XML {@code <enumeration>}). */
public class ParameterTypeEnumeration extends ParameterTypeString {

    public ParameterTypeEnumeration(String key, String description) {
        super(key, description, null);
    }
}
