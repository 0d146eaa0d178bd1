package com.jalrilor.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Renders the Markdown subset of a sticky note to the HTML a canvas note holds: {@code ## head},
 * {@code **bold**}, {@code `code`}, {@code - list} and {@code | table |}. Text is HTML-escaped;
 * {@code _} is left as it is (no emphasis), so names such as {@code read_csv} stay intact.
 */
public final class NoteMarkdown {

    private static final Pattern HEADING = Pattern.compile("^(#{1,6})\\s+(.*)$");
    private static final Pattern BOLD = Pattern.compile("\\*\\*(.+?)\\*\\*");
    /** A table's header separator row: pipes, dashes, colons and spaces only. */
    private static final Pattern TABLE_RULE = Pattern.compile("^\\|?[\\s:|-]*-[\\s:|-]*$");

    private NoteMarkdown() {}

    /**
     * The note as an HTML fragment; "" when nothing renders (null or blank input).
     */
    public static String toHtml(String markdown) {
        if (markdown == null || markdown.isBlank()) {
            return "";
        }
        String[] lines = markdown.replace("\r\n", "\n").replace('\r', '\n').split("\n");
        StringBuilder out = new StringBuilder();
        List<String> paragraph = new ArrayList<>();
        int i = 0;
        while (i < lines.length) {
            String line = lines[i].trim();
            if (line.isEmpty()) {
                flushParagraph(paragraph, out);
                i++;
            } else if (HEADING.matcher(line).matches()) {
                flushParagraph(paragraph, out);
                var m = HEADING.matcher(line);
                m.matches();
                int level = m.group(1).length();
                out.append("<h").append(level).append('>').append(inline(m.group(2).trim()))
                        .append("</h").append(level).append('>');
                i++;
            } else if (line.startsWith("- ")) {
                flushParagraph(paragraph, out);
                out.append("<ul>");
                while (i < lines.length && lines[i].trim().startsWith("- ")) {
                    out.append("<li>").append(inline(lines[i].trim().substring(2).trim())).append("</li>");
                    i++;
                }
                out.append("</ul>");
            } else if (line.startsWith("|")) {
                flushParagraph(paragraph, out);
                List<String> rows = new ArrayList<>();
                while (i < lines.length && lines[i].trim().startsWith("|")) {
                    rows.add(lines[i].trim());
                    i++;
                }
                table(rows, out);
            } else {
                paragraph.add(line);
                i++;
            }
        }
        flushParagraph(paragraph, out);
        return out.toString();
    }

    private static void flushParagraph(List<String> lines, StringBuilder out) {
        if (lines.isEmpty()) {
            return;
        }
        out.append("<p>");
        for (int i = 0; i < lines.size(); i++) {
            out.append(i == 0 ? "" : "<br>").append(inline(lines.get(i)));
        }
        out.append("</p>");
        lines.clear();
    }

    /** Rows of a pipe table; a separator row after the first makes the first the header. */
    private static void table(List<String> rows, StringBuilder out) {
        boolean header = rows.size() > 1 && TABLE_RULE.matcher(rows.get(1)).matches();
        out.append("<table>");
        for (int r = 0; r < rows.size(); r++) {
            if (header && r == 1) {
                continue;
            }
            String cellTag = header && r == 0 ? "th" : "td";
            out.append("<tr>");
            for (String cell : cells(rows.get(r))) {
                out.append('<').append(cellTag).append('>').append(inline(cell))
                        .append("</").append(cellTag).append('>');
            }
            out.append("</tr>");
        }
        out.append("</table>");
    }

    private static List<String> cells(String row) {
        String s = row.substring(1);
        if (s.endsWith("|")) {
            s = s.substring(0, s.length() - 1);
        }
        List<String> cells = new ArrayList<>();
        for (String c : s.split("\\|", -1)) {
            cells.add(c.trim());
        }
        return cells;
    }

    /** Escapes the text, then renders {@code `code`} spans and {@code **bold**} outside them. */
    private static String inline(String text) {
        String[] parts = text.split("`", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            boolean code = i % 2 == 1;
            if (code && i == parts.length - 1) {
                // An unclosed backtick stays a literal one.
                sb.append('`').append(bold(escape(parts[i])));
            } else if (code) {
                sb.append("<code>").append(escape(parts[i])).append("</code>");
            } else {
                sb.append(bold(escape(parts[i])));
            }
        }
        return sb.toString();
    }

    private static String bold(String escaped) {
        return BOLD.matcher(escaped).replaceAll("<b>$1</b>");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
