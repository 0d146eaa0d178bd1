// Stand-in for the host program RapidMiner Studio (com.rapidminer.parameter.ParameterTypeStringCategory).
package com.rapidminer.parameter;

/** A text parameter with suggested values; editable ones take any text. */
public class ParameterTypeStringCategory extends ParameterTypeString {

    public ParameterTypeStringCategory(String key, String description, String[] values, String defaultValue,
                                       boolean editable) {
        // The values and editable are dropped; RapidMiner keeps both.
        super(key, description, defaultValue);
    }
}
