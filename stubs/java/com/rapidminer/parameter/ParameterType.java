// Stand-in for the host program RapidMiner Studio (com.rapidminer.parameter.ParameterType).
package com.rapidminer.parameter;

/**
 * A typed parameter with key and default. The concrete type is told by the
 * subclass.
 */
public abstract class ParameterType {

    private final String key;
    private boolean optional = true;

    protected ParameterType(String key, String description) {
        // The description is dropped here; RapidMiner keeps it for getDescription.
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** False when the parameter must be set (it has no default to fall back on). */
    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    /** The default as a parameter string, or null when there is none. */
    public abstract String getDefaultValueAsString();
}
