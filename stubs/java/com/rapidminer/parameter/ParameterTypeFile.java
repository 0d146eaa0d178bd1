// Stand-in for the host program RapidMiner Studio (com.rapidminer.parameter.ParameterTypeFile).
package com.rapidminer.parameter;

/** A file path parameter; {@code extension} may be null. */
public class ParameterTypeFile extends ParameterTypeString {

    public ParameterTypeFile(String key, String description, String extension, boolean optional) {
        // The extension is ignored here, unlike RapidMiner's.
        super(key, description, null);
        setOptional(optional);
    }
}
