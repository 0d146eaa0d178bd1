// Stand-in for the host program RapidMiner Studio (com.rapidminer.tools.OperatorService).
package com.rapidminer.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorChain;
import com.rapidminer.operator.OperatorCreationException;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeAttribute;
import com.rapidminer.parameter.ParameterTypeAttributes;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeCategory;
import com.rapidminer.parameter.ParameterTypeDouble;
import com.rapidminer.parameter.ParameterTypeEnumeration;
import com.rapidminer.parameter.ParameterTypeFile;
import com.rapidminer.parameter.ParameterTypeInt;
import com.rapidminer.parameter.ParameterTypeList;
import com.rapidminer.parameter.ParameterTypeRepositoryLocation;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.ParameterTypeText;
import com.rapidminer.parameter.TextType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The registered operators, read once from the registry file
 * {@value #REGISTRY} on the class path.
 *
 * <p>Registry format (JSON): {@code {"operators": [entry, ...]}}, each entry
 * <pre>
 * { "key": "select_attributes", "name": "Select Attributes", "group": "Blending/Attributes",
 *   "deprecated": false, "replacement": null,            (replacement: key of the successor)
 *   "class": null,                                       (optional: implementing class)
 *   "parameters": [ {"key": "attribute_filter_type", "type": "category",
 *                    "values": ["all", "single", ...], "default": "all", "optional": true}, ... ],
 *   "inputs": ["example set input"], "outputs": ["example set output", "original"],
 *   "subprocesses": [ {"name": "Training", "sources": ["training set", "through *"],
 *                      "sinks": ["model", "through *"]}, ... ] }
 * </pre>
 * Parameter types: string, text, int, real, boolean, category, file, attribute, attributes,
 * repository_location, list, enumeration. A port name ending in {@code " *"} is a numbered group
 * that grows as ports are connected. {@link #createOperator(String)} instantiates {@code class}
 * (public constructor taking the {@link OperatorDescription}) when it is given, else the generic
 * {@link OperatorChain} for an entry with subprocesses or the generic {@link Operator}.</p>
 */
public final class OperatorService {

    public static final String REGISTRY = "com/rapidminer/resources/operators.json";

    private static Map<String, OperatorDescription> descriptions;

    private OperatorService() {
    }

    private static synchronized Map<String, OperatorDescription> descriptions() {
        if (descriptions == null) {
            Map<String, OperatorDescription> out = new LinkedHashMap<>();
            // Operators come from this single JSON resource, unlike RapidMiner Studio, which
            // registers them from the operator XML documents of the core and of each extension.
            try (InputStream in = OperatorService.class.getClassLoader().getResourceAsStream(REGISTRY)) {
                if (in == null) {
                    throw new IOException("missing " + REGISTRY);
                }
                for (JsonNode e : new ObjectMapper().readTree(in).path("operators")) {
                    OperatorDescription d = describe(e);
                    out.put(d.getKey(), d);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the operator registry: " + e.getMessage(), e);
            }
            descriptions = out;
        }
        return descriptions;
    }

    private static OperatorDescription describe(JsonNode e) {
        List<ParameterType> params = new ArrayList<>();
        for (JsonNode p : e.path("parameters")) {
            params.add(parameterType(p));
        }
        List<OperatorDescription.Subprocess> subs = new ArrayList<>();
        for (JsonNode s : e.path("subprocesses")) {
            subs.add(new OperatorDescription.Subprocess(s.path("name").asText(), strings(s.path("sources")),
                    strings(s.path("sinks"))));
        }
        return new OperatorDescription(e.path("key").asText(), e.path("name").asText(), e.path("group").asText(),
                e.path("deprecated").asBoolean(false), text(e.path("replacement")), params,
                strings(e.path("inputs")), strings(e.path("outputs")), subs, text(e.path("class")));
    }

    private static ParameterType parameterType(JsonNode p) {
        String key = p.path("key").asText();
        String desc = p.path("description").asText(key.replace('_', ' '));
        String dflt = text(p.path("default"));
        ParameterType t = switch (p.path("type").asText("string")) {
            // Every int parameter here gets the whole int range, and every real parameter the
            // whole double range, whereas RapidMiner Studio's operators declare their own bounds,
            // such as a minimum of 1.
            case "int" -> new ParameterTypeInt(key, desc, Integer.MIN_VALUE, Integer.MAX_VALUE,
                    dflt == null ? 0 : Integer.parseInt(dflt));
            case "real" -> new ParameterTypeDouble(key, desc, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,
                    dflt == null ? 0 : Double.parseDouble(dflt));
            case "boolean" -> new ParameterTypeBoolean(key, desc, Boolean.parseBoolean(dflt));
            case "category" -> {
                List<String> values = strings(p.path("values"));
                yield new ParameterTypeCategory(key, desc, values.toArray(new String[0]),
                        Math.max(0, values.indexOf(dflt)));
            }
            case "text" -> new ParameterTypeText(key, desc, TextType.PLAIN, dflt);
            case "file" -> new ParameterTypeFile(key, desc, null, true);
            case "attribute" -> new ParameterTypeAttribute(key, desc, dflt);
            case "attributes" -> new ParameterTypeAttributes(key, desc, dflt);
            case "repository_location" -> new ParameterTypeRepositoryLocation(key, desc, dflt);
            case "list" -> new ParameterTypeList(key, desc);
            case "enumeration" -> new ParameterTypeEnumeration(key, desc);
            default -> new ParameterTypeString(key, desc, dflt);
        };
        t.setOptional(p.path("optional").asBoolean(true));
        return t;
    }

    private static String text(JsonNode n) {
        return n.isMissingNode() || n.isNull() ? null : n.asText();
    }

    private static List<String> strings(JsonNode array) {
        List<String> out = new ArrayList<>();
        for (JsonNode n : array) {
            out.add(n.asText());
        }
        return out;
    }

    /** Every registered operator key, in registry order. */
    public static Set<String> getOperatorKeys() {
        return Collections.unmodifiableSet(descriptions().keySet());
    }

    /** The description of a registered key, or null. */
    public static OperatorDescription getOperatorDescription(String key) {
        return descriptions().get(key);
    }

    /** The key that replaces a deprecated key, or null. */
    public static String getReplacementForDeprecatedClass(String key) {
        OperatorDescription d = descriptions().get(key);
        return d == null ? null : d.getReplacement();
    }

    /** A new operator of a registered key. */
    public static Operator createOperator(String key) throws OperatorCreationException {
        OperatorDescription d = descriptions().get(key);
        if (d == null) {
            throw new OperatorCreationException("No operator is registered for key '" + key + "'.", null);
        }
        try {
            if (d.getClassName() != null) {
                return (Operator) Class.forName(d.getClassName())
                        .getConstructor(OperatorDescription.class).newInstance(d);
            }
            return d.getSubprocesses().isEmpty() ? new Operator(d) : new OperatorChain(d);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new OperatorCreationException("Cannot create operator '" + key + "': " + e, e);
        }
    }
}
