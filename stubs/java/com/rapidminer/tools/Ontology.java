// Stand-in for the host program RapidMiner Studio (com.rapidminer.tools.Ontology).
package com.rapidminer.tools;

/**
 * The value types of attributes: codes and their names.
 * The stand-in knows the types its tables hold: nominal, integer and real.
 */
public final class Ontology {

    public static final int ATTRIBUTE_VALUE = 0;
    public static final int NOMINAL = 1;
    public static final int NUMERICAL = 2;
    public static final int INTEGER = 3;
    public static final int REAL = 4;

    /** Names of the value types, indexed by their codes. */
    public static final String[] VALUE_TYPE_NAMES = {
            "attribute_value", "nominal", "numeric", "integer", "real"
    };

    private Ontology() {
    }
}
