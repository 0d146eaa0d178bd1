package com.jalrilor.tools;

import com.rapidminer.gui.MainFrame;
import com.rapidminer.gui.RapidMinerGUI;
import com.rapidminer.gui.flow.processrendering.annotations.AnnotationDrawUtils;
import com.rapidminer.gui.flow.processrendering.annotations.model.OperatorAnnotation;
import com.rapidminer.gui.flow.processrendering.annotations.model.ProcessAnnotation;
import com.rapidminer.gui.flow.processrendering.annotations.model.WorkflowAnnotation;
import com.rapidminer.gui.flow.processrendering.annotations.model.WorkflowAnnotations;
import com.rapidminer.gui.flow.processrendering.annotations.style.AnnotationAlignment;
import com.rapidminer.gui.flow.processrendering.annotations.style.AnnotationColor;
import com.rapidminer.gui.flow.processrendering.annotations.style.AnnotationStyle;
import com.rapidminer.gui.flow.processrendering.model.ProcessRendererModel;
import com.rapidminer.operator.ExecutionUnit;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorChain;
import com.jalrilor.bridge.ProcessBridge;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes that leave a sticky note in the Studio UI. A process note lands on the process
 * canvas, an operator note on one operator, both with an agent-chosen colour and alignment.
 *
 * <p>Both paths add the annotation through the {@link ProcessRendererModel} on the EDT.
 */
public final class NoteTools {

    private static final Logger LOG = Logger.getLogger(NoteTools.class.getName());

    /** Default colours when the agent picks none (a process note and an operator note read differently by default). */
    private static final AnnotationColor DEFAULT_PROCESS_COLOR = AnnotationColor.YELLOW;
    private static final AnnotationColor DEFAULT_OPERATOR_COLOR = AnnotationColor.BLUE;

    /** Widened process-note footprint for long notes. */
    private static final int WIDE_WIDTH = 320;
    private static final int WIDE_THRESHOLD_CHARS = 240;

    private static final int EDT_TIMEOUT_SECONDS = 10;

    private NoteTools() {
    }

    private static ProcessRendererModel rendererModel(MainFrame mf) {
        return mf.getProcessPanel() != null && mf.getProcessPanel().getProcessRenderer() != null
                ? mf.getProcessPanel().getProcessRenderer().getModel() : null;
    }

    /**
     * A blank name takes the fallback; an unknown one returns null, which callers report with the
     * valid names. Locale.ROOT keeps upper-casing the same under every default locale.
     */
    private static AnnotationColor color(String name, AnnotationColor fallback) {
        if (name == null || name.isBlank()) {
            return fallback;
        }
        try {
            return AnnotationColor.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Same contract as color: blank gives LEFT, unknown gives null for the caller to report.
     */
    private static AnnotationAlignment alignment(String name) {
        if (name == null || name.isBlank()) {
            return AnnotationAlignment.LEFT;
        }
        try {
            return AnnotationAlignment.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String colorNames() {
        StringBuilder sb = new StringBuilder();
        for (AnnotationColor c : AnnotationColor.values()) {
            sb.append(sb.length() == 0 ? "" : ", ").append(c.name().toLowerCase(Locale.ROOT));
        }
        return sb.toString();
    }

    /**
     * Height that fits the rendered content - measured with the same routine the canvas
     * paints notes with, so the box height and the drawn text cannot drift apart - clamped
     * so a one-word note keeps a sensible footprint and a wall of text cannot grow a note
     * off-screen. Falls back to {@code minHeight} if measuring fails.
     */
    private static int fittedHeight(String html, int width, AnnotationStyle style, int minHeight, int maxHeight) {
        // A negative padding counts as 0.
        int padding = Math.max(0, style.getPadding());
        // Width 126 with padding 10 measures at 106; the floor of 20 keeps a narrow note
        // measurable.
        int contentWidth = Math.max(20, width - 2 * padding);
        int height;
        try {
            height = AnnotationDrawUtils.getContentHeight(html, contentWidth, AnnotationDrawUtils.ANNOTATION_FONT)
                    + 2 * padding;
        } catch (Exception e) {
            LOG.log(Level.FINE, "content measurement failed, using the default height", e);
            return minHeight;
        }
        // A measured 2400 becomes maxHeight and a measured 12 becomes minHeight.
        return Math.max(minHeight, Math.min(maxHeight, height));
    }

    /**
     * Add a sticky note to the canvas of the process's root subprocess.
     *
     * <p>Colour falls back to the process default, alignment to LEFT, and an unknown value
     * is an error naming the valid ones, never a silent default.
     *
     * <p>By default a note is <b>added</b>, placed in a free slot beside the existing process
     * notes. {@code replace=true} removes the existing process notes first.
     */
    public static String addProcessNote(String note, boolean replace, String colorName,
                                        String alignName, Integer requestedWidth) {
        if (note == null || note.isBlank()) {
            return "Error: 'note' argument is required.";
        }
        // All arguments are checked before any GUI access, so a bad argument never touches the
        // open process.
        AnnotationColor annotationColor = color(colorName, DEFAULT_PROCESS_COLOR);
        if (annotationColor == null) {
            return "Error: unknown color '" + colorName + "'. Valid values: " + colorNames() + ".";
        }
        AnnotationAlignment annotationAlignment = alignment(alignName);
        if (annotationAlignment == null) {
            return "Error: unknown align '" + alignName + "'. Valid values: left, center, right.";
        }
        MainFrame mf = RapidMinerGUI.getMainFrame();
        if (mf == null) {
            return "Error: MainFrame not available.";
        }
        com.rapidminer.Process process = mf.getProcess();
        if (process == null) {
            return "No process is currently open.";
        }
        String html = NoteMarkdown.toHtml(note);
        if (html.isEmpty()) {
            return "Error: 'note' contains no renderable text.";
        }
        try {
            // The note goes on subprocess 0; a root that is not a chain or has no subprocess is
            // refused.
            Operator root = process.getRootOperator();
            if (!(root instanceof OperatorChain rootChain)
                    || rootChain.getNumberOfSubprocesses() < 1) {
                return "Error: the process root has no subprocess to attach a note to.";
            }
            ExecutionUnit target = rootChain.getSubprocess(0);
            ProcessRendererModel model = rendererModel(mf);
            if (model == null) {
                return "Error: process renderer not available - cannot add an annotation.";
            }
            // Width: caller's override wins; else widen for a long note so it is readable.
            int width = width(requestedWidth, note);
            // Carries the success message out of the EDT task, since the lambda cannot assign a
            // local.
            AtomicReference<String> result = new AtomicReference<>();
            String edtError = ProcessBridge.runOnEdt(() -> {
                // Occupied boxes, for the side-by-side slot - and the old notes for replace.
                List<Rectangle2D> taken = new ArrayList<>();
                WorkflowAnnotations existing = model.getProcessAnnotations(target);
                if (existing != null) {
                    // Removal runs after the loop, not while iterating the draw order. With
                    // replace, old notes are not counted as taken, so the new note starts at the
                    // margin.
                    List<ProcessAnnotation> toRemove = new ArrayList<>();
                    for (WorkflowAnnotation a : existing.getAnnotationsDrawOrder()) {
                        if (a instanceof ProcessAnnotation pa) {
                            if (replace) {
                                toRemove.add(pa);
                            } else {
                                taken.add(pa.getLocation());
                            }
                        }
                    }
                    for (ProcessAnnotation pa : toRemove) {
                        model.removeProcessAnnotation(pa);
                    }
                }
                AnnotationStyle style = new AnnotationStyle(annotationColor, annotationAlignment);
                // Auto-size to the content; width is the agent/widened value, height grows to fit.
                int height = fittedHeight(html, width, style, 50, 2000);
                Rectangle2D.Double slot = NoteLayout.nextSlot(taken, width, height);
                model.addProcessAnnotation(new ProcessAnnotation(
                        html, style, target, false, true, slot));
                if (mf.getProcessPanel() != null) {
                    mf.getProcessPanel().repaint();
                }
                result.set("Sticky note added to the process canvas ("
                        + annotationColor.name().toLowerCase(Locale.ROOT) + ", " + width + "x" + height
                        + " at " + (int) slot.x + "," + (int) slot.y + ")"
                        + (replace ? "; previous process notes replaced." : "."));
            }, EDT_TIMEOUT_SECONDS);
            // A non-null value means the EDT task reported an error; result is not used then.
            if (edtError != null) {
                return "Error adding note: " + edtError;
            }
            return result.get();
        } catch (Exception e) {
            // Failures become an error string for the caller rather than a thrown exception.
            LOG.log(Level.WARNING, "add_note (process) failed: " + e.getMessage(), e);
            return "Error adding note: " + e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

    private static int width(Integer requested, String note) {
        if (requested != null && requested > 0) {
            // A positive width is clamped to 90–4000: 5000 gives 4000 and 50 gives 90. Null or
            // non-positive values fall through to the default.
            return Math.max(90, Math.min(4000, requested));
        }
        // Judged on the Markdown length: more than 240 characters gives 320, otherwise 180.
        return note.length() > WIDE_THRESHOLD_CHARS ? WIDE_WIDTH : 180;
    }

    /**
     * Attach a sticky note to one operator. {@code operatorName} is matched against the
     * operator names ignoring case and surrounding whitespace (call
     * {@code get_process_overview} for the names).
     */
    public static String addOperatorNote(String operatorName, String note, String colorName,
                                         String alignName) {
        if (operatorName == null || operatorName.isBlank()) {
            return "Error: 'name' argument is required (the operator name on the canvas).";
        }
        if (note == null || note.isBlank()) {
            return "Error: 'note' argument is required.";
        }
        AnnotationColor annotationColor = color(colorName, DEFAULT_OPERATOR_COLOR);
        if (annotationColor == null) {
            return "Error: unknown color '" + colorName + "'. Valid values: " + colorNames() + ".";
        }
        AnnotationAlignment annotationAlignment = alignment(alignName);
        if (annotationAlignment == null) {
            return "Error: unknown align '" + alignName + "'. Valid values: left, center, right.";
        }
        MainFrame mf = RapidMinerGUI.getMainFrame();
        if (mf == null) {
            return "Error: MainFrame not available.";
        }
        com.rapidminer.Process process = mf.getProcess();
        if (process == null) {
            return "No process is currently open.";
        }
        ProcessRendererModel model = rendererModel(mf);
        if (model == null) {
            return "Error: process renderer not available - cannot add an annotation.";
        }
        String html = NoteMarkdown.toHtml(note);
        if (html.isEmpty()) {
            return "Error: 'note' contains no renderable text.";
        }
        // Reject notes over the 1500-character HTML limit of an operator note up front,
        // with a stated reason.
        if (html.length() > 1500) {
            // The limit applies to the rendered HTML, so Markdown under 1500 characters can still
            // be refused.
            return "Error: this note renders to " + html.length() + " characters of HTML but an operator"
                    + " note holds at most 1500. Shorten it (the Markdown is " + note.length() + " characters),"
                    + " or add it as a canvas note by omitting 'operator'.";
        }
        try {
            for (Operator op : process.getAllOperators()) {
                // Only the argument is trimmed; the first case-insensitive match gets the note and
                // later operators with the same name are left alone.
                if (op.getName().equalsIgnoreCase(operatorName.trim())) {
                    AtomicReference<String> result = new AtomicReference<>();
                    String edtError = ProcessBridge.runOnEdt(() -> {
                        // Width 126 at offset 0,0; height fits the content (at least 30).
                        AnnotationStyle style = new AnnotationStyle(annotationColor, annotationAlignment);
                        // Fixed width 126 at offset 0,0 relative to the operator; height between
                        // 30 and 2000.
                        int height = fittedHeight(html, 126, style, 30, 2000);
                        model.addOperatorAnnotation(new OperatorAnnotation(html, style, op, false, true,
                                0, 0, 126, height));
                        if (mf.getProcessPanel() != null) {
                            mf.getProcessPanel().repaint();
                        }
                        result.set("Sticky note attached to operator '" + op.getName() + "' ("
                                + annotationColor.name().toLowerCase(Locale.ROOT) + ", height "
                                + height + ").");
                    }, EDT_TIMEOUT_SECONDS);
                    if (edtError != null) {
                        return "Error adding note: " + edtError;
                    }
                    return result.get();
                }
            }
            // Reached only when no operator name matched.
            return "Operator '" + operatorName + "' not found. Call get_process_overview for the exact names.";
        } catch (Exception e) {
            LOG.log(Level.WARNING, "add_note (operator) failed: " + e.getMessage(), e);
            return "Error adding note: " + e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

}
