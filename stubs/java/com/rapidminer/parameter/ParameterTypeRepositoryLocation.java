// Stand-in for the host program RapidMiner Studio (com.rapidminer.parameter.ParameterTypeRepositoryLocation).
package com.rapidminer.parameter;

/** A repository location such as //Repository/folder/entry. */
public class ParameterTypeRepositoryLocation extends ParameterTypeString {

    public ParameterTypeRepositoryLocation(String key, String description, String defaultValue) {
        super(key, description, defaultValue);
    }
}
