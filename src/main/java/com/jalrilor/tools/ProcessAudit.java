package com.jalrilor.tools;

import com.rapidminer.operator.Operator;
import com.rapidminer.operator.ProcessRootOperator;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.parameter.ParameterType;
import com.jalrilor.bridge.OperatorCatalog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Audits of the live process: scripting operators, wiring gaps and
 * parameters the operator does not declare.
 *
 * <p>Callers get warning lines back, never an exception: every audit
 * swallows its own failures and returns what it found so far.
 */
public final class ProcessAudit {

    private static final Logger LOG = Logger.getLogger(ProcessAudit.class.getName());

    private ProcessAudit() {
    }

    /** Scripting operators: they run arbitrary code. */
    private static final List<String> SCRIPT_KEYS = List.of(
            "execute_script", "python_scripting:execute_python", "r_scripting:execute_r");

    /** One "SCRIPT" warning line per scripting operator in the process. */
    public static List<String> scriptWarnings(com.rapidminer.Process p) {
        List<String> warns = new ArrayList<>();
        try {
            for (Operator op : p.getAllOperators()) {
                // An operator without a description gets a key that matches no scripting entry, so
                // it is never flagged.
                String key = op.getOperatorDescription() == null ? "" : op.getOperatorDescription().getKey();
                // The null check is required because List.of lists throw NullPointerException from
                // contains(null).
                if (key != null && SCRIPT_KEYS.contains(key)) {
                    warns.add("SCRIPT: '" + op.getName() + "' (" + key
                            + ") runs arbitrary code. Use it only when no operator and no Marketplace "
                            + "extension covers the step. Justify it with add_note on this operator AND "
                            + "an entry in script-justifications.md.");
                }
            }
        } catch (Exception e) {
            // The list gathered before the failure is still returned.
            LOG.log(Level.FINE, "script audit failed", e);
        }
        return warns;
    }

    /**
     * Wiring problems: operators with input ports none of which is
     * connected, operators with output ports none of which is connected,
     * and a process result nothing is connected to. Empty when everything
     * is wired.
     */
    public static List<String> wiringWarnings(com.rapidminer.Process p) {
        List<String> warns = new ArrayList<>();
        try {
            ProcessRootOperator rootOperator = p.getRootOperator();
            for (Operator op : p.getAllOperators()) {
                // The root is skipped because its result ports are checked separately below,
                // through its inner sinks.
                if (op == rootOperator) continue;
                // Operators without input ports are never flagged. One connected port among
                // several is enough to count as wired.
                boolean hasIn = !op.getInputPorts().getAllPorts().isEmpty();
                boolean anyIn = false;
                for (InputPort ip : op.getInputPorts().getAllPorts()) {
                    if (ip.isConnected()) { anyIn = true; break; }
                }
                boolean hasOut = !op.getOutputPorts().getAllPorts().isEmpty();
                boolean anyOut = false;
                for (OutputPort opp : op.getOutputPorts().getAllPorts()) {
                    if (opp.isConnected()) { anyOut = true; break; }
                }
                if (hasIn && !anyIn) {
                    warns.add("'" + op.getName() + "' has NO incoming connection");
                }
                if (hasOut && !anyOut) {
                    warns.add("'" + op.getName() + "' output is connected to nothing (dead end)");
                }
            }
            boolean anyResult = false;
            // Only the root's first subprocess is checked.
            for (InputPort sink : rootOperator.getSubprocess(0).getInnerSinks().getAllPorts()) {
                if (sink.isConnected()) { anyResult = true; break; }
            }
            if (!anyResult) {
                warns.add("nothing is connected to the process result (res) ports - run_process will produce no output");
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "wiring audit failed (non-fatal)", e);
        }
        return warns;
    }

    /**
     * Explicitly-set parameters the operator does not declare, each with
     * the closest declared key offered as a suggestion when there is one.
     */
    public static List<String> parameterWarnings(com.rapidminer.Process p) {
        List<String> warns = new ArrayList<>();
        try {
            ProcessRootOperator rootOperator = p.getRootOperator();
            for (Operator op : p.getAllOperators()) {
                if (op == rootOperator) continue;
                List<ParameterType> types = op.getParameterTypes();
                // An operator that reports no parameter types is skipped rather than having every
                // set key flagged.
                if (types == null) continue;
                Set<String> declared = new HashSet<>();
                for (ParameterType t : types) declared.add(t.getKey());
                // Only explicitly set keys are compared; parameters left at their defaults are
                // never reported.
                for (String defined : op.getParameters().getDefinedKeys()) {
                    if (declared.contains(defined)) continue;
                    // When no declared key is close enough this is null, and the warning carries
                    // no suggestion.
                    String closest = OperatorCatalog.closestOf(defined, declared);
                    warns.add("'" + op.getName() + "' sets parameter '" + defined
                            + "' which this operator does NOT have"
                            + (closest != null ? " - did you mean '" + closest + "'?" : ""));
                }
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "parameter audit failed (non-fatal)", e);
        }
        return warns;
    }

}
