/*
 * Shows a modeless Swing window that reads the statistics ledger for a chosen repository scope and
 * period and renders it as five read-only tables under a summary header. show builds the dialog,
 * starts the first reload and then makes it visible, and each selection in the scope or period
 * combo starts another reload. reload reads and aggregates the ledger in a SwingWorker into a
 * Report, and done hands that report to render only if no newer reload has started since. render
 * rebuilds every tab, the per-tab CSV array and the header, and exportSelected writes the CSV
 * whose index matches the selected tab.
 */
package com.jalrilor.terminal;

import com.jalrilor.tools.AuditLog;
import com.jalrilor.tools.LedgerStats;
import com.jalrilor.tools.TaskModel;
import com.jalrilor.transcript.TokenUsage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

/**
 * Presents the local statistics ledger as five views: tool usage, sessions, models, CLIs,
 * tracked tasks. Reading happens on a background worker and exports are per tab.
 */
final class StatsDialog {

    private static final Logger LOG = Logger.getLogger(StatsDialog.class.getName());
    private static final String TITLE = "jalriLor statistics";

    private static final String[] PERIOD_LABELS =
            {"Last 7 days", "Last 30 days", "Last 90 days", "Everything retained"};
    /**
     * Parallel to PERIOD_LABELS by index, and passed to AuditLog.ledger as the number of days; 0
     * is the "Everything retained" entry and also selects that wording in the header.
     */
    private static final int[] PERIOD_DAYS = {7, 30, 90, 0};
    /**
     * Index into both period arrays, so the dialog opens on "Last 30 days".
     */
    private static final int DEFAULT_PERIOD = 1;

    private final JDialog dialog;
    private final String repository;
    /**
     * Receives the confirmation message after a successful export.
     */
    private final Consumer<String> status;
    private final JComboBox<String> scope;
    private final JComboBox<String> period = new JComboBox<>(PERIOD_LABELS);
    private final JLabel header = new JLabel(" ");
    private final JTabbedPane tabs = new JTabbedPane();
    private final JButton export = new JButton("Export CSV");
    /** The CSV of each tab, in tab order, rebuilt on every refresh. */
    private String[] csv = new String[0];
    /** Counts the reloads, so only the latest one's worker renders. */
    private int reloads;

    private StatsDialog(Component parent, String repository, String taskTotals, String contextFloor,
                        Consumer<String> status) {
        // A null repository becomes "", and the empty string means no current repository: the
        // scope combo then offers only "All repositories" and allRepositories is always true.
        this.repository = repository == null ? "" : repository;
        this.status = status;
        Window owner = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        // Modeless, so the parent window stays usable while the dialog is open.
        dialog = new JDialog(owner, TITLE, Dialog.ModalityType.MODELESS);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // Item order matters: with a repository, index 0 is this repository and index 1 is all,
        // which is what allRepositories tests.
        scope = new JComboBox<>(this.repository.isEmpty()
                ? new String[]{"All repositories"}
                : new String[]{"This repository (" + this.repository + ")", "All repositories"});
        // Set before the listeners below are attached, so building the dialog does not start a
        // read; show starts the first one explicitly.
        period.setSelectedIndex(DEFAULT_PERIOD);
        scope.addActionListener(e -> reload());
        period.addActionListener(e -> reload());

        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        controls.add(new JLabel("Scope"));
        controls.add(scope);
        controls.add(new JLabel("Period"));
        controls.add(period);

        JPanel north = new JPanel(new BorderLayout(0, 4));
        north.add(controls, BorderLayout.NORTH);
        north.add(header, BorderLayout.CENTER);
        // The current task-list line is added only when taskTotals has visible text.
        if (taskTotals != null && !taskTotals.isBlank()) {
            JLabel current = new JLabel("Current task list: " + taskTotals);
            current.setForeground(Color.GRAY);
            north.add(current, BorderLayout.SOUTH);
        }

        JLabel floor = new JLabel(contextFloor);
        floor.setToolTipText("<html>What jalriLor puts in the model's context before the conversation starts.<br>" +
                "Most CLIs resend the tool definitions and the instructions block on every turn, so this is the floor under the session's token cost.<br>" +
                "Skill bodies are not counted: they are read only when a skill is used.</html>");
        JButton close = new JButton("Close");
        close.addActionListener(e -> dialog.dispose());
        export.setToolTipText("Save the table in the selected tab as CSV");
        // The button is disabled by every reload and re-enabled only by a successful render, so it
        // never exports while the first read is still running.
        export.addActionListener(e -> exportSelected());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttons.add(export);
        buttons.add(close);
        JPanel south = new JPanel(new BorderLayout(0, 4));
        south.add(floor, BorderLayout.NORTH);
        south.add(buttons, BorderLayout.SOUTH);

        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(north, BorderLayout.NORTH);
        content.add(tabs, BorderLayout.CENTER);
        content.add(south, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.setSize(860, 520);
        dialog.setLocationRelativeTo(parent);
    }

    static void show(Component parent, String repository, String taskTotals, String contextFloor,
                     Consumer<String> status) {
        StatsDialog d = new StatsDialog(parent, repository, taskTotals, contextFloor, status);
        // The read starts before the dialog appears, and the header reads "Reading the ledger…"
        // until render replaces it.
        d.reload();
        d.dialog.setVisible(true);
    }

    private boolean allRepositories() {
        // With an empty repository the combo holds one item, so the first test decides; otherwise
        // index 1 is "All repositories".
        return repository.isEmpty() || scope.getSelectedIndex() == 1;
    }

    /** Everything one refresh needs, gathered off the event thread. */
    private static final class Report {
        List<AuditLog.ToolStat> tools;
        List<AuditLog.SessionStat> sessions;
        List<LedgerStats.GroupStat> models;
        List<LedgerStats.GroupStat> clis;
        List<LedgerStats.TaskHistory> tasks;
        int repositories;
    }

    private void reload() {
        // Scope, period and header text are read here on the event thread and captured, so the
        // worker never touches the combos and render gets the values that were current when this
        // read began.
        boolean all = allRepositories();
        // getSelectedIndex can return -1 when nothing is selected; Math.max turns that into index
        // 0, the 7-day entry.
        int days = PERIOD_DAYS[Math.max(0, period.getSelectedIndex())];
        String periodText = days == 0 ? "everything retained" : "the last " + days + " days";
        header.setText("Reading the ledger\u2026");
        // If the read fails the button stays disabled until a later reload renders successfully.
        export.setEnabled(false);
        // Both this increment and the check in done run on the event thread, so reloads needs no
        // synchronization.
        int reload = ++reloads;
        new SwingWorker<Report, Void>() {
            @Override
            protected Report doInBackground() {
                // One ledger read serves all five views.
                List<AuditLog.Entry> entries = AuditLog.ledger(days);
                // Under "this repository" every view below sees only that repository's entries.
                if (!all) entries = LedgerStats.forRepository(entries, repository);
                Report r = new Report();
                // The scope flag goes to byTool; under "all" render shows each stat's repo as an
                // extra leading column.
                r.tools = AuditLog.byTool(entries, all);
                r.sessions = AuditLog.bySession(entries);
                // Models and CLIs are aggregated from the session stats, so sessions must be
                // computed first.
                r.models = LedgerStats.byModel(r.sessions);
                r.clis = LedgerStats.byCli(r.sessions);
                r.tasks = LedgerStats.tasks(entries);
                // Counts distinct non-empty repo values; render uses this only in the header under
                // "all".
                r.repositories = (int) entries.stream().map(e -> e.repo)
                        .filter(s -> !s.isEmpty()).distinct().count();
                return r;
            }

            @Override
            protected void done() {
                // A later change of scope or period has started a newer read; this one is stale.
                if (reload != reloads) return;
                try {
                    // get rethrows a failure from doInBackground wrapped in an ExecutionException;
                    // its message goes into the header and nothing else is rebuilt.
                    render(get(), all, periodText);
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "could not read the statistics ledger", e);
                    header.setText("Could not read the statistics: " + e.getMessage());
                }
            }
        }.execute();
    }

    private void render(Report r, boolean all, String periodText) {
        // The selected tab is remembered before removeAll so a refresh keeps the user on the same
        // view.
        int selected = tabs.getSelectedIndex();
        tabs.removeAll();

        // By tool: one row per tool, the repository a column of its own under "all".
        int calls = 0, errors = 0;
        // The two column sets differ only by the leading Repository column, which prepend supplies
        // for each row.
        String[] toolColumns = all
                ? new String[]{"Repository", "Tool", "Calls", "Failed", "Total", "Average", "Returned"}
                : new String[]{"Tool", "Calls", "Failed", "Total", "Average", "Returned"};
        Object[][] toolRows = new Object[r.tools.size()][];
        for (int i = 0; i < r.tools.size(); i++) {
            AuditLog.ToolStat s = r.tools.get(i);
            Object[] row = {s.tool, s.calls, s.errors, TaskModel.elapsed(s.totalMs),
                    s.averageMs() + " ms", TokenUsage.compact(s.resultChars) + " ch"};
            toolRows[i] = all ? prepend(s.repo.isEmpty() ? "-" : s.repo, row) : row;
            // These sums feed the header's tool-call and failure counts.
            calls += s.calls;
            errors += s.errors;
        }
        tabs.addTab("By tool", scroll(table(toolColumns, toolRows)));
        // Token totals include only sessions that reported usage, and withUsage counts them for
        // the header.
        long input = 0, output = 0;
        int withUsage = 0;

        // By session: the repository, CLI and models every session ran are visible columns.
        String[] sessionColumns = {"Started", "Repository", "CLI", "Model(s)", "Tokens in / out",
                "Calls", "Failed", "Tool time", "Subagents", "Compactions"};
        Object[][] sessionRows = new Object[r.sessions.size()][];
        for (int i = 0; i < r.sessions.size(); i++) {
            AuditLog.SessionStat s = r.sessions.get(i);
            sessionRows[i] = new Object[]{AuditLog.when(s.startedMs), dash(s.repo), dash(s.provider),
                    s.modelLabel(), tokens(s.hasUsage, s.input, s.output), s.calls, s.errors,
                    TaskModel.elapsed(s.totalMs), subagents(s), s.compactions == 0 ? "-" : s.compactions};
            // Sessions without usage add nothing here and show "-" in their token column.
            if (s.hasUsage) {
                withUsage++;
                input += s.input;
                output += s.output;
            }
        }
        tabs.addTab("By session", scroll(table(sessionColumns, sessionRows)));

        tabs.addTab("By model", scroll(groupTable("Model", r.models)));
        tabs.addTab("By CLI", scroll(groupTable("CLI", r.clis)));
        // The five addTab calls fix tab indices 0 to 4, and exportSelected uses that index into
        // csv, so this order and the csv array below must stay aligned.
        tabs.addTab("Tasks", tasksTab(r.tasks));

        // The CSV of whatever is shown, built from the same report the views above came from.
        csv = new String[]{
                AuditLog.toCsv(r.tools), AuditLog.sessionsToCsv(r.sessions),
                LedgerStats.groupsToCsv("model", r.models), LedgerStats.groupsToCsv("cli", r.clis),
                LedgerStats.tasksToCsv(r.tasks)};

        // Restored only when the old index still exists; after the first render there are always
        // five tabs.
        if (selected >= 0 && selected < tabs.getTabCount()) tabs.setSelectedIndex(selected);
        export.setEnabled(true);
        // Pluralization example: one session gives "1 session", three give "3 sessions"; the
        // repository count below picks "repository" or "repositories" the same way.
        StringBuilder sb = new StringBuilder("<html>").append(calls).append(" tool calls, ")
                .append(errors).append(" failed, in ").append(r.sessions.size()).append(" session")
                .append(r.sessions.size() == 1 ? "" : "s").append(" over ").append(periodText);
        if (all) sb.append(", across ").append(r.repositories).append(" repositor")
                .append(r.repositories == 1 ? "y" : "ies");
        sb.append(". ");
        if (withUsage > 0) {
            sb.append("Tokens in ").append(TokenUsage.compact(input)).append(", out ")
                    .append(TokenUsage.compact(output)).append(" (").append(withUsage)
                    .append(" session").append(withUsage == 1 ? "" : "s").append(" reported usage).");
        }
        // A null ledger directory adds a warning even though the tables were built.
        if (AuditLog.ledgerDirectory() == null) {
            sb.append(" <font color='#C07000'>The ledger is unavailable; nothing is recorded.</font>");
        }
        header.setText(sb.append("</html>").toString());
    }

    /**
     * Token columns show "-" for groups where no session reported usage, and the failure rate
     * shows "-" when the group made no calls.
     */
    private static JTable groupTable(String keyName, List<LedgerStats.GroupStat> groups) {
        String[] columns = {keyName, "Sessions", "Tokens in", "Cached", "Tokens out",
                "Calls", "Failure rate"};
        Object[][] rows = new Object[groups.size()][];
        for (int i = 0; i < groups.size(); i++) {
            LedgerStats.GroupStat g = groups.get(i);
            boolean usage = g.sessionsWithUsage > 0;
            rows[i] = new Object[]{g.key, g.sessions,
                    usage ? TokenUsage.compact(g.input) : "-",
                    usage ? TokenUsage.compact(g.cached) : "-",
                    usage ? TokenUsage.compact(g.output) : "-",
                    g.calls, g.calls == 0 ? "-" : g.failurePercent() + " %"};
        }
        return table(columns, rows);
    }

    /** Tracked tasks in the period, with their stages one selection away. */
    private static JComponent tasksTab(List<LedgerStats.TaskHistory> tasks) {
        String[] columns = {"Repository", "Task", "Title", "Created", "Closed", "Status",
                "Stages", "Runs", "Elapsed", "Tokens in / out"};
        Object[][] rows = new Object[tasks.size()][];
        for (int i = 0; i < tasks.size(); i++) {
            LedgerStats.TaskHistory h = tasks.get(i);
            rows[i] = new Object[]{dash(h.repo), h.task, h.title.isEmpty() ? "(untitled)" : h.title,
                    AuditLog.when(h.createdMs), h.closedMs > 0 ? AuditLog.when(h.closedMs) : "-",
                    h.status, h.stages(), h.jobs, TaskModel.elapsed(h.elapsedMs),
                    tokens(h.hasTokens, h.input, h.output)};
        }
        JTable table = table(columns, rows);
        // Single selection, so the detail pane always describes exactly one task.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JTextArea detail = new JTextArea(tasks.isEmpty()
                ? "No tracked tasks in this period. The agent records them with track_task."
                : "Select a task to see its stages.");
        detail.setEditable(false);
        detail.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        table.getSelectionModel().addListSelectionListener(e -> {
            int row = table.getSelectedRow();
            // No row sorter is set, so the selected view row is also the index into tasks;
            // adjusting events and an empty selection are ignored.
            if (e.getValueIsAdjusting() || row < 0 || row >= tasks.size()) return;
            detail.setText(transitions(tasks.get(row)));
            // Moves the caret to the start so the pane scrolls to the top of the newly selected
            // task.
            detail.setCaretPosition(0);
        });
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scroll(table),
                new JScrollPane(detail));
        // The table above receives 65 % of any extra height, the stage pane the rest.
        split.setResizeWeight(0.65);
        return split;
    }

    /**
     * Builds a header line of task and title, then one line per transition with the time padded to
     * 14 and the event to 16 characters, adding " by …" and the note only when they are non-empty.
     */
    private static String transitions(LedgerStats.TaskHistory h) {
        StringBuilder sb = new StringBuilder(h.task).append("  ").append(h.title).append('\n');
        for (LedgerStats.Transition t : h.transitions) {
            sb.append(String.format("%-14s %-16s", AuditLog.when(t.atMs), t.event));
            if (!t.by.isEmpty()) sb.append(" by ").append(t.by);
            if (!t.note.isBlank()) sb.append("  - ").append(t.note);
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * The anonymous model overrides isCellEditable so every table shown here is read-only.
     */
    private static JTable table(String[] columns, Object[][] rows) {
        JTable table = new JTable(new DefaultTableModel(rows, columns) {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isCellEditable(int row, int col) {
                return false;
            }
        });
        // Lets the table fill the viewport, so an empty table still covers the scroll area.
        table.setFillsViewportHeight(true);
        return table;
    }

    private static JScrollPane scroll(JComponent c) {
        JScrollPane s = new JScrollPane(c);
        s.setPreferredSize(new Dimension(820, 320));
        return s;
    }

    /**
     * Returns a new array one longer, e.g. prepend("-", [a, b]) gives ["-", a, b]; rest itself is
     * not modified.
     */
    private static Object[] prepend(Object first, Object[] rest) {
        Object[] out = new Object[rest.length + 1];
        out[0] = first;
        System.arraycopy(rest, 0, out, 1, rest.length);
        return out;
    }

    /**
     * Shows "-" when no subagent ran; otherwise the count, with subagent tokens in parentheses
     * only when their input plus output is above zero, e.g. 2 subagents without tokens give "2".
     */
    private static String subagents(AuditLog.SessionStat s) {
        if (s.subagents == 0) return "-";
        return s.subagents + (s.subagentInput + s.subagentOutput > 0
                ? " (" + tokens(true, s.subagentInput, s.subagentOutput) + ")" : "");
    }

    /**
     * Null and blank strings both render as "-".
     */
    private static String dash(String s) {
        return s == null || s.isBlank() ? "-" : s;
    }

    /**
     * Formats "in / out" only when usage is known; otherwise a single "-".
     */
    private static String tokens(boolean known, long in, long out) {
        return known ? TokenUsage.compact(in) + " / " + TokenUsage.compact(out) : "-";
    }

    private void exportSelected() {
        int i = tabs.getSelectedIndex();
        // Guards against no selected tab and against csv still being empty before the first
        // successful render.
        if (i < 0 || i >= csv.length) return;
        // Locale.ROOT keeps the file name independent of the user's locale. Example: "By session"
        // becomes "jalrilor-by-session.csv".
        String name = "jalrilor-" + tabs.getTitleAt(i).toLowerCase(Locale.ROOT).replace(' ', '-') + ".csv";
        JFileChooser chooser = new JFileChooser();
        chooser.setSelectedFile(new File(name));
        // Cancelling or closing the chooser writes nothing.
        if (chooser.showSaveDialog(dialog) != JFileChooser.APPROVE_OPTION) return;
        try {
            // Files.writeString with no options creates the file or truncates an existing one, so
            // choosing an existing file replaces its contents.
            Files.writeString(chooser.getSelectedFile().toPath(), csv[i], StandardCharsets.UTF_8);
            status.accept("Statistics written to " + chooser.getSelectedFile().getName());
        } catch (Exception e) {
            LOG.log(Level.WARNING, "could not write the statistics file", e);
            // Failures are logged and shown in a modal warning; the status consumer is called only
            // on success.
            JOptionPane.showMessageDialog(dialog, "Could not write the file: " + e.getMessage(),
                    TITLE, JOptionPane.WARNING_MESSAGE);
        }
    }
}
