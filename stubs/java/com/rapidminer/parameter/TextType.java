// Stand-in for the host program RapidMiner Studio (com.rapidminer.parameter.TextType).
package com.rapidminer.parameter;

/** The kind of text a {@link ParameterTypeText} holds. */
public enum TextType {
    /**
     * Only PLAIN here; RapidMiner's TextType has more kinds.
     */
    PLAIN
}
