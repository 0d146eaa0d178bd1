// Stand-in for the host program RapidMiner Studio: the plain CSV form in which the stand-in
// reads and keeps example sets (read_csv and the local repository's data entries).
package com.rapidminer.example;

import com.rapidminer.tools.Ontology;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes example sets as CSV: a header row of names, then one row per example, empty or
 * {@code ?} for a missing value. Column types are inferred on reading: integer when every value is
 * a whole number, real when every value is a number, nominal otherwise.
 */
public final class CsvTables {

    private CsvTables() {
    }

    /** Reads a CSV file whose first row holds the column names. */
    public static ExampleSet read(Path file, char separator) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        List<String[]> cells = new ArrayList<>();
        for (String line : lines) {
            if (!line.isBlank()) {
                cells.add(split(line, separator));
            }
        }
        if (cells.isEmpty()) {
            throw new IOException("No header row in " + file);
        }
        String[] names = cells.remove(0);
        Attributes attributes = new Attributes();
        List<Attribute> columns = new ArrayList<>();
        for (int c = 0; c < names.length; c++) {
            Attribute a = new Attribute(names[c].trim(), typeOf(cells, c), c);
            columns.add(a);
            attributes.addRegular(a);
        }
        List<double[]> rows = new ArrayList<>();
        for (String[] r : cells) {
            double[] row = new double[names.length];
            for (Attribute a : columns) {
                String v = a.getTableIndex() < r.length ? r[a.getTableIndex()].trim() : "";
                if (missing(v)) {
                    row[a.getTableIndex()] = Double.NaN;
                } else if (a.isNominal()) {
                    row[a.getTableIndex()] = a.mapString(v);
                } else {
                    row[a.getTableIndex()] = Double.parseDouble(v);
                }
            }
            rows.add(row);
        }
        return new ExampleSet(attributes, rows);
    }

    /** Writes all attributes of the set, comma-separated, with a header row. */
    public static void write(ExampleSet set, Path file) throws IOException {
        List<Attribute> columns = new ArrayList<>();
        set.getAttributes().allAttributes().forEachRemaining(columns::add);
        StringBuilder sb = new StringBuilder();
        for (int c = 0; c < columns.size(); c++) {
            sb.append(c > 0 ? "," : "").append(quote(columns.get(c).getName()));
        }
        sb.append('\n');
        for (Example e : set) {
            for (int c = 0; c < columns.size(); c++) {
                String v = e.getValueAsString(columns.get(c));
                sb.append(c > 0 ? "," : "").append("?".equals(v) ? "" : quote(v));
            }
            sb.append('\n');
        }
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.writeString(file, sb.toString(), StandardCharsets.UTF_8);
    }

    private static boolean missing(String v) {
        return v.isEmpty() || v.equals("?");
    }

    private static int typeOf(List<String[]> rows, int column) {
        boolean integer = true;
        for (String[] r : rows) {
            String v = column < r.length ? r[column].trim() : "";
            if (missing(v)) {
                continue;
            }
            try {
                double d = Double.parseDouble(v);
                integer &= d == Math.rint(d) && !v.contains(".") && !v.toLowerCase().contains("e");
            } catch (NumberFormatException e) {
                return Ontology.NOMINAL;
            }
        }
        return integer ? Ontology.INTEGER : Ontology.REAL;
    }

    private static String quote(String v) {
        if (v.contains(",") || v.contains("\"") || v.contains("\n")) {
            return "\"" + v.replace("\"", "\"\"") + "\"";
        }
        return v;
    }

    /** Splits one line, honouring double quotes ("" inside quotes is one quote). */
    private static String[] split(String line, char separator) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (quoted) {
                if (ch == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    cur.append('"');
                    i++;
                } else if (ch == '"') {
                    quoted = false;
                } else {
                    cur.append(ch);
                }
            } else if (ch == '"') {
                quoted = true;
            } else if (ch == separator) {
                out.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(ch);
            }
        }
        out.add(cur.toString());
        return out.toArray(new String[0]);
    }
}
