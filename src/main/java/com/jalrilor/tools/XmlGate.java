package com.jalrilor.tools;

import java.io.StringReader;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Deterministic XML checks over process XML: a well-formedness gate, extraction of the operator
 * keys used, and rewriting of keys according to a given mapping.
 */
public final class XmlGate {

    private static final Pattern CLASS_ATTR = Pattern.compile("class=\"([^\"]+)\"");

    private XmlGate() {}

    /**
     * XML 1.0 well-formedness gate. Turns a truncated generation (a tag cut off mid-write, an
     * unterminated attribute quote) into an actionable syntax error that can be localized by line.
     *
     * @return {@code null} when the XML is well-formed (or could not be checked for an unrelated
     *         reason), {@code "XML is empty."} for null or blank input, otherwise a one-paragraph,
     *         model-readable syntax error naming the line, column, message and the offending line text.
     */
    public static String wellFormednessError(String xml) {
        if (xml == null || xml.isBlank()) {
            return "XML is empty.";
        }
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // With DOCTYPE disallowed, any document that declares one is reported as a syntax
            // error at that position.
            dbf.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // DefaultHandler ignores errors and warnings but rethrows fatal errors, which is what
            // reaches the SAXParseException branch.
            db.setErrorHandler(new DefaultHandler()); // no console output; fatal errors still throw
            db.parse(new InputSource(new StringReader(xml)));
            return null;
        } catch (SAXParseException spe) {
            int line = spe.getLineNumber();
            int col = spe.getColumnNumber();
            // The -1 limit keeps trailing empty lines, so the parser's 1-based line number indexes
            // correctly. trim() removes a leftover '\r'.
            String[] lines = xml.split("\n", -1);
            String offending = (line >= 1 && line <= lines.length) ? lines[line - 1].trim() : "";
            // 237 characters plus "..." keeps the line at 240.
            if (offending.length() > 240) {
                offending = offending.substring(0, 237) + "...";
            }
            return "The XML is NOT well-formed. Syntax error at line " + line + ", column " + col + ": "
                    + spe.getMessage()
                    + (offending.isEmpty() ? "" : "\nOffending line: " + offending)
                    + "\nThis is a SYNTAX problem (typically an unterminated attribute quote or a "
                    + "tag cut off mid-write), NOT an operator-key problem. Fix that line and "
                    + "resend the FULL corrected XML. If your output was truncated, regenerate a "
                    + "SHORTER process.";
        } catch (Exception e) {
            // A parser misconfiguration or an I/O hiccup is not a verdict on the XML.
            return null;
        }
    }

    /** The distinct {@code class="..."} keys in an XML, in document order (excludes {@code process}). */
    public static Set<String> operatorKeys(String xml) {
        Set<String> keys = new LinkedHashSet<>();
        if (xml == null) {
            return keys;
        }
        Matcher m = CLASS_ATTR.matcher(xml);
        while (m.find()) {
            String key = m.group(1);
            // The root class="process" is excluded. The set drops repeated keys while keeping
            // first-seen order.
            if (!"process".equals(key)) {
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * Rewrites every {@code class="old"} occurrence to {@code class="new"} for the given fixes.
     */
    public static String rewriteKeys(String xml, Map<String, String> fixes) {
        String out = xml;
        for (Map.Entry<String, String> e : fixes.entrySet()) {
            // Pattern.quote makes characters like '.' in the old key literal, and quoteReplacement
            // does the same for '$' and '\' in the new key. Fixes run one after another, so a→b
            // followed by b→c turns a into c.
            out = out.replaceAll(
                    "class=\"" + Pattern.quote(e.getKey()) + "\"",
                    "class=\"" + Matcher.quoteReplacement(e.getValue()) + "\"");
        }
        return out;
    }

    /** The fixes rendered for a model-readable note: {@code old→new, old→new}. */
    public static String formatFixes(Map<String, String> fixes) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : fixes.entrySet()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            // An empty map gives an empty string.
            sb.append(e.getKey()).append('→').append(e.getValue());
        }
        return sb.toString();
    }
}
