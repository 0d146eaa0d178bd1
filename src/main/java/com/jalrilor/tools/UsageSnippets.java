package com.jalrilor.tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Distils a process's XML down to the wiring skeleton around one operator: the operator's
 * own {@code <operator>} element plus the {@code <connect>} elements that mention its
 * name. That is what is needed to copy CONNECTION SHAPE without the rest of the process.
 *
 * <p>Extraction only: this pins down which port is wired to which, it never generates XML.
 */
public final class UsageSnippets {
    private static final Pattern NAME_ATTR = Pattern.compile("name=\"([^\"]+)\"");
    private static final Pattern CONNECT_ELEM = Pattern.compile("<connect[^>]*/?>");
    private static final int MAX_ELEMENT_CHARS = 2000; // guard against a pathological nested element
    private static final int MAX_CONNECTS = 12;

    private UsageSnippets() {}

    /**
     * Returns the wiring snippet for the first {@code <operator>} carrying {@code class="key"}, or
     * {@code null} when no such operator is present or the XML is malformed. Handles both
     * self-closing and container operators (for the latter it balances nested {@code <operator>}
     * elements to find the true close). The result is the operator element followed by its matching
     * {@code <connect>} lines; the element is truncated to {@link #MAX_ELEMENT_CHARS} characters and
     * at most {@link #MAX_CONNECTS} connections are listed.
     */
    public static String extractUsageSnippet(String xml, String key) {
        if (xml == null || key == null) {
            return null;
        }
        // Only the first occurrence of the key is used, even when the process contains several
        // such operators.
        int attr = xml.indexOf("class=\"" + key + "\"");
        if (attr < 0) {
            return null;
        }
        // This searches backwards from the attribute to the start of the opening tag that holds
        // it.
        int start = xml.lastIndexOf("<operator", attr);
        if (start < 0) {
            return null;
        }
        // This assumes no '>' appears inside an attribute value before the end of the tag.
        int tagEnd = xml.indexOf('>', attr); // end of this operator's opening tag
        if (tagEnd < 0) {
            return null;
        }
        int end;
        if (xml.charAt(tagEnd - 1) == '/') {
            end = tagEnd + 1; // self-closing operator
        } else {
            // Example: "<operator a><operator b/><operator c></operator></operator>". Here b
            // leaves depth at 1, c raises it to 2, and the two closes bring it to 0.
            int depth = 1;                    // balance nested operators to find the real close
            int pos = tagEnd + 1;
            while (depth > 0) {
                int nextOpen = xml.indexOf("<operator", pos);
                int nextClose = xml.indexOf("</operator>", pos);
                if (nextClose < 0) {
                    return null;             // malformed — no matching close tag
                }
                if (nextOpen >= 0 && nextOpen < nextClose) {
                    int openEnd = xml.indexOf('>', nextOpen);
                    if (openEnd < 0) {
                        return null;         // malformed — nested open tag never terminates
                    }
                    if (xml.charAt(openEnd - 1) != '/') {
                        depth++;             // only a NON-self-closing nested operator opens a level
                    }
                    pos = openEnd + 1;
                } else {
                    depth--;                 // a close tag ends the innermost open operator
                    pos = nextClose + "</operator>".length();
                }
            }
            end = pos;
        }
        String opElem = xml.substring(start, end);
        // The limit only shortens what is shown. The name and the connects are still read from the
        // full XML.
        if (opElem.length() > MAX_ELEMENT_CHARS) {
            opElem = opElem.substring(0, MAX_ELEMENT_CHARS) + "\n... (truncated)";
        }

        StringBuilder sb = new StringBuilder(opElem).append('\n');
        // The name is read only from this operator's own opening tag, so nested operators' names
        // are never picked up. If there is no name, no connections section is added.
        Matcher nm = NAME_ATTR.matcher(xml.substring(start, tagEnd));
        if (nm.find()) {
            String name = nm.group(1);
            sb.append("Connections referencing '").append(name).append("':\n");
            // This scans the whole document. Any connect whose quoted attribute value equals the
            // name matches, whether as source or target.
            Matcher cm = CONNECT_ELEM.matcher(xml);
            int n = 0;
            while (cm.find() && n < MAX_CONNECTS) {
                String conn = cm.group();
                if (conn.contains("\"" + name + "\"")) {
                    sb.append("  ").append(conn.trim()).append('\n');
                    n++;
                }
            }
        }
        return sb.toString();
    }
}
