// Stand-in for the host program RapidMiner Studio (com.rapidminer.parameter.ParameterTypeText).
package com.rapidminer.parameter;

/** A multi-line text parameter. */
public class ParameterTypeText extends ParameterTypeString {

    public ParameterTypeText(String key, String description, TextType textType, String defaultValue) {
        // The textType is dropped; RapidMiner keeps it.
        super(key, description, defaultValue);
    }
}
