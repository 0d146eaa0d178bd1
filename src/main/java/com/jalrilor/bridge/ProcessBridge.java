package com.jalrilor.bridge;

import com.rapidminer.gui.MainFrame;
import com.rapidminer.gui.RapidMinerGUI;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorChain;
import com.rapidminer.operator.OperatorDescription;
import com.jalrilor.tools.DeprecatedOperators;
import com.jalrilor.tools.ProcessAudit;
import com.jalrilor.tools.UndoStack;
import com.jalrilor.tools.XmlGate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Reads and changes the current process in RapidMiner Studio.
 */
public class ProcessBridge {

    private static final Logger LOG = Logger.getLogger(ProcessBridge.class.getName());

    // Last-N reversible edits for the revert_last_edit tool, kept in memory.
    private static final int MAX_UNDO_DEPTH = 10;
    /**
     * One stack for the whole JVM, shared by every tool call and capped at a depth of 10;
     * replace_process pushes here and revert_last_edit pops.
     */
    private static final UndoStack UNDO = new UndoStack(MAX_UNDO_DEPTH);

    /**
     * Returns the XML of the currently open process, or an empty string if unavailable.
     */
    public static String getCurrentProcessXml() {
        try {
            MainFrame mainFrame = RapidMinerGUI.getMainFrame();
            if (mainFrame == null) {
                return "";
            }
            com.rapidminer.Process process = mainFrame.getProcess();
            if (process == null) {
                return "";
            }
            return process.getRootOperator().getXML(false);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to get current process XML", e);
            return "";
        }
    }

    /**
     * Returns the process open in Studio, or null when none is open or Studio
     * isn't reachable.
     */
    public static com.rapidminer.Process currentProcess() {
        try {
            MainFrame mainFrame = RapidMinerGUI.getMainFrame();
            return mainFrame == null ? null : mainFrame.getProcess();
        } catch (Exception e) {
            LOG.log(Level.FINE, "currentProcess unavailable", e);
            return null;
        }
    }

    /** Canvas XML for an undo checkpoint, or null when no usable snapshot was read. */
    public static String snapshotXml() {
        String xml = getCurrentProcessXml();
        // Every failure path in getCurrentProcessXml yields "", so this maps all of them to null,
        // the single "no snapshot" value.
        return xml.isEmpty() ? null : xml;
    }

    /** Pushes an undo checkpoint (caller takes the snapshot BEFORE mutating). */
    public static void pushUndo(String snapshot) {
        UNDO.push(snapshot);
    }

    /**
     * Runs {@code action} on the EDT and waits for it, giving the outcome as a
     * string - {@code null} on success, an error message otherwise.
     *
     * @param action  the work to perform on the EDT
     * @param timeoutSeconds how long to wait for the EDT to finish
     * @return {@code null} on success, or an error message
     */
    public static String runOnEdt(Runnable action, int timeoutSeconds) {
        // The lambda can only capture effectively final locals, so the error travels back through
        // a one-element array. The latch countDown/await pair makes the write visible to this
        // thread.
        final Throwable[] err = {null};
        CountDownLatch latch = new CountDownLatch(1);
        SwingUtilities.invokeLater(() -> {
            try {
                action.run();
            } catch (Throwable e) {
                err[0] = e;
            } finally {
                // Counting down in finally releases the waiter whether the action finishes or
                // throws.
                latch.countDown();
            }
        });
        try {
            // On timeout the queued action is not cancelled. It may still run on the EDT after
            // this method has returned the timeout message.
            if (!latch.await(timeoutSeconds, TimeUnit.SECONDS)) {
                return "timed out waiting for the UI thread (" + timeoutSeconds + "s)";
            }
        } catch (InterruptedException ie) {
            // Restores the interrupt flag that await cleared, so callers further up can still see
            // it.
            Thread.currentThread().interrupt();
            return "interrupted while waiting for the UI thread";
        }
        // A failure without a message is named by its type, so it is never read as success.
        return err[0] == null ? null : err[0].getMessage() != null ? err[0].getMessage() : err[0].toString();
    }

    /**
     * After-change audit: surfaces the dangling connections, IGNORED parameter
     * names and script warnings a new or edited process carries, as extra
     * lines for the tool result.
     */
    public static String auditText(com.rapidminer.Process process) {
        StringBuilder res = new StringBuilder();
        List<String> wiring = ProcessAudit.wiringWarnings(process);
        if (!wiring.isEmpty()) {
            res.append("\nWIRING WARNINGS - applied, but: ")
                    .append(String.join("; ", wiring))
                    .append(". Unless a port is intentionally left open, add the missing "
                            + "connections (edit_process connect; exact port names via "
                            + "get_operator_details).");
        }
        List<String> params = ProcessAudit.parameterWarnings(process);
        if (!params.isEmpty()) {
            res.append("\nPARAMETER WARNINGS - unknown parameters are silently IGNORED "
                    + "by RapidMiner: ").append(String.join("; ", params))
                    .append(". Check get_operator_details for the valid names.");
        }
        List<String> scripts = ProcessAudit.scriptWarnings(process);
        for (String script : scripts) {
            res.append('\n').append(script);
        }
        // "Applied cleanly" is added only when all three audit lists are empty.
        if (wiring.isEmpty() && params.isEmpty() && scripts.isEmpty()) {
            res.append("\nApplied cleanly. Call run_process once to verify; "
                    + "revert_last_edit undoes this change.");
        }
        return res.toString();
    }

    /**
     * Parses the supplied XML, sets it as the active process, and refreshes
     * the Design view. Run on the EDT with a bounded wait. Known-deprecated
     * operator keys and unknown keys with a close installed match are
     * rewritten after the first parse; the response includes the swapped
     * pairs.
     *
     * @param xml RapidMiner process XML
     * @return A user-facing success / error message
     */
    public static String replaceProcessGuarded(String xml) {
        // Null and blank input are rejected before Studio is touched at all.
        if (xml == null || xml.isBlank()) {
            return "Error: 'xml' argument must not be empty.";
        }

        MainFrame mainFrame = RapidMinerGUI.getMainFrame();
        if (mainFrame == null) {
            return "Error: MainFrame not available.";
        }

        // Well-formedness check up front, before RapidMiner parses the XML.
        String syntax = XmlGate.wellFormednessError(xml);
        if (syntax != null) {
            return "Error: " + syntax
                    + " The process on the canvas was NOT changed.";
        }

        // Parse first on the caller's thread so a malformed XML returns a
        // useful error without crossing into EDT.
        com.rapidminer.Process candidate;
        try {
            // The first parse also yields the operator tree that the deprecation walk below needs.
            candidate = new com.rapidminer.Process(xml);
        } catch (Exception parseEx) {
            return "Error parsing XML: " + parseEx.getMessage()
                    + "\nThe XML is well-formed but RapidMiner rejected it - check the "
                    + "process STRUCTURE (one root <operator class=\"process\">, "
                    + "operators before <connect> elements, valid port names) and that "
                    + "every <operator class=\"...\"> key exists. The canvas was NOT "
                    + "changed.";
        }

        // Walk the parsed tree and decide how to handle each deprecated key:
        // a known replacement is swapped in; without one the apply is refused.
        Map<String, String> replacements = DeprecatedOperators.map();
        LinkedHashMap<String, String> corrections = new LinkedHashMap<>();
        LinkedHashSet<String> deprecatedNoReplacement = new LinkedHashSet<>();
        // Linked collections drop repeated keys and keep first-seen order, so each key is listed
        // once in the messages, in document order.
        for (Operator op : candidate.getAllOperators()) {
            OperatorDescription desc = op.getOperatorDescription();
            if (desc == null || !desc.isDeprecated()) {
                continue;
            }
            String replacement = replacements.get(desc.getKey());
            if (replacement != null && !replacement.isBlank()) {
                corrections.put(desc.getKey(), replacement);
            } else {
                deprecatedNoReplacement.add(desc.getKey());
            }
        }
        // All or nothing. One deprecated key without a replacement refuses the whole apply, even
        // if other keys could be swapped.
        if (!deprecatedNoReplacement.isEmpty()) {
            // Fail before touching the UI.
            return "Error: DEPRECATED operator(s) with no known modern replacement: "
                    + String.join(", ", deprecatedNoReplacement)
                    + ". Do NOT use deprecated operators. Call search_operators to "
                    + "find the current equivalent, rebuild that part with the modern "
                    + "key, and retry. The canvas was NOT changed.";
        }
        // Unknown-key gate: a class key not installed in this Studio is mapped
        // to the closest installed key when there is one; keys without a match
        // fail with the error below.
        LinkedHashMap<String, String> unknownFixes = new LinkedHashMap<>();
        LinkedHashSet<String> unresolved = new LinkedHashSet<>();
        OperatorCatalog catalog = OperatorCatalog.getInstance();
        // With an empty catalog the unknown-key gate is skipped completely, and every key passes
        // through unchecked.
        if (catalog.size() > 0) {
            // Keys come from the raw XML text, not from the parsed tree.
            for (String key : XmlGate.operatorKeys(xml)) {
                // Deprecated keys already in corrections are skipped, so no key is mapped twice
                // and the two maps never overlap.
                if (catalog.exists(key) || corrections.containsKey(key)) {
                    continue;
                }
                String closest = catalog.findClosestKey(key);
                // A closest match equal to the key itself is no correction, so it counts as
                // unresolved.
                if (closest != null && !closest.equals(key)) {
                    unknownFixes.put(key, closest);
                } else {
                    unresolved.add(key);
                }
            }
        }
        if (!unresolved.isEmpty()) {
            return "Error: these operator class keys are NOT installed in this AI "
                    + "Studio: " + String.join(", ", unresolved)
                    + ". Do NOT invent operator keys. Call search_operators to find the "
                    + "correct key (or tell the user the capability is not installed), "
                    + "then retry. The canvas was NOT changed.";
        }
        // Deprecated swaps go first, then unknown-key fixes; the rewrite applies both in one pass.
        LinkedHashMap<String, String> allFixes = new LinkedHashMap<>(corrections);
        allFixes.putAll(unknownFixes);
        String finalXml = xml;
        if (!allFixes.isEmpty()) {
            String rewritten = XmlGate.rewriteKeys(xml, allFixes);
            try {
                // The rewritten XML is parsed again, so it is the corrected tree that gets
                // applied, not the first candidate.
                candidate = new com.rapidminer.Process(rewritten);
                finalXml = rewritten;
                LOG.warning("replace_process: auto-corrected operator keys: " + allFixes);
            } catch (Exception reparseEx) {
                // Refuse only when unknown keys needed fixing; otherwise the
                // original parse is applied as it is.
                if (!unknownFixes.isEmpty()) {
                    // Reached only when the reparse fails and unknown fixes exist. If only
                    // deprecated swaps were pending, the code falls through and the first
                    // candidate and the original xml are kept.
                    return "Error: the XML contains operator keys that are not installed ("
                            + String.join(", ", unknownFixes.keySet())
                            + ") and the automatic correction could not be applied ("
                            + reparseEx.getMessage()
                            + "). Replace them with installed keys ("
                            + XmlGate.formatFixes(unknownFixes)
                            + ") and retry. The canvas was NOT changed.";
                }
                // The deprecated operators stay, so the reply must not say they were replaced.
                corrections.clear();
                allFixes.clear();
            }
        }

        // Capture the current canvas for revert_last_edit BEFORE touching it.
        pushUndo(snapshotXml());

        // Apply to UI on the EDT - updates the Design view.
        final com.rapidminer.Process toApply = candidate;
        // The wait on the UI thread is capped at 10 seconds.
        String edtError = runOnEdt(() -> mainFrame.setProcess(toApply, true), 10);
        if (edtError != null) {
            return "Error updating design view: " + edtError;
        }

        LOG.info("replace_process applied (" + finalXml.length() + " chars"
                + (allFixes.isEmpty() ? "" : ", " + allFixes.size() + " auto-corrected") + ")");
        StringBuilder res = new StringBuilder(
                "Process replaced successfully. The editor has been updated.");
        if (!corrections.isEmpty()) {
            res.append(" Auto-replaced deprecated operator(s): ")
                    .append(XmlGate.formatFixes(corrections)).append('.');
        }
        if (!unknownFixes.isEmpty()) {
            res.append(" Corrected unknown operator key(s) to the closest installed match: ")
                    .append(XmlGate.formatFixes(unknownFixes)).append('.');
        }
        res.append(auditText(toApply));
        return res.toString();
    }

    /**
     * Restores the process state captured before the most recent edit via
     * replace_process or edit_process. Returns a user-facing result
     * message - either a confirmation or a clear "nothing to revert" notice.
     */
    public static String revertLastEdit() {
        MainFrame mainFrame = RapidMinerGUI.getMainFrame();
        if (mainFrame == null) {
            return "Error: MainFrame not available.";
        }
        // The pop happens before the restore, so a snapshot whose restore fails is already off the
        // stack.
        String previous = UNDO.pop();
        if (previous == null) {
            return "Nothing to revert - no replace_process or edit_process changes "
                    + "have been made in this session.";
        }

        // Parse and apply the snapshot on the EDT; a broken snapshot is
        // reported as an error.
        String edtError = runOnEdt(() -> {
            try {
                // The snapshot is parsed on the EDT, unlike replaceProcessGuarded, which parses on
                // the caller's thread.
                mainFrame.setProcess(new com.rapidminer.Process(previous), true);
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so parse errors are wrapped. The
                // message is passed through so runOnEdt reports it.
                throw new IllegalStateException(e.getMessage(), e);
            }
        }, 10);
        if (edtError != null) {
            return "Error restoring previous process: " + edtError;
        }
        // The size is read after the pop, so it counts only the steps still left.
        return "Reverted to the process state from before the last edit ("
                + UNDO.size() + " more undo step(s) available).";
    }

    /**
     * Arranges the operators in the Design view. Result is delivered
     * asynchronously via the supplied callbacks.
     *
     * @param onSuccess success message
     * @param onError   error message
     */
    public static void arrangeOperators(Consumer<String> onSuccess, Consumer<String> onError) {
        // Everything, including both callbacks, runs on the EDT. Each path calls exactly one
        // callback once.
        SwingUtilities.invokeLater(() -> {
            try {
                MainFrame mainFrame = RapidMinerGUI.getMainFrame();
                if (mainFrame == null) {
                    onError.accept("MainFrame not available");
                    return;
                }
                // Preferred path: arrange EVERY subprocess in the process
                // tree, including nested ones not on the canvas. Any failure
                // falls through to the menu fallback.
                try {
                    com.rapidminer.Process process = mainFrame.getProcess();
                    com.rapidminer.gui.flow.processrendering.view.ProcessRendererView view =
                            mainFrame.getProcessPanel() == null
                                    ? null : mainFrame.getProcessPanel().getProcessRenderer();
                    if (process != null && view != null) {
                        com.rapidminer.gui.flow.processrendering.model.ProcessRendererModel model =
                                view.getModel();
                        List<com.rapidminer.operator.ExecutionUnit> units =
                                allExecutionUnits(process);
                        // Called before autoArrange.
                        com.rapidminer.gui.flow.processrendering.draw
                                .ProcessDrawUtils.ensureOperatorsHaveLocation(process, model);
                        new com.rapidminer.gui.flow.processrendering.view
                                .ProcessRendererController(view, model)
                                .autoArrange(units);
                        mainFrame.getProcessPanel().repaint();
                        LOG.info("Arranged " + units.size() + " subprocess(es)");
                        onSuccess.accept("Arranged the operators in all " + units.size()
                                + " subprocess(es) of the process, including nested ones.");
                        return;
                    }
                } catch (Throwable t) {
                    LOG.log(Level.FINE,
                            "Whole-tree arrange unavailable; falling back to menu walk", t);
                }
                // Fallback: Studio's menu action (current view only).
                JMenuBar menuBar = mainFrame.getJMenuBar();
                if (menuBar == null) {
                    onError.accept("Menu bar not available");
                    return;
                }
                // Labels are matched as exact strings. If the menu shows different text, the item
                // is not found and onError is called.
                JMenuItem arrangeItem = findMenuItemByPath(menuBar,
                        "Process", "Process Layout", "Arrange Operators");
                if (arrangeItem == null) {
                    onError.accept("Arrange Operators menu item not found");
                    return;
                }
                arrangeItem.doClick();
                LOG.info("Arrange Operators triggered via menu fallback");
                onSuccess.accept("Arranged the operators of the chain the "
                        + "canvas is showing only (Studio's menu action); "
                        + "subprocesses not on screen were left as they are.");
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Failed to arrange operators", e);
                onError.accept("Failed to arrange operators: " + e.getMessage());
            }
        });
    }

    /** The root process' execution units and every execution unit nested in
     * operators of type {@link OperatorChain}, recursively - the set
     * {@code ProcessRendererController.autoArrange} needs to cover the whole
     * tree. */
    static List<com.rapidminer.operator.ExecutionUnit> allExecutionUnits(
            com.rapidminer.Process process) {
        // Pre-order: each unit is added before the units nested in its operators.
        List<com.rapidminer.operator.ExecutionUnit> out = new ArrayList<>();
        collectUnits(process.getRootOperator(), out);
        return out;
    }

    private static void collectUnits(OperatorChain chain,
                                     List<com.rapidminer.operator.ExecutionUnit> out) {
        for (com.rapidminer.operator.ExecutionUnit unit : chain.getSubprocesses()) {
            out.add(unit);
            for (com.rapidminer.operator.Operator op : unit.getOperators()) {
                if (op instanceof OperatorChain) {
                    collectUnits((OperatorChain) op, out);
                }
            }
        }
    }

    /**
     * Walks a path through nested menus. {@code path[0]} is matched against the
     * top-level menu in the menu bar; each subsequent label descends into a
     * {@link JMenu}; the final label is the {@link JMenuItem} to return.
     */
    private static JMenuItem findMenuItemByPath(final JMenuBar menuBar, final String... path) {
        // A path needs at least one menu and one item label.
        if (path == null || path.length < 2) {
            return null;
        }
        JMenu currentMenu = null;
        for (int i = 0; i < menuBar.getMenuCount(); i++) {
            JMenu menu = menuBar.getMenu(i);
            if (menu != null && path[0].equals(menu.getText())) {
                currentMenu = menu;
                break;
            }
        }
        if (currentMenu == null) {
            return null;
        }
        // Only the middle labels are walked here. The last label is matched separately, and it may
        // be any JMenuItem.
        for (int p = 1; p < path.length - 1; p++) {
            JMenu nextMenu = null;
            for (int i = 0; i < currentMenu.getItemCount(); i++) {
                JMenuItem item = currentMenu.getItem(i);
                // JMenu.getItem returns null for separators, and instanceof is false for null, so
                // separators are skipped.
                if (item instanceof JMenu && path[p].equals(((JMenu) item).getText())) {
                    nextMenu = (JMenu) item;
                    break;
                }
            }
            if (nextMenu == null) {
                return null;
            }
            currentMenu = nextMenu;
        }
        String targetLabel = path[path.length - 1];
        for (int i = 0; i < currentMenu.getItemCount(); i++) {
            JMenuItem item = currentMenu.getItem(i);
            // The null check skips separators.
            if (item != null && targetLabel.equals(item.getText())) {
                return item;
            }
        }
        return null;
    }

}
