// Stand-in for the host program RapidMiner Studio (com.rapidminer.example.Attribute).
package com.rapidminer.example;

import com.rapidminer.tools.Ontology;

import java.util.ArrayList;
import java.util.List;

/**
 * One column of an {@link ExampleSet}: a name, a value type ({@link Ontology}) and the column of
 * the rows it reads. Nominal values are kept in the rows as indices into this attribute's mapping.
 */
public class Attribute {

    private final String name;
    private final int valueType;
    private final int tableIndex;
    private final List<String> mapping = new ArrayList<>();

    public Attribute(String name, int valueType, int tableIndex) {
        this.name = name;
        this.valueType = valueType;
        this.tableIndex = tableIndex;
    }

    public String getName() {
        return name;
    }

    /** The value type code, an index into {@link Ontology#VALUE_TYPE_NAMES}. */
    public int getValueType() {
        return valueType;
    }

    /** The column of the row arrays that holds this attribute's values. */
    public int getTableIndex() {
        return tableIndex;
    }

    public boolean isNominal() {
        // Only the exact NOMINAL code counts here, while RapidMiner checks the value type
        // hierarchy, so nominal subtypes count there too.
        return valueType == Ontology.NOMINAL;
    }

    public boolean isNumerical() {
        return valueType == Ontology.NUMERICAL || valueType == Ontology.INTEGER
                || valueType == Ontology.REAL;
    }

    /** The index of a nominal value, added to the mapping when new. */
    public int mapString(String value) {
        int i = mapping.indexOf(value);
        if (i < 0) {
            mapping.add(value);
            i = mapping.size() - 1;
        }
        return i;
    }

    /** The nominal value of an index. */
    public String mapIndex(int index) {
        // An index outside the mapping throws IndexOutOfBoundsException here, while RapidMiner
        // throws AttributeTypeException.
        return mapping.get(index);
    }
}
