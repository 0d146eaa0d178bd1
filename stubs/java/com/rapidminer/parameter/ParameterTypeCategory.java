// Stand-in for the host program RapidMiner Studio (com.rapidminer.parameter.ParameterTypeCategory).
package com.rapidminer.parameter;

/** A choice among fixed categories; the default is an index into them. */
public class ParameterTypeCategory extends ParameterType {

    private final String[] categories;
    private final int defaultIndex;

    public ParameterTypeCategory(String key, String description, String[] categories, int defaultIndex) {
        super(key, description);
        this.categories = categories;
        this.defaultIndex = defaultIndex;
    }

    /** The categories, in order. */
    public String[] getValues() {
        return categories.clone();
    }

    @Override
    public String getDefaultValueAsString() {
        return categories[defaultIndex];
    }
}
