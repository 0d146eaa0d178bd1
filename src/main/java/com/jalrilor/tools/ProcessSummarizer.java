/*
 * Produces two plain-text views of a RapidMiner process, both starting from the first subprocess
 * of the root chain. The markdown view walks each execution unit and writes its operators with
 * parameters, then its connections, then recurses into every nested chain's subprocesses under
 * deeper headings. The names-only view writes an indented tree of operator names and keys. Helper
 * lookups on an operator's description catch exceptions and substitute "unknown", and
 * ProcessInspector supplies peer descriptions and value truncation.
 */
package com.jalrilor.tools;

import com.rapidminer.operator.ExecutionUnit;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorChain;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;

import java.util.Collection;
import java.util.List;

/**
 * Renders a compact, human-readable summary of a RapidMiner process. The markdown form
 * flattens subprocesses with headings and lists operators, parameters and connections
 * instead of the {@code <process>} XML.
 */
public final class ProcessSummarizer {

    /**
     * Only static methods are offered, so the class cannot be instantiated.
     */
    private ProcessSummarizer() {}

    /**
     * A missing process or root yields a message instead of an exception, and any exception while
     * rendering is appended as a quoted error line after the partial output, so a string is
     * returned in every case.
     */
    public static String toMarkdown(com.rapidminer.Process process) {
        if (process == null || process.getRootOperator() == null) {
            return "No process is currently open in AI Studio.";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("# Process Overview\n\n");
        sb.append("_Compact markdown view of the current process. Use `read_process` when you need the exact ")
          .append("XML to modify via `replace_process`._\n\n");

        try {
            Operator root = process.getRootOperator();
            // Only subprocess 0 of the root is described, at heading level 2, so the first nested
            // units get level 3.
            if (root instanceof OperatorChain rootChain && rootChain.getNumberOfSubprocesses() > 0) {
                ExecutionUnit main = rootChain.getSubprocess(0);
                appendMarkdownForUnit(main, sb, 2, "Main");
            } else {
                sb.append("_(process root is not a chain; nothing to describe)_\n");
            }
        } catch (Exception e) {
            sb.append("\n> Error generating markdown: ").append(e.getMessage()).append("\n");
        }
        return sb.toString();
    }

    /**
     * Unlike toMarkdown, this has no surrounding catch. When the root is not a chain or has no
     * operators, the builder stays empty and the placeholder text is returned.
     */
    public static String namesOnly(com.rapidminer.Process process) {
        if (process == null || process.getRootOperator() == null) {
            return "No process is currently open in AI Studio.";
        }
        StringBuilder sb = new StringBuilder();
        Operator root = process.getRootOperator();
        if (root instanceof OperatorChain rootChain && rootChain.getNumberOfSubprocesses() > 0) {
            appendNames(rootChain.getSubprocess(0), sb, 0);
        }
        // Trimming drops the trailing newline left by the last operator line.
        return sb.length() == 0 ? "(empty process - no operators)" : sb.toString().trim();
    }

    /**
     * Each depth step indents by two spaces. An operator at depth 0 prints as "- X", its
     * subprocess label as "  [0] name", and that subprocess's operators recurse at depth 2 as "
     * - Y".
     */
    private static void appendNames(ExecutionUnit eu, StringBuilder sb, int depth) {
        String indent = "  ".repeat(depth);
        for (Operator op : eu.getOperators()) {
            if (op == null) continue;
            sb.append(indent).append("- ").append(op.getName())
              .append(" (").append(safeKey(op)).append(')');
            if (!op.isEnabled()) sb.append(" DISABLED");
            sb.append('\n');
            if (op instanceof OperatorChain chain && chain.getSubprocesses() != null) {
                int i = 0;
                for (ExecutionUnit sub : chain.getSubprocesses()) {
                    sb.append(indent).append("  [").append(i++).append("] ")
                      .append(sub.getName() != null ? sub.getName() : "subprocess").append('\n');
                    appendNames(sub, sb, depth + 2);
                }
            }
        }
    }

    private static void appendMarkdownForUnit(ExecutionUnit eu, StringBuilder sb, int headingLevel,
                                              String label) {
        if (eu == null) return;
        // Markdown has only six heading levels, so units nested deeper than level 6 reuse
        // "######".
        String h = "#".repeat(Math.min(headingLevel, 6));
        Collection<Operator> operators = eu.getOperators();

        sb.append(h).append(" ").append(label).append(" — Operators\n");
        if (operators == null || operators.isEmpty()) {
            sb.append("_(empty)_\n\n");
        } else {
            for (Operator op : operators) {
                if (op == null) continue;
                appendOperatorLine(op, sb);
            }
            sb.append("\n");
        }

        // Only output ports are walked, so each operator-to-operator edge is listed once, from its
        // source side.
        sb.append(h).append(" ").append(label).append(" — Connections\n");
        int edgeCount = 0;
        if (operators != null) {
            for (Operator op : operators) {
                if (op == null) continue;
                for (OutputPort out : op.getOutputPorts().getAllPorts()) {
                    if (out.isConnected()) {
                        sb.append("- ").append(op.getName()).append(".").append(out.getName())
                          .append(" → ").append(ProcessInspector.describePeer(out.getDestination()))
                          .append("\n");
                        edgeCount++;
                    }
                }
            }
        }
        // Inner sources and sinks are the unit's boundary ports seen from inside, and they cover
        // edges that enter or leave the subprocess.
        for (OutputPort innerSource : eu.getInnerSources().getAllPorts()) {
            if (innerSource.isConnected() && innerSource.getDestination() != null) {
                sb.append("- (subprocess in) ").append(innerSource.getName())
                  .append(" → ").append(ProcessInspector.describePeer(innerSource.getDestination())).append("\n");
                edgeCount++;
            }
        }
        for (InputPort innerSink : eu.getInnerSinks().getAllPorts()) {
            if (innerSink.isConnected() && innerSink.getSource() != null) {
                sb.append("- ").append(ProcessInspector.describePeer(innerSink.getSource()))
                  .append(" → (subprocess out) ").append(innerSink.getName()).append("\n");
                edgeCount++;
            }
        }
        // The placeholder appears only when none of the three loops found a connected port.
        if (edgeCount == 0) sb.append("_(no connections)_\n");
        sb.append("\n");

        // Nested units are emitted after this unit's operators and connections, so a child's
        // headings always follow its parent's connection list.
        if (operators != null) {
            for (Operator op : operators) {
                // A null operator fails instanceof, so no separate null check is needed here.
                if (op instanceof OperatorChain chain) {
                    List<ExecutionUnit> subs = chain.getSubprocesses();
                    if (subs == null) continue;
                    int idx = 0;
                    for (ExecutionUnit inner : subs) {
                        // For a chain "Loop" whose second subprocess has a blank name, the label
                        // is "Loop / subprocess 1", because idx counts every subprocess, named or
                        // not.
                        String subLabel = op.getName() + " / "
                                + (inner.getName() != null && !inner.getName().isBlank()
                                        ? inner.getName() : "subprocess " + idx);
                        appendMarkdownForUnit(inner, sb, headingLevel + 1, subLabel);
                        idx++;
                    }
                }
            }
        }
    }

    private static void appendOperatorLine(Operator op, StringBuilder sb) {
        String typeName = safeTypeName(op);
        String key = safeKey(op);
        // If reading the deprecation flag throws, the operator is treated as not deprecated.
        boolean deprecated = false;
        try {
            deprecated = op.getOperatorDescription() != null && op.getOperatorDescription().isDeprecated();
        } catch (Exception ignored) {}
        // The resulting line reads, for example, "- **Read** (key: `k`, type: T, DISABLED) · a=1,
        // b=2".
        sb.append("- **").append(op.getName() != null ? op.getName() : "(unnamed)").append("** ");
        sb.append("(key: `").append(key).append("`, type: ").append(typeName);
        if (!op.isEnabled()) sb.append(", DISABLED");
        if (deprecated) sb.append(", DEPRECATED");
        sb.append(")");
        String params = collectParams(op);
        if (!params.isEmpty()) sb.append(" · ").append(params);
        sb.append("\n");
    }

    /**
     * Keys whose lookup throws, or whose value is null or empty, are skipped. Each value is cut to
     * 120 characters, and the first flag puts a separator only between entries. If iterating the
     * keys fails, the pairs gathered so far are returned.
     */
    private static String collectParams(Operator op) {
        StringBuilder params = new StringBuilder();
        try {
            boolean first = true;
            for (String k : op.getParameters().getDefinedKeys()) {
                String v;
                try {
                    v = op.getParameters().getParameter(k);
                } catch (Exception ignored) {
                    continue;
                }
                if (v == null || v.isEmpty()) continue;
                if (!first) params.append(", ");
                params.append(k).append("=").append(ProcessInspector.truncate(v, 120));
                first = false;
            }
        } catch (Exception ignored) {}
        return params.toString();
    }

    /**
     * Returns "unknown" when the description or its name is null, or when reading either throws.
     */
    private static String safeTypeName(Operator op) {
        try {
            if (op.getOperatorDescription() == null || op.getOperatorDescription().getName() == null) return "unknown";
            return op.getOperatorDescription().getName();
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Same fallback as safeTypeName, applied to the operator key.
     */
    private static String safeKey(Operator op) {
        try {
            if (op.getOperatorDescription() == null || op.getOperatorDescription().getKey() == null) return "unknown";
            return op.getOperatorDescription().getKey();
        } catch (Exception e) {
            return "unknown";
        }
    }
}
