package com.jalrilor.tools;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Pure statistics for data profiling: turns one column's raw values into a compact digest - type,
 * role, missing / distinct counts, min/max/mean for numerics, top values for nominals. No Studio types
 * and no I/O, so the aggregation works on plain arrays.
 */
public final class DataProfiler {

    private DataProfiler() {
    }

    public static final int DEFAULT_TOP_VALUES = 5;

    /** One column's computed statistics, ready to render. */
    public static final class ColumnProfile {
        public final String name;
        public final String type;        // Studio type word: nominal / numeric / datetime / ...
        public final String role;
        public final int count;          // total rows profiled
        public final int missing;
        public final int distinct;
        public final Double min;         // numeric + date columns; null otherwise
        public final Double max;
        public final Double mean;        // numeric only
        public final List<String> topValues; // nominal / text / date columns; empty for numerics

        ColumnProfile(String name, String type, String role, int count, int missing, int distinct,
                      Double min, Double max, Double mean, List<String> topValues) {
            this.name = name;
            this.type = type;
            this.role = role;
            this.count = count;
            this.missing = missing;
            this.distinct = distinct;
            this.min = min;
            this.max = max;
            this.mean = mean;
            this.topValues = topValues;
        }

        boolean isDate() {
            return type != null && (type.startsWith("date") || type.equals("time"));
        }
    }

    /**
     * Profile a numeric or date column from its {@code double} values (NaN = missing). Date columns are
     * passed as epoch-milliseconds; {@link #fmt(Double, boolean)} renders those as ISO-8601 dates.
     */
    public static ColumnProfile numeric(String name, String type, String role, double[] values) {
        int missing = 0;
        // Starting at the infinities lets the first present value replace both bounds. They are
        // reported only when present > 0, so an empty or all-NaN column gets null instead of an
        // infinity.
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        double sum = 0.0;
        // Boxed Double equality compares bits, so 0.0 and -0.0 count as two distinct values.
        Set<Double> distinct = new HashSet<>();
        for (double v : values) {
            if (Double.isNaN(v)) {
                missing++;
                continue;
            }
            min = Math.min(min, v);
            max = Math.max(max, v);
            sum += v;
            distinct.add(v);
        }
        // Zero for an empty array as well as for an all-NaN one.
        int present = values.length - missing;
        Double minO = present > 0 ? min : null;
        Double maxO = present > 0 ? max : null;
        Double mean = present > 0 ? sum / present : null;
        return new ColumnProfile(name, type, role, values.length, missing, distinct.size(),
                minO, maxO, mean, Collections.emptyList());
    }

    /** Profile a nominal/text/date column from its values (null = missing). */
    public static ColumnProfile nominal(String name, String type, String role, String[] values, int topN) {
        int missing = 0;
        Map<String, Integer> counts = new HashMap<>();
        for (String v : values) {
            if (v == null) {
                missing++;
            } else {
                counts.merge(v, 1, Integer::sum);
            }
        }
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(counts.entrySet());
        // Highest count first. Equal counts fall back to key order, so HashMap iteration order
        // never leaks into the output.
        entries.sort((a, b) -> {
            int c = Integer.compare(b.getValue(), a.getValue());
            return c != 0 ? c : a.getKey().compareTo(b.getKey());  // deterministic ties
        });
        List<String> top = new ArrayList<>();
        // A zero or negative topN yields an empty list rather than an error.
        for (int i = 0; i < entries.size() && i < Math.max(0, topN); i++) {
            String v = entries.get(i).getKey();
            // Labels over 40 characters become the first 37 plus "...", exactly 40 in all.
            if (v.length() > 40) {
                v = v.substring(0, 37) + "...";  // truncate long category labels
            }
            top.add(v + " (" + entries.get(i).getValue() + ")");
        }
        // As with numerics, missing values are not counted in distinct.
        return new ColumnProfile(name, type, role, values.length, missing, counts.size(),
                null, null, null, top);
    }

    /** Render the profile as the fixed markdown table the tool returns. */
    public static String render(String title, int totalRows, int profiledRows, List<ColumnProfile> cols) {
        StringBuilder sb = new StringBuilder();
        sb.append("Profile: ").append(title).append(" (").append(totalRows).append(" rows x ")
          .append(cols.size()).append(" columns)\n");
        if (profiledRows < totalRows) {
            sb.append("(profiled first ").append(profiledRows).append(" of ").append(totalRows).append(" rows)\n");
        }
        sb.append("\n| # | Column | Type | Role | Missing | Distinct | Min | Max | Mean | Top values |\n");
        sb.append("|---|--------|------|------|---------|----------|-----|-----|------|------------|\n");
        int i = 0;
        for (ColumnProfile p : cols) {
            i++;
            sb.append("| ").append(i)
              .append(" | ").append(p.name)
              .append(" | ").append(p.type)
              .append(" | ").append(p.role)
              .append(" | ").append(p.missing)
              .append(" | ").append(p.distinct)
              .append(" | ").append(fmt(p.min, p.isDate()))
              .append(" | ").append(fmt(p.max, p.isDate()))
              .append(" | ").append(p.isDate() ? "-" : fmt(p.mean, false))
              .append(" | ").append(p.topValues.isEmpty() ? "-" : String.join(", ", p.topValues))
              .append(" |\n");
        }
        return sb.toString();
    }

    /** A value for display: ISO date for date columns, "-" for n/a, trimmed decimal otherwise. */
    static String fmt(Double v, boolean asDate) {
        if (v == null) {
            return "-";
        }
        if (asDate) {
            // Fractional millis are truncated. Instant prints UTC ISO-8601, e.g. 0 gives
            // 1970-01-01T00:00:00Z.
            return Instant.ofEpochMilli(v.longValue()).toString();
        }
        // 42.0 prints "42". Whole values of 1e15 or more take the decimal path below, which after
        // stripping gives the same digits.
        if (v == Math.rint(v) && !Double.isInfinite(v) && Math.abs(v) < 1e15) {
            return String.valueOf(v.longValue());  // whole numbers print clean: 42 not 42.0
        }
        // Locale.ROOT keeps "." as the separator, which the stripping below relies on. 3.14159
        // gives "3.1416", 2.5 gives "2.5000" and then "2.5".
        String s = String.format(Locale.ROOT, "%.4f", v);
        s = s.replaceAll("0+$", "");             // strip trailing zeros
        // A value that rounds to zero, e.g. 0.00001, ends as "0.", so the bare dot is dropped to
        // give "0".
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }
}
