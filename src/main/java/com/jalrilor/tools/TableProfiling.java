package com.jalrilor.tools;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Run outputs and data tables as the tools report them: the {@code output:N} listing after a run
 * and the per-column profile of a table. Studio's data classes are reached by reflection, as in
 * {@link com.jalrilor.helper.ProcessHelper}: an ExampleSet directly, a Belt IOTable through
 * {@code BeltConverter.convertSequentially}.
 */
public final class TableProfiling {

    /** Rows read for a profile; larger tables are profiled on their first rows. */
    static final int MAX_PROFILE_ROWS = 100_000;

    private static final String EXAMPLE_SET = "com.rapidminer.example.ExampleSet";
    private static final String ATTRIBUTES = "com.rapidminer.example.Attributes";
    private static final String ATTRIBUTE = "com.rapidminer.example.Attribute";
    private static final String ATTRIBUTE_ROLE = "com.rapidminer.example.AttributeRole";
    private static final String EXAMPLE = "com.rapidminer.example.Example";
    private static final String ONTOLOGY = "com.rapidminer.tools.Ontology";
    private static final String IO_TABLE = "com.rapidminer.adaption.belt.IOTable";
    private static final String BELT_CONVERTER = "com.rapidminer.belt.table.BeltConverter";

    private TableProfiling() {}

    /**
     * The lines that follow "N output(s)." in a run result: one {@code output:N} line per output
     * with its type, and rows x columns for a table. "" for no outputs.
     */
    public static String outputsSection(List<Object> outputs) {
        if (outputs == null || outputs.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < outputs.size(); i++) {
            Object o = outputs.get(i);
            sb.append("\n- output:").append(i + 1).append(": ")
                    .append(o == null ? "null" : o.getClass().getSimpleName());
            Object es = asExampleSet(o);
            if (es != null) {
                try {
                    sb.append(", ").append(rows(es)).append(" rows x ")
                            .append(allAttributes(attributesOf(es)).size()).append(" columns");
                } catch (Exception e) {
                    // The size is left out when the table cannot be read.
                }
            }
        }
        sb.append("\nRead one with read_data or profile_data path=output:N.");
        return sb.toString();
    }

    /**
     * The object as an ExampleSet: itself when it is one, a converted copy when it is a Belt
     * IOTable, else null.
     */
    public static Object asExampleSet(Object obj) {
        if (obj == null) {
            return null;
        }
        Class<?> exampleSet = hostClass(EXAMPLE_SET);
        if (exampleSet != null && exampleSet.isInstance(obj)) {
            return obj;
        }
        Class<?> ioTable = hostClass(IO_TABLE);
        if (ioTable != null && ioTable.isInstance(obj)) {
            try {
                return Class.forName(BELT_CONVERTER).getMethod("convertSequentially", ioTable)
                        .invoke(null, obj);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * The per-column profile of a table (type, role, missing, distinct, min/max/mean, top values),
     * or an "ERROR:" line when the object is not a table.
     */
    public static String profile(Object obj, String title) throws Exception {
        if (obj == null) {
            return "ERROR: no data object to profile for " + title;
        }
        Object es = asExampleSet(obj);
        if (es == null) {
            return "ERROR: " + title + " is a " + obj.getClass().getSimpleName()
                    + " (not a table); cannot profile it.";
        }
        int total = rows(es);
        int profiled = Math.min(total, MAX_PROFILE_ROWS);
        Class<?> attributeClass = Class.forName(ATTRIBUTE);
        Method getName = attributeClass.getMethod("getName");
        Method getValueType = attributeClass.getMethod("getValueType");
        Method isNumerical = attributeClass.getMethod("isNumerical");
        Method getRole = Class.forName(ATTRIBUTES).getMethod("getRole", attributeClass);
        Method getSpecialName = Class.forName(ATTRIBUTE_ROLE).getMethod("getSpecialName");
        Method getExample = Class.forName(EXAMPLE_SET).getMethod("getExample", int.class);
        Class<?> exampleClass = Class.forName(EXAMPLE);
        Method getValue = exampleClass.getMethod("getValue", attributeClass);
        Method getValueAsString = exampleClass.getMethod("getValueAsString", attributeClass);
        String[] typeNames = (String[]) Class.forName(ONTOLOGY).getField("VALUE_TYPE_NAMES").get(null);

        Object attributes = attributesOf(es);
        List<Object> attrs = allAttributes(attributes);
        List<Object> examples = new ArrayList<>(profiled);
        for (int r = 0; r < profiled; r++) {
            examples.add(getExample.invoke(es, r));
        }

        List<DataProfiler.ColumnProfile> cols = new ArrayList<>();
        for (Object attr : attrs) {
            String name = (String) getName.invoke(attr);
            int valueType = (int) getValueType.invoke(attr);
            String type = valueType >= 0 && valueType < typeNames.length ? typeNames[valueType] : "unknown";
            Object role = getRole.invoke(attributes, attr);
            Object special = role == null ? null : getSpecialName.invoke(role);
            String roleName = special == null ? "regular" : special.toString();
            boolean date = type.startsWith("date") || type.equals("time");
            if (date || (boolean) isNumerical.invoke(attr)) {
                double[] values = new double[profiled];
                for (int r = 0; r < profiled; r++) {
                    values[r] = (double) getValue.invoke(examples.get(r), attr);
                }
                cols.add(DataProfiler.numeric(name, type, roleName, values));
            } else {
                String[] values = new String[profiled];
                for (int r = 0; r < profiled; r++) {
                    Object ex = examples.get(r);
                    values[r] = Double.isNaN((double) getValue.invoke(ex, attr))
                            ? null : (String) getValueAsString.invoke(ex, attr);
                }
                cols.add(DataProfiler.nominal(name, type, roleName, values, DataProfiler.DEFAULT_TOP_VALUES));
            }
        }
        return DataProfiler.render(title, total, profiled, cols);
    }

    private static int rows(Object exampleSet) throws Exception {
        return (int) Class.forName(EXAMPLE_SET).getMethod("size").invoke(exampleSet);
    }

    private static Object attributesOf(Object exampleSet) throws Exception {
        return Class.forName(EXAMPLE_SET).getMethod("getAttributes").invoke(exampleSet);
    }

    /** Every attribute of the table, regular and special, in the table's order. */
    private static List<Object> allAttributes(Object attributes) throws Exception {
        Iterator<?> it = (Iterator<?>) Class.forName(ATTRIBUTES).getMethod("allAttributes").invoke(attributes);
        List<Object> attrs = new ArrayList<>();
        while (it.hasNext()) {
            attrs.add(it.next());
        }
        return attrs;
    }

    private static Class<?> hostClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
