package com.jalrilor.tools;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Typed edit operations for process editing.
 *
 * <p>The parser does zero I/O and zero Studio types - it turns the model's JSON into {@link Op}s or a
 * complete problem list.
 *
 * <p>JSON shape: {@code {"operations": [OP, ...]}} where OP is {@code {"op": "<type>", ...args}}.
 */
public final class EditOps {

    /** The operation types. */
    public enum Type { SET_PARAMETER, ADD_OPERATOR, REMOVE_OPERATOR, RENAME_OPERATOR, CONNECT, DISCONNECT, SET_ENABLED }

    /** One parsed operation. Args are all Strings; absent optional args are simply missing. */
    public static final class Op {
        public final Type type;
        /**
         * Keeps JSON field order, and still holds the "op" field itself.
         */
        private final Map<String, String> args;

        Op(Type type, Map<String, String> args) {
            this.type = type;
            this.args = args;
        }

        /** The arg as given, or null when absent. Values are coerced to non-null strings at parse time. */
        public String arg(String name) {
            return args.get(name);
        }

        /** A one-line human summary of the operation. */
        public String describe() {
            switch (type) {
                case SET_PARAMETER:
                    return "set_parameter " + arg("operator") + "." + arg("key") + " = " + arg("value");
                case ADD_OPERATOR:
                    // Absent optional args print as "null". Subprocess is always present, because
                    // parse defaults it to "0".
                    return "add_operator " + arg("key") + (arg("name") != null ? " as " + arg("name") : "")
                            + (arg("parent") != null ? " in " + arg("parent") + "[" + arg("subprocess") + "]" : "");
                case REMOVE_OPERATOR:
                    return "remove_operator " + arg("operator");
                case RENAME_OPERATOR:
                    return "rename_operator " + arg("operator") + " \u2192 " + arg("name");
                case CONNECT:
                    return "connect " + side(arg("from_op"), arg("from_port"))
                            + " \u2192 " + side(arg("to_op"), arg("to_port"));
                case DISCONNECT:
                    // Only one side is shown: the from side whenever from_op is given, else the to
                    // side.
                    return "disconnect " + (arg("from_op") != null
                            ? side(arg("from_op"), arg("from_port"))
                            : side(arg("to_op"), arg("to_port")));
                case SET_ENABLED:
                    return "set_enabled " + arg("operator") + " = " + arg("enabled");
            }
            return type.name();
        }

        /** {@code op.port}, with null op meaning the enclosing subprocess' own port. */
        private static String side(String op, String port) {
            // e.g. side(null, "in 1") gives "(subprocess).in 1".
            return (op == null ? "(subprocess)" : op) + "." + port;
        }
    }

    private EditOps() {}

    /**
     * Parse and FULLY validate the operations JSON. ALL problems are reported at once. The valid ops are
     * returned only when every op parsed.
     *
     * @throws IllegalArgumentException with every problem listed
     */
    public static List<Op> parse(JsonNode json) {
        if (json == null || !json.isArray()) {
            throw new IllegalArgumentException("'operations' must be a non-empty JSON array of {\"op\": ...} objects.");
        }
        if (json.size() == 0) {
            throw new IllegalArgumentException("'operations' is empty - nothing to do.");
        }
        List<Op> ops = new ArrayList<>();
        List<String> problems = new ArrayList<>();
        int i = 0;
        // Counts from 1, so messages read "#3: not an object" for the third entry.
        for (JsonNode n : json) {
            i++;
            if (!n.isObject()) {
                problems.add("#" + i + ": not an object");
                continue;
            }
            Map<String, String> args = new LinkedHashMap<>();
            for (Iterator<Map.Entry<String, JsonNode>> it = n.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                JsonNode v = e.getValue();
                // A JSON null is treated as absent, so need() reports it as missing.
                if (v == null || v.isNull()) {
                    continue;
                }
                // Coerce every scalar to its text form (numbers and booleans too); other nodes keep their JSON.
                args.put(e.getKey(), v.isValueNode() ? v.asText() : v.toString());
            }
            // A missing "op" becomes "" and is reported as unknown op ''. Matching ignores case,
            // but a hyphenated spelling like "set-parameter" is rejected.
            String opName = args.getOrDefault("op", "").trim().toLowerCase(Locale.ROOT);
            Type type;
            try {
                type = Type.valueOf(opName.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                problems.add("#" + i + ": unknown op '" + opName
                        + "' (use set_parameter, add_operator, remove_operator, rename_operator, connect, disconnect, set_enabled)");
                continue;
            }
            // validate may add defaults into args, so it runs before the Op is built over the same
            // map.
            String problem = validate(type, args);
            if (problem != null) {
                problems.add("#" + i + " " + opName + ": " + problem);
            } else {
                ops.add(new Op(type, args));
            }
        }
        // All or nothing: one bad op discards every valid one.
        if (!problems.isEmpty()) {
            throw new IllegalArgumentException(String.join("; ", problems));
        }
        return ops;
    }

    private static String validate(Type type, Map<String, String> a) {
        switch (type) {
            case SET_PARAMETER:
                return need(a, "operator", "key", "value");
            case ADD_OPERATOR: {
                String p = need(a, "key");
                if (p != null) {
                    return p;
                }
                // Digits only: "-1", "1.0" and " 2" are rejected, while leading zeros such as
                // "007" pass.
                if (a.containsKey("subprocess") && !a.get("subprocess").matches("\\d+")) {
                    return "'subprocess' must be a non-negative index";
                }
                if (!a.containsKey("subprocess")) {
                    // Written into args, so later readers of the Op see "0" rather than an absent
                    // key.
                    a.put("subprocess", "0");  // default = first subprocess
                }
                return null;
            }
            case REMOVE_OPERATOR:
                return need(a, "operator");
            case RENAME_OPERATOR:
                return need(a, "operator", "name");
            case CONNECT: {
                String p = need(a, "from_port", "to_port");
                if (p != null) {
                    return p;
                }
                // One side may be omitted: that side is the ENCLOSING subprocess' own port.
                if (!a.containsKey("from_op") && !a.containsKey("to_op")) {
                    return "give at least one of 'from_op' / 'to_op' (the missing side is the enclosing subprocess port)";
                }
                return null;
            }
            case DISCONNECT: {
                // Presence is enough here; unlike need(), a blank value counts as given.
                boolean out = a.containsKey("from_op") && a.containsKey("from_port");
                boolean in = a.containsKey("to_op") && a.containsKey("to_port");
                return (out || in) ? null : "give 'from_op' + 'from_port' or 'to_op' + 'to_port'";
            }
            case SET_ENABLED:
                return need(a, "operator", "enabled");
        }
        // Reached only if a Type constant has no case above.
        return "unsupported";
    }

    /** Missing-arg check shared by every op. Returns all missing keys in one message, or null. */
    private static String need(Map<String, String> a, String... keys) {
        List<String> missing = new ArrayList<>();
        for (String k : keys) {
            // A whitespace-only value counts as missing.
            if (!a.containsKey(k) || a.get(k).isBlank()) {
                missing.add(k);
            }
        }
        return missing.isEmpty() ? null : "missing " + String.join(", ", missing);
    }
}
