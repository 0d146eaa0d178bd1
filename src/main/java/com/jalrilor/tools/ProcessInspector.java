/*
 * Builds plain-text reports about the open process. listOperators numbers each non-root operator
 * with its type, key and flags, its non-empty explicit parameters and its outgoing links.
 * describeOperator finds one operator and lists every declared parameter, each port with its
 * metadata type, and the peer of each connected port. Both use describePeer for link ends and
 * truncate for long values. Reading a parameter, a port's peer or a port's metadata is wrapped in
 * try/catch, so one unreadable entry produces a placeholder or is skipped instead of ending the
 * report.
 */
package com.jalrilor.tools;

import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.ProcessRootOperator;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.Port;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.parameter.ParameterType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Read-only views over the open process: the operator listing
 * ({@code list_operators}) and per-operator detail ({@code describe_operator}),
 * both read from the live process.
 */
public final class ProcessInspector {

    private ProcessInspector() {
    }

    public static String listOperators(com.rapidminer.Process process) {
        if (process == null) {
            return "No process is currently open in AI Studio.";
        }

        // The root operator is skipped, so count covers only the operators on the canvas and also
        // numbers the lines.
        StringBuilder sb = new StringBuilder("Operators in current process:\n\n");
        int count = 0;
        ProcessRootOperator rootOperator = process.getRootOperator();

        for (Operator op : process.getAllOperators()) {
            if (op == rootOperator) {
                continue;
            }
            count++;
            // Operators without a description show "?" for their type and key.
            OperatorDescription desc = op.getOperatorDescription();
            sb.append(count).append(". ")
              .append(op.getName()).append(" [")
              .append(desc != null ? desc.getName() : "?").append("] (")
              .append(desc != null ? desc.getKey() : "?").append(')');
            if (!op.isEnabled()) {
                sb.append(" DISABLED");
            }
            if (desc != null && desc.isDeprecated()) {
                sb.append(" DEPRECATED");
            }
            sb.append('\n');

            // Only explicitly defined keys with non-empty values are shown, cut to 120 characters.
            // A key that throws is skipped, so the rest of the listing still appears.
            for (String key : op.getParameters().getDefinedKeys()) {
                try {
                    String val = op.getParameters().getParameter(key);
                    if (val != null && !val.isEmpty()) {
                        sb.append("    param: ").append(key).append(" = ")
                          .append(truncate(val, 120)).append('\n');
                    }
                } catch (Exception ignored) {
                }
            }

            // Only connected outputs are listed, so each link appears once, on the side of its
            // source operator.
            for (OutputPort out : op.getOutputPorts().getAllPorts()) {
                if (out.isConnected()) {
                    sb.append("    ").append(out.getName()).append(" -> ")
                      .append(describePeer(out.getDestination())).append('\n');
                }
            }
        }

        // An empty process gets a note instead of a total.
        if (count == 0) {
            sb.append("  (empty process - no operators)\n");
        } else {
            sb.append("\nTotal: ").append(count).append(" operators");
        }
        return sb.toString();
    }

    /**
     * Details of one operator resolved by its canvas name (case-insensitive):
     * all parameters (marked when explicitly set in this process), ports,
     * and connections.
     */
    public static String describeOperator(com.rapidminer.Process process, String operatorName) {
        if (process == null) {
            return "No process is currently open in AI Studio.";
        }
        if (operatorName == null || operatorName.isBlank()) {
            return "Error: 'name' argument is required (the operator name as shown on the canvas).";
        }

        // The trimmed name is compared case-insensitively and the first match wins; unlike
        // listOperators, this search does not skip the root. Example: " read csv " matches "Read
        // CSV".
        Operator target = null;
        for (Operator op : process.getAllOperators()) {
            if (op.getName().equalsIgnoreCase(operatorName.trim())) {
                target = op;
                break;
            }
        }
        if (target == null) {
            return "Operator '" + operatorName + "' not found in the current process. "
                    + "Call get_process_overview with names_only=true for the exact names.";
        }

        OperatorDescription desc = target.getOperatorDescription();
        StringBuilder sb = new StringBuilder();
        sb.append("Operator: ").append(target.getName()).append('\n');
        sb.append("Type: ").append(desc != null ? desc.getName() : "?").append('\n');
        sb.append("Key: ").append(desc != null ? desc.getKey() : "?").append('\n');
        sb.append("Enabled: ").append(target.isEnabled()).append('\n');

        if (desc != null && desc.isDeprecated()) {
            sb.append("WARNING: this operator is DEPRECATED - do not use it in new processes.");
            String info = desc.getDeprecationInfo();
            if (info != null && !info.isBlank()) {
                // Runs of whitespace are collapsed so multi-line deprecation text stays on one
                // line.
                sb.append(" Reason: ").append(info.replaceAll("\\s+", " ").trim()).append('.');
            }
            String replacement = DeprecatedOperators.replacementFor(desc.getKey());
            if (replacement != null) {
                sb.append(" Replacement: ").append(replacement).append('.');
            }
            sb.append('\n');
        }

        sb.append("\nParameters (* = explicitly set in this process):\n");
        // If reading the defined keys fails, the set stays empty and no parameter gets a star.
        Set<String> defined = new HashSet<>();
        try {
            defined.addAll(target.getParameters().getDefinedKeys());
        } catch (Exception ignored) {
        }
        List<ParameterType> types = target.getParameterTypes();
        if (types == null || types.isEmpty()) {
            sb.append("  (none)\n");
        } else {
            for (ParameterType pt : types) {
                String key = pt.getKey();
                String val;
                try {
                    // getParameter may return a default value; only null or an exception prints
                    // "(default)".
                    val = target.getParameters().getParameter(key);
                } catch (Exception e) {
                    val = null;
                }
                sb.append("  ").append(defined.contains(key) ? "* " : "  ")
                        .append(key).append(" = ")
                        .append(val != null ? truncate(val, 120) : "(default)").append('\n');
            }
        }

        sb.append("\nInput ports:\n");
        for (InputPort port : target.getInputPorts().getAllPorts()) {
            sb.append("  ").append(port.getName())
                    .append(" (type: ").append(describePortType(port)).append(')');
            if (port.isConnected()) {
                sb.append(" <- ").append(describePeer(port.getSource()));
            }
            sb.append('\n');
        }
        sb.append("\nOutput ports:\n");
        for (OutputPort port : target.getOutputPorts().getAllPorts()) {
            sb.append("  ").append(port.getName())
                    .append(" (type: ").append(describePortType(port)).append(')');
            if (port.isConnected()) {
                sb.append(" -> ").append(describePeer(port.getDestination()));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /** "OwnerOperatorName.portName" of a connected port, for connection listings. */
    public static String describePeer(Port peer) {
        if (peer == null) {
            return "(unconnected)";
        }
        try {
            // A port with no resolvable owning operator is labeled "(subprocess port)"; any
            // exception gives "(unresolvable)".
            Operator owner = peer.getPorts() != null && peer.getPorts().getOwner() != null
                    ? peer.getPorts().getOwner().getOperator() : null;
            String opName = owner != null ? owner.getName() : "(subprocess port)";
            String portName = peer.getName() != null ? peer.getName() : "(unnamed)";
            return opName + "." + portName;
        } catch (Exception e) {
            return "(unresolvable)";
        }
    }

    /** Simple class name of the port's metadata (ExampleSet, PerformanceVector, ...). */
    public static String describePortType(Port port) {
        try {
            MetaData md = port.getMetaData();
            // Missing metadata or a missing object class both report "unknown".
            if (md == null || md.getObjectClass() == null) {
                return "unknown";
            }
            return md.getObjectClass().getSimpleName();
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * The result never exceeds max characters. Example: a 200-character value with max 120 becomes
     * its first 117 characters plus "...", while a value of exactly 120 is returned unchanged.
     */
    static String truncate(String s, int max) {
        return s.length() > max ? s.substring(0, max - 3) + "..." : s;
    }
}
