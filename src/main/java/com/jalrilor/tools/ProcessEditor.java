/*
 * Runs a batch of edits against the process open in the main window and returns a text report.
 * apply parses the request, checks that a main frame and a process exist, then runs every
 * operation through applyOne inside a single runOnEdt call and stops at the first one that throws.
 * Either a per-operation failure or an error returned by runOnEdt sends control to restore. On
 * success the report lists each change and then the audit text. find, targetUnit, port and names
 * turn the names in a request into live operators, subprocesses and ports, or into errors that
 * list the valid choices.
 */
package com.jalrilor.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.rapidminer.gui.MainFrame;
import com.rapidminer.gui.RapidMinerGUI;
import com.rapidminer.operator.ExecutionUnit;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorChain;
import com.rapidminer.operator.OperatorCreationException;
import com.rapidminer.operator.ProcessRootOperator;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.Port;
import com.rapidminer.tools.OperatorService;
import com.jalrilor.bridge.OperatorCatalog;
import com.jalrilor.bridge.ProcessBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Executor for {@code edit_process}: applies a list of {@link EditOps}
 * operations to the live process on the EDT.
 *
 * <p>A snapshot of the process is taken before the batch. If any operation
 * fails, the snapshot is restored with {@code setProcess(..., true)}; on
 * success the same snapshot is pushed to the undo stack, so one batch is
 * one undoable change.
 */
public final class ProcessEditor {

    private static final Logger LOG = Logger.getLogger(ProcessEditor.class.getName());

    private ProcessEditor() {
    }

    /**
     * Parses and runs one edit_process call. Every failure returns an error
     * message and restores the snapshot taken before the batch.
     */
    public static String apply(JsonNode operations) {
        List<EditOps.Op> ops;
        // Parsing happens before the process is touched or snapshotted, so a malformed request can
        // honestly report that nothing was applied.
        try {
            ops = EditOps.parse(operations);
        } catch (IllegalArgumentException e) {
            return "Error: " + e.getMessage() + " No changes were applied.";
        }

        // These checks also come before the snapshot, so returning early leaves nothing to
        // restore.
        MainFrame mf = RapidMinerGUI.getMainFrame();
        if (mf == null) {
            return "Error: MainFrame not available.";
        }
        com.rapidminer.Process process = mf.getProcess();
        if (process == null) {
            return "Error: no process is open. Call new_process or open_process first.";
        }

        // The snapshot is the state before the batch; restore rebuilds from it and pushUndo
        // records it.
        String snapshot = ProcessBridge.snapshotXml();
        List<String> done = new ArrayList<>();
        // A one-element array because the lambda can only capture effectively final locals; it
        // carries the first failure's message out of the EDT task, and done collects one summary
        // line per successful operation.
        String[] failure = {null};
        String edtError = ProcessBridge.runOnEdt(() -> {
            // Operations are numbered from 1, and the return inside the catch ends the loop, so
            // later operations never run. Example: a failing third operation gives "#3
            // <description>: <message>".
            int i = 0;
            for (EditOps.Op op : ops) {
                i++;
                try {
                    done.add(applyOne(process, op));
                } catch (Exception e) {
                    // Falls back to toString() so an exception without a message still names its
                    // class.
                    failure[0] = "#" + i + " " + op.describe() + ": "
                            + (e.getMessage() != null ? e.getMessage() : e.toString());
                    return;
                }
            }
        }, 15);

        // An error returned by runOnEdt takes precedence over an operation failure; either one
        // sends control to the restore path.
        String problem = edtError != null ? edtError : failure[0];
        if (problem != null) {
            // restore returns null on success, otherwise the reason, which selects the ending of
            // the message.
            String restore = restore(mf, snapshot);
            return "Error: " + problem + ". No changes were applied"
                    + (restore == null
                        ? " (process restored)."
                        : "; restoring the snapshot failed too: " + restore);
        }

        // Reached only when every operation succeeded.
        ProcessBridge.pushUndo(snapshot);
        // Repaint the canvas once for the whole batch.
        ProcessBridge.runOnEdt(() -> {
            if (mf.getProcessPanel() != null) {
                mf.getProcessPanel().repaint();
            }
        }, 5);

        // Summary of the applied changes, followed by the process audit.
        StringBuilder sb = new StringBuilder("Applied ").append(done.size()).append(" change(s):\n");
        for (String d : done) {
            sb.append("- ").append(d).append('\n');
        }
        sb.append(ProcessBridge.auditText(process));
        // The layout hint is added if even one operation in the batch added an operator.
        if (ops.stream().anyMatch(o -> o.type == EditOps.Type.ADD_OPERATOR)) {
            sb.append("\nNew operators get a provisional position from Studio (inside a "
                    + "subprocess that is not on screen, often a single column); call "
                    + "arrange_operators when done - it lays out every subprocess, "
                    + "nested ones included.");
        }
        return sb.toString();
    }

    /**
     * Returns null when the process was rebuilt from the snapshot, "no snapshot" when the snapshot
     * is null or blank, and otherwise whatever runOnEdt reports.
     */
    private static String restore(MainFrame mf, String snapshot) {
        if (snapshot == null || snapshot.isBlank()) {
            return "no snapshot";
        }
        return ProcessBridge.runOnEdt(() -> {
            try {
                mf.setProcess(new com.rapidminer.Process(snapshot), true);
            } catch (Exception e) {
                // Wrapped in an unchecked exception because the lambda cannot throw checked ones;
                // the original message is kept.
                throw new IllegalStateException(e.getMessage(), e);
            }
        }, 10);
    }

    /** Runs on the EDT; throws on any invalid reference or Studio rejection. */
    static String applyOne(com.rapidminer.Process p, EditOps.Op op) throws Exception {
        // Each case resolves its names, makes one change and returns a one-line summary for the
        // done list; any exception thrown here aborts the rest of the batch.
        switch (op.type) {
            case SET_PARAMETER: {
                Operator o = find(p, op.arg("operator"));
                // The value is passed on as a string; whether the key exists is not checked here.
                o.setParameter(op.arg("key"), op.arg("value"));
                return "set " + o.getName() + "." + op.arg("key") + " = " + op.arg("value");
            }
            case ADD_OPERATOR: {
                String key = op.arg("key");
                Operator created;
                try {
                    created = OperatorService.createOperator(key);
                } catch (OperatorCreationException e) {
                    String closest = OperatorCatalog.getInstance().findClosestKey(key);
                    throw new IllegalArgumentException("operator key '" + key + "' is not installed"
                            + (closest != null ? " (did you mean '" + closest + "'?)" : "; use search_operators"));
                }
                // The summary uses the name that rename returns, not necessarily the one
                // requested.
                String actual = op.arg("name") != null ? created.rename(op.arg("name")) : created.getName();
                ExecutionUnit unit = targetUnit(p, op);
                // With after, the operator is inserted right behind it in the target subprocess.
                // Example: after at index 2 puts the new operator at index 3. An after operator
                // that lives in a different subprocess gives index -1 and an error.
                if (op.arg("after") != null) {
                    Operator after = find(p, op.arg("after"));
                    int idx = unit.getIndexOfOperator(after);
                    if (idx < 0) throw new IllegalArgumentException(
                            "'" + after.getName() + "' is not in the target subprocess");
                    unit.addOperator(created, idx + 1);
                } else {
                    unit.addOperator(created);
                }
                String warn = created.getOperatorDescription() != null
                        && created.getOperatorDescription().isDeprecated()
                        ? " (WARNING: deprecated key; replacement " + DeprecatedOperators.replacementFor(key) + ")"
                        : "";
                return "added " + actual + " (" + key + ")" + warn;
            }
            // The name is read before remove so the summary can still show it.
            case REMOVE_OPERATOR: {
                Operator o = find(p, op.arg("operator"));
                String name = o.getName();
                o.remove();
                return "removed " + name;
            }
            case RENAME_OPERATOR: {
                Operator o = find(p, op.arg("operator"));
                String actual = o.rename(op.arg("name"));
                return "renamed to " + actual;
            }
            case CONNECT: {
                // Without from_op, the source is an inner source port of the subprocess that holds
                // to_op.
                OutputPort src;
                if (op.arg("from_op") != null) {
                    Operator o = find(p, op.arg("from_op"));
                    src = port(o.getOutputPorts().getPortByName(op.arg("from_port")),
                            o.getName() + " output", op.arg("from_port"),
                            names(o.getOutputPorts().getAllPorts()));
                } else {
                    ExecutionUnit unit = find(p, op.arg("to_op")).getExecutionUnit();
                    src = port(unit.getInnerSources().getPortByName(op.arg("from_port")),
                            "subprocess source", op.arg("from_port"),
                            names(unit.getInnerSources().getAllPorts()));
                }
                // Without to_op, the destination is an inner sink port of the subprocess that
                // holds from_op.
                InputPort dst;
                if (op.arg("to_op") != null) {
                    Operator o = find(p, op.arg("to_op"));
                    dst = port(o.getInputPorts().getPortByName(op.arg("to_port")),
                            o.getName() + " input", op.arg("to_port"),
                            names(o.getInputPorts().getAllPorts()));
                } else {
                    ExecutionUnit unit = find(p, op.arg("from_op")).getExecutionUnit();
                    dst = port(unit.getInnerSinks().getPortByName(op.arg("to_port")),
                            "subprocess sink", op.arg("to_port"),
                            names(unit.getInnerSinks().getAllPorts()));
                }
                // Any existing link on either end is dropped first, so afterwards each end carries
                // only the new connection.
                if (src.isConnected()) src.disconnect();
                if (dst.isConnected()) dst.disconnect();
                src.connectTo(dst);
                return "connected " + op.describe().substring("connect ".length());
            }
            case DISCONNECT: {
                Port port;
                // Only one end is needed: the output port when from_op is given, otherwise the
                // input port of to_op.
                if (op.arg("from_op") != null) {
                    Operator o = find(p, op.arg("from_op"));
                    port = port(o.getOutputPorts().getPortByName(op.arg("from_port")),
                            o.getName() + " output", op.arg("from_port"),
                            names(o.getOutputPorts().getAllPorts()));
                } else {
                    Operator o = find(p, op.arg("to_op"));
                    port = port(o.getInputPorts().getPortByName(op.arg("to_port")),
                            o.getName() + " input", op.arg("to_port"),
                            names(o.getInputPorts().getAllPorts()));
                }
                // Disconnecting a port that is already unconnected is reported rather than thrown,
                // so the batch continues.
                if (!port.isConnected()) {
                    return "already disconnected: " + op.describe().substring("disconnect ".length());
                }
                port.disconnect();
                return "disconnected " + op.describe().substring("disconnect ".length());
            }
            case SET_ENABLED: {
                Operator o = find(p, op.arg("operator"));
                // Boolean.parseBoolean yields true only for "true" in any case; "yes", "1" or a
                // missing value disable the operator.
                boolean enabled = Boolean.parseBoolean(op.arg("enabled"));
                o.setEnabled(enabled);
                return (enabled ? "enabled " : "disabled ") + o.getName();
            }
            default:
                throw new IllegalArgumentException("unsupported operation " + op.type);
        }
    }

    private static Operator find(com.rapidminer.Process p, String name) {
        // Lookup is by exact name; a null name is treated as not found.
        Operator o = name == null ? null : p.getOperator(name);
        if (o == null) {
            List<String> names = new ArrayList<>();
            ProcessRootOperator rootOperator = p.getRootOperator();
            for (Operator x : p.getAllOperators()) {
                if (x != rootOperator) names.add(x.getName());
                // After 30 names are collected, "..." is appended and the scan stops, which keeps
                // the error message short in large processes.
                if (names.size() >= 30) { names.add("..."); break; }
            }
            throw new IllegalArgumentException("operator '" + name
                    + "' not found; operators: " + String.join(", ", names));
        }
        return o;
    }

    /** The target subprocess: the root's subprocess 0, or parent + explicit index. */
    private static ExecutionUnit targetUnit(com.rapidminer.Process p, EditOps.Op op) {
        // Without parent, operators go into the root's first subprocess.
        if (op.arg("parent") == null) {
            return p.getRootOperator().getSubprocess(0);
        }
        Operator parent = find(p, op.arg("parent"));
        if (parent instanceof OperatorChain chain) {
            // A missing or non-numeric index makes parseInt throw NumberFormatException, an
            // IllegalArgumentException, so it fails like any other bad argument.
            int idx = Integer.parseInt(op.arg("subprocess"));
            if (idx < 0 || idx >= chain.getNumberOfSubprocesses()) {
                throw new IllegalArgumentException("'" + parent.getName() + "' has "
                        + chain.getNumberOfSubprocesses() + " subprocess(es); index " + idx + " is out of range");
            }
            return chain.getSubprocess(idx);
        }
        throw new IllegalArgumentException("'" + parent.getName() + "' has no subprocesses");
    }

    /**
     * Turns a null port lookup into an error that lists the available port names; the type
     * parameter keeps the caller's input or output port type.
     */
    private static <T extends Port> T port(T port, String where, String name, String available) {
        if (port == null) {
            throw new IllegalArgumentException("no port '" + name + "' on " + where
                    + " (available: " + available + ")");
        }
        return port;
    }

    /** Comma-separated port names, for error messages. */
    private static String names(List<? extends Port> ports) {
        List<String> out = new ArrayList<>();
        for (Port q : ports) {
            out.add(q.getName());
        }
        return String.join(", ", out);
    }

    /**
     * Exposes FINE-level logging through this class's logger to other classes in the package.
     */
    static void logFine(String msg, Throwable t) {
        LOG.log(Level.FINE, msg, t);
    }
}
