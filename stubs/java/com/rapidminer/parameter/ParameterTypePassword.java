// Stand-in for the host program RapidMiner Studio (com.rapidminer.parameter.ParameterTypePassword).
package com.rapidminer.parameter;

/** A secret text parameter without default. */
public class ParameterTypePassword extends ParameterTypeString {

    public ParameterTypePassword(String key, String description) {
        super(key, description, null);
    }
}
