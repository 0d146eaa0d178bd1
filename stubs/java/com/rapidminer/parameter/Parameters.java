// Stand-in for the host program RapidMiner Studio (com.rapidminer.parameter.Parameters).
package com.rapidminer.parameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The parameter values of one operator, against its declared types. A value is text; a list or
 * enumeration value (XML {@code <list>} / {@code <enumeration>}) keeps its entries.
 */
public class Parameters {

    /** The entries of a list or enumeration value: pairs of entry key and value. */
    public static final class ListValue {
        public final String tag;
        public final List<String[]> entries;

        public ListValue(String tag, List<String[]> entries) {
            this.tag = tag;
            this.entries = entries;
        }

        @Override
        public String toString() {
            List<String> parts = new ArrayList<>();
            for (String[] e : entries) {
                parts.add(tag.equals("list") ? e[0] + "=" + e[1] : e[1]);
            }
            return String.join(", ", parts);
        }
    }

    private final List<ParameterType> types;
    /**
     * Values here are Strings or ListValue objects; RapidMiner's Parameters keeps every value as a
     * String, with lists and enumerations encoded into one string.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Parameters(List<ParameterType> types) {
        this.types = types;
    }

    /** The keys set explicitly, in the order set. */
    public Set<String> getDefinedKeys() {
        return Collections.unmodifiableSet(values.keySet());
    }

    /** The set value, else the declared default, else null. */
    public String getParameter(String key) {
        Object v = values.get(key);
        if (v != null) {
            return v.toString();
        }
        for (ParameterType t : types) {
            if (t.getKey().equals(key)) {
                return t.getDefaultValueAsString();
            }
        }
        return null;
    }

    /** The set value as stored: a String or a {@link ListValue}; null when unset. */
    public Object getRawValue(String key) {
        return values.get(key);
    }

    /** Sets a text value; null unsets the key. */
    public void setParameter(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void setListParameter(String key, ListValue value) {
        values.put(key, value);
    }
}
