// Stand-in for the host program RapidMiner Studio (com.rapidminer.parameter.ParameterType).
package com.rapidminer.parameter;

/**
 * A typed parameter with key, description and default. The concrete type is told by the
 * subclass.
 */
public abstract class ParameterType {

    private final String key;
    private final String description;
    private boolean optional = true;

    protected ParameterType(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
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
