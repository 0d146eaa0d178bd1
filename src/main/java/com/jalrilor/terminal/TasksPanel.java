package com.jalrilor.terminal;

import com.jalrilor.tools.AuditLog;
import com.jalrilor.tools.TaskModel;
import com.jalrilor.tools.TaskStore;
import com.jalrilor.tools.Workspace;
import com.jalrilor.transcript.TranscriptService;
import com.jalrilor.transcript.TranscriptSession;
import com.jalrilor.transcript.UsageIndex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * "Tasks" tab: the live state of the tracked tasks.
 *
 * <ul>
 *   <li>A tree with one node per tracked task; under each node, the task's jobs, newest first.
 *   <li>A toolbar to close, cancel or reorder the selected task, and a Stats button.
 *   <li>A footer line: tracked time and token usage where the CLI reports it.
 * </ul>
 *
 * <p>Polling runs off the EDT on a single background worker: the task store and usage parsing are read
 * there, and the result is rendered on the EDT. Each render builds a compact signature (ids, statuses,
 * job states, elapsed seconds of open tasks); the tree is only rebuilt when the signature changed, and
 * selection and expansion state are restored afterwards.
 *
 * <p>The Stats toolbar button opens {@link StatsDialog}: tool calls, sessions, models and task history
 * from jalriLor's audit ledger, scoped to this repository or all of them.
 */
public class TasksPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(TasksPanel.class.getName());

	// Palette.
	private static final Color BG = new Color(0x1E1E1E);
	private static final Color FG = new Color(0xCCCCCC);
	private static final Color DIM = new Color(0x8A8A8A);
	private static final Color RUNNING = new Color(0x4EC9B0);
	private static final Color BAD = new Color(0xE06C75);

	private static final int POLL_MS = 2000;

	private final DefaultMutableTreeNode root = new DefaultMutableTreeNode("tasks");
	private final DefaultTreeModel model = new DefaultTreeModel(root);
	private final JTree tree = new JTree(model);
	private final JLabel totals = new JLabel(" ");
	private final JLabel status = new JLabel("No session yet");
	private final JButton doneButton = new JButton("Mark done");
	private final JButton cancelButton = new JButton("Cancel");
	private final JButton upButton = new JButton("\u2191");
	private final JButton downButton = new JButton("\u2193");
	private final Timer timer;

	private final UsageIndex usage = new UsageIndex();
	/**
	 * A single worker thread runs the polls and async flushes one at a time and in order. It is a
	 * daemon thread, so a poll still in progress never keeps the JVM alive.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "tasks-poll");
		t.setDaemon(true);
		return t;
	});
	/**
	 * True while a poll is queued or running on the worker. Ticks are dropped rather than queued,
	 * so a slow store read cannot build up a backlog of polls.
	 */
	private final AtomicBoolean busy = new AtomicBoolean();

	/**
	 * Guards the usage snapshot state below. {@code usageSession} is the session whose usage is tracked;
	 * null until {@link #start()}, read from the EDT and the worker alike, replaced only by {@link #start()}.
	 */
	private final Object usageLock = new Object();
	private volatile TranscriptSession usageSession;
	/** Audit session the usage totals are written under; pinned by {@link #start()}. */
	private volatile String usageAuditSession = "";
	/** Repository the open run's totals are attributed to. */
	private volatile String usageRepository = "";
	/** What we last wrote, so an unchanged figure is not duplicated in the ledger. */
	private String lastUsageSignature = "";
	private long lastUsageWriteMs;

	/** Guard: render only when the snapshot changed, or an open task's elapsed second ticked. */
	private String shownSignature = "";

	public TasksPanel() {
		setLayout(new BorderLayout());
		setBackground(BG);
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.setBackground(BG);
		tree.setCellRenderer(new Renderer());
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		JScrollPane scroll = new JScrollPane(tree);
		scroll.getViewport().setBackground(BG);
		scroll.setBorder(null);
		add(scroll, BorderLayout.CENTER);
		add(buildToolbar(), BorderLayout.NORTH);
		add(buildFooter(), BorderLayout.SOUTH);
		// Swing timers fire on the EDT, so poll() and its store lookup run there. Only the store
		// read and usage parsing are handed to the worker.
		timer = new Timer(POLL_MS, e -> poll());
		timer.setRepeats(true);
		// Lets the audit log look up the token usage between two timestamps from the live usage index.
		AuditLog.setUsageLookup((from, to) -> {
			com.jalrilor.transcript.TokenUsage.Totals t = usage.between(from, to);
			return t.available ? new long[] { t.input, t.cached, t.output } : null;
		});
	}

	/** Toolbar with the manual task controls (mark done, cancel, reorder up/down), Stats and the status line. */
	private JComponent buildToolbar() {
		JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 3));
		bar.setBackground(BG);
		for (JButton b : new JButton[] { doneButton, cancelButton, upButton, downButton }) {
			b.setFont(b.getFont().deriveFont(Font.PLAIN, 11f));
			b.setFocusable(false);
			bar.add(b);
		}
		doneButton.addActionListener(e -> setStatusOfSelection(TaskModel.TaskStatus.DONE));
		cancelButton.addActionListener(e -> setStatusOfSelection(TaskModel.TaskStatus.CANCELLED));
		upButton.addActionListener(e -> move(-1));
		downButton.addActionListener(e -> move(1));
		upButton.setToolTipText("Move the selected task up");
		downButton.setToolTipText("Move the selected task down");
		doneButton.setToolTipText("Close the selected task; the agent is told on its next track_task call");
		cancelButton.setToolTipText("Cancel the selected task; the agent is told to stop working on it");
		status.setForeground(DIM);
		status.setFont(status.getFont().deriveFont(Font.PLAIN, 11f));
		status.setBorder(new EmptyBorder(0, 10, 0, 0));
		statsButton.setFont(statsButton.getFont().deriveFont(Font.PLAIN, 11f));
		statsButton.setFocusable(false);
		statsButton.setToolTipText("Tool calls, sessions, models and task history from jalriLor's own "
				+ "ledger, for this repository or all of them");
		statsButton.addActionListener((java.awt.event.ActionEvent e) -> showStats());
		bar.add(statsButton);
		bar.add(status);
		return bar;
	}

	/** Opens the stats dialog. */
	private void showStats() {
		TaskStore store = store();
		StatsDialog.show(this, AuditLog.currentRepository(),
				totalsLine(store == null ? List.of() : store.tasks()), contextFloorLine(), this::setStatus);
	}

	/**
	 * The context floor: what every turn carries before the operator types anything — the tool definitions
	 * payload, the instructions block and the skill and agent descriptions, with a rough token estimate at
	 * four characters per token.
	 */
	private String contextFloorLine() {
		int tools = com.jalrilor.mcp.McpServer.toolsPayloadBytes();
		int instructions = com.jalrilor.cli.InstructionsWriter.lastBlockLength();
		int skills = com.jalrilor.cli.SkillsExtractor.descriptionsLength()
				+ com.jalrilor.cli.AgentDefinitions.descriptionsLength();
		// Rough token estimate with integer division: 40,000 characters in all gives 10,000
		// tokens. The remainder is dropped.
		int total = tools + instructions + skills;
		StringBuilder sb = new StringBuilder("<html><font color='#8A8A8A'>Every turn carries ");
		sb.append(com.jalrilor.transcript.TokenUsage.compact(tools)).append(" ch of tool definitions");
		if (instructions > 0) sb.append(", ").append(com.jalrilor.transcript.TokenUsage.compact(instructions)).append(" ch of instructions");
		sb.append(" and ").append(com.jalrilor.transcript.TokenUsage.compact(skills)).append(" ch of skill descriptions — about ")
				.append(com.jalrilor.transcript.TokenUsage.compact(total / 4)).append(" tokens before you type.</font></html>");
		return sb.toString();
	}

	private void setStatus(String text) {
		status.setText(text);
	}

	/**
	 * Field initializers run before the constructor body, so this button already exists when
	 * buildToolbar() uses it, even though it is declared further down.
	 */
	private final JButton statsButton = new JButton("Stats");

	private JComponent buildFooter() {
		totals.setForeground(DIM);
		totals.setFont(totals.getFont().deriveFont(Font.PLAIN, 11f));
		totals.setBorder(new EmptyBorder(3, 8, 4, 8));
		JPanel p = new JPanel(new BorderLayout());
		p.setBackground(BG);
		p.add(totals, BorderLayout.WEST);
		return p;
	}

	/**
	 * Starts polling and points the usage index at the current transcript session, pinning the audit
	 * session and repository the usage totals are written under.
	 */
	public void start() {
		// The whole rebind happens under the lock, so a snapshot running on the worker sees either
		// the old session or the new one, never a mix. Clearing the signature lets the new
		// session's first figure be written even if it equals the last one.
		synchronized (usageLock) {
			usage.reset();
			usageSession = TranscriptService.session();
			usageAuditSession = AuditLog.currentSession();
			usageRepository = AuditLog.currentRepository();
			lastUsageSignature = "";
			lastUsageWriteMs = 0L;
		}
		timer.start();
		// Polls once right away instead of leaving the tab empty until the first timer tick.
		poll();
	}

	/**
	 * Refreshes the usage totals and writes them to the audit ledger without waiting for the minimum
	 * spacing between snapshots. Runs on the calling thread.
	 */
	public void flushUsage() {
		// The volatile field is read once, so the refresh and the snapshot both use the same
		// session even if start() rebinds meanwhile.
		TranscriptSession session = usageSession;
		if (session == null) {
			return;
		}
		try {
			usage.refresh(session);
			// force only bypasses the five-minute spacing. An unchanged figure is still not
			// written.
			snapshotUsage(session, true);
		} catch (RuntimeException e) {
			LOG.log(Level.FINE, "usage snapshot failed", e);
		}
	}

	/** Runs {@link #flushUsage} on the worker thread, unless the worker has been shut down. */
	public void flushUsageAsync() {
		if (!worker.isShutdown()) {
			worker.execute(this::flushUsage);
		}
	}

	/** Minimum spacing between usage snapshots when nothing forces one. */
	private static final long USAGE_SNAPSHOT_MS = 5 * 60_000L;

	/**
	 * The single usage snapshot writer, shared by the flush and the poller. Nothing is written when the
	 * session is not the one bound by {@link #start()}, when no audit session is pinned, or when no usage
	 * was recorded. An unchanged figure is never written twice, and unless {@code force} is set a write
	 * waits for {@link #USAGE_SNAPSHOT_MS} since the last one.
	 */
	private void snapshotUsage(TranscriptSession session, boolean force) {
		synchronized (usageLock) {
			// Identity comparison: a transcript session that was not bound by start() is never
			// recorded, even if TranscriptService reports it now.
			if (session == null || session != usageSession || usageAuditSession.isEmpty()) {
				return;
			}
			com.jalrilor.transcript.TokenUsage.Totals t = usage.total();
			java.util.Set<String> models = usage.models();
			if (!t.available && models.isEmpty()) {
				return;
			}
			// The model set is part of the signature, so a change of model alone triggers a write
			// even when the token counts are unchanged.
			String signature = t.input + "/" + t.cached + "/" + t.output + "/" + models;
			long now = System.currentTimeMillis();
			if (signature.equals(lastUsageSignature) || (!force && now - lastUsageWriteMs < USAGE_SNAPSHOT_MS)) {
				return;
			}
			AuditLog.usage(usageAuditSession, usageRepository, models, t.input, t.cached, t.output);
			lastUsageSignature = signature;
			lastUsageWriteMs = now;
		}
	}

	/** Stops polling and shuts the worker down. */
	public void stop() {
		timer.stop();
		// Interrupts a poll in progress. After this, flushUsageAsync() queues nothing.
		worker.shutdownNow();
	}

	private TaskStore store() {
		return TaskStore.current(Workspace.workingDir());
	}

	private TaskModel.Task selectedTask() {
		TreePath path = tree.getSelectionPath();
		if (path == null) {
			return null;
		}
		Object node = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
		// Only task rows count; a selected job row yields null, so the toolbar buttons do nothing
		// for it.
		return node instanceof Row row && row.task != null && row.job == null ? row.task : null;
	}

	private void setStatusOfSelection(TaskModel.TaskStatus status) {
		TaskModel.Task t = selectedTask();
		TaskStore store = store();
		if (t == null || store == null) {
			return;
		}
		store.userSetStatus(t.id, status, System.currentTimeMillis());
		// Clearing the shown signature forces the next render to rebuild. If this poll is skipped
		// because one is already running, that poll's render does the rebuild.
		shownSignature = ""; // force an immediate re-render
		poll();
	}

	private void move(int delta) {
		TaskModel.Task t = selectedTask();
		TaskStore store = store();
		if (t == null || store == null) {
			return;
		}
		store.userMove(t.id, delta);
		shownSignature = "";
		poll();
	}

	// ---- polling ---------------------------------------------------------

	private void poll() {
		TaskStore store = store();
		if (store == null) {
			status.setText("No session yet - start one in the Terminal tab");
			return;
		}
		if (!busy.compareAndSet(false, true)) {
			return; // previous poll still running, skip this tick
		}
		// The session is read here on the EDT, and the worker only refreshes usage when it is
		// still the session bound by start().
		TranscriptSession session = TranscriptService.session();
		worker.execute(() -> {
			try {
				if (session != null && session == usageSession) {
					usage.refresh(session);
					snapshotUsage(session, false);
				}
				List<TaskModel.Task> snapshot = store.tasks();
				// The tree model is Swing state, so it is only rebuilt on the EDT.
				SwingUtilities.invokeLater(() -> render(snapshot));
			} catch (RuntimeException e) {
				LOG.log(Level.FINE, "tasks poll failed", e);
			} finally {
				// Cleared in finally so that a failed store read or usage parse does not block
				// every later tick.
				busy.set(false);
			}
		});
	}

	/** Node payload: either a task row or one of its jobs. */
	private static final class Row {
		final TaskModel.Task task;
		final TaskModel.Job job;
		final String text;
		final Color colour;

		Row(TaskModel.Task task, TaskModel.Job job, String text, Color colour) {
			this.task = task;
			this.job = job;
			this.text = text;
			this.colour = colour;
		}
	}

	private void render(List<TaskModel.Task> snapshot) {
		long now = System.currentTimeMillis();
		String signature = signature(snapshot, now);
		if (signature.equals(shownSignature)) {
			return;
		}
		// Capture what to preserve: expansion of each task, and the selected row's task id.
		Set<String> expanded = expandedTaskIds();
		String selected = selectedTask() == null ? null : selectedTask().id;

		// Rebuilding drops all nodes, so expansion and selection were captured above by task id,
		// not by tree path.
		root.removeAllChildren();
		for (TaskModel.Task t : snapshot) {
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(
					new Row(t, null, taskText(t, now), colour(t)));
			// Only the display order is reversed; the task's job list is not modified.
			for (int i = t.jobs.size() - 1; i >= 0; i--) { // newest first
				TaskModel.Job j = t.jobs.get(i);
				node.add(new DefaultMutableTreeNode(new Row(t, j, jobText(j, now), jobColour(j))));
			}
			root.add(node);
		}
		// reload() collapses the whole tree, which is why expansion is restored node by node
		// afterwards.
		model.reload();

		// Restore expansion; tasks with running jobs are always expanded so the work is visible.
		for (int i = 0; i < root.getChildCount(); i++) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) root.getChildAt(i);
			Row row = (Row) node.getUserObject();
			if (expanded.contains(row.task.id) || hasRunningJob(row.task)) {
				tree.expandPath(new TreePath(node.getPath()));
			}
			// Selection is restored by task id. If the selected task is no longer in the snapshot,
			// nothing is selected.
			if (row.task.id.equals(selected)) {
				tree.setSelectionPath(new TreePath(node.getPath()));
			}
		}
		status.setText(summaryLine(snapshot));
		totals.setText(totalsLine(snapshot));
		// Recorded only after the tree and labels are updated, so an equal signature later means
		// the screen already shows this state.
		shownSignature = signature;
	}

	private static boolean hasRunningJob(TaskModel.Task t) {
		return t.jobs.stream().anyMatch(j -> j.status == TaskModel.JobStatus.RUNNING);
	}

	private Set<String> expandedTaskIds() {
		Set<String> out = new HashSet<>();
		for (int i = 0; i < root.getChildCount(); i++) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) root.getChildAt(i);
			if (tree.isExpanded(new TreePath(node.getPath())) && node.getUserObject() instanceof Row row) {
				out.add(row.task.id);
			}
		}
		return out;
	}

	/**
	 * The signature covers ids, statuses, titles, job counts and job states, so any change to
	 * these triggers a rebuild. Open tasks also add their whole elapsed seconds, for example
	 * 65,400 ms adds 65. As a result, a snapshot with an open task rebuilds on every poll. Each
	 * row's text and the footer line are included too, so a new note or new token usage shows
	 * when every task is closed.
	 */
	private String signature(List<TaskModel.Task> snapshot, long now) {
		StringBuilder sb = new StringBuilder();
		for (TaskModel.Task t : snapshot) {
			sb.append(t.id).append(t.status).append(t.title).append(t.jobs.size());
			for (TaskModel.Job j : t.jobs) {
				sb.append(j.id).append(j.status);
			}
			if (t.status.isOpen()) {
				sb.append(t.elapsedMs(now) / 1000); // elapsed ticks visibly only when it changes by a second
			}
			sb.append(taskText(t, now));
		}
		return sb.append(totalsLine(snapshot)).toString();
	}

	private String taskText(TaskModel.Task t, long now) {
		StringBuilder sb = new StringBuilder();
		sb.append(glyph(t.status)).append("  ").append(t.title.isEmpty() ? "(untitled)" : t.title);
		sb.append("   ").append(TaskModel.elapsed(t.elapsedMs(now)));
		if (usage.supported()) {
			// Token usage is shown for the window between the task's start and end times.
			com.jalrilor.transcript.TokenUsage.Totals u = usage.between(t.startedMs, t.endedMs);
			if (u.available) {
				sb.append("   in ").append(com.jalrilor.transcript.TokenUsage.compact(u.input));
				if (u.cached > 0) {
					sb.append(" (").append(com.jalrilor.transcript.TokenUsage.compact(u.cached)).append(" cached)");
				}
				sb.append("   out ").append(com.jalrilor.transcript.TokenUsage.compact(u.output));
			}
		}
		if (!t.note.isEmpty()) {
			sb.append("   \u2014 ").append(t.note);
		}
		return sb.toString();
	}

	private static String jobText(TaskModel.Job j, long now) {
		StringBuilder sb = new StringBuilder();
		sb.append(j.status == TaskModel.JobStatus.RUNNING ? "\u2699" : "\u2022").append("  ")
				.append(j.kind).append("  ").append(j.id).append("  ").append(j.status)
				.append("  ").append(TaskModel.elapsed(j.elapsedMs(now)));
		if (!j.result.isEmpty()) {
			sb.append("  \u2014 ").append(j.result);
		}
		return sb.toString();
	}

	private static String glyph(TaskModel.TaskStatus s) {
		return switch (s) {
			case DONE -> "\u2714";           // heavy check mark
			case ACTIVE -> "\u25CF";         // black circle
			case FAILED -> "\u26A0";         // warning sign
			case CANCELLED -> "\u2716";      // heavy multiplication x
			default -> "\u25CB";             // white circle
		};
	}

	private static Color colour(TaskModel.Task t) {
		return switch (t.status) {
			case DONE, CANCELLED -> DIM;
			case ACTIVE -> RUNNING;
			case FAILED -> BAD;
			default -> FG;
		};
	}

	private static Color jobColour(TaskModel.Job j) {
		return switch (j.status) {
			case RUNNING -> RUNNING;
			case ERROR, TIMEOUT -> BAD;
			default -> DIM;
		};
	}

	private String summaryLine(List<TaskModel.Task> snapshot) {
		long open = snapshot.stream().filter(t -> t.status.isOpen()).count();
		long done = snapshot.stream().filter(t -> t.status == TaskModel.TaskStatus.DONE).count();
		if (snapshot.isEmpty()) {
			return "No tasks yet - the agent records them with track_task";
		}
		return open + " open \u00b7 " + done + " done \u00b7 " + snapshot.size() + " total";
	}

	private String totalsLine(List<TaskModel.Task> snapshot) {
		long now = System.currentTimeMillis();
		// Adds up every task's elapsed time, open and closed.
		long elapsed = snapshot.stream().mapToLong(t -> t.elapsedMs(now)).sum();
		StringBuilder sb = new StringBuilder("Tracked time ").append(TaskModel.elapsed(elapsed));
		if (!usage.supported()) {
			sb.append("  \u00b7  this CLI does not report token usage");
			return sb.toString();
		}
		com.jalrilor.transcript.TokenUsage.Totals u = usage.total();
		if (!u.available) {
			sb.append("  \u00b7  no token usage recorded yet");
			return sb.toString();
		}
		sb.append("  \u00b7  session in ").append(com.jalrilor.transcript.TokenUsage.compact(u.input))
				.append(" (").append(com.jalrilor.transcript.TokenUsage.compact(u.cached)).append(" cached, ")
				.append(com.jalrilor.transcript.TokenUsage.compact(u.billableInput())).append(" fresh)")
				.append("  \u00b7  out ").append(com.jalrilor.transcript.TokenUsage.compact(u.output));
		return sb.toString();
	}

	/** Dark cell renderer matching the tab's palette. */
	private final class Renderer extends DefaultTreeCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel,
				boolean expanded, boolean leaf, int row, boolean focused) {
			super.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, focused);
			// Removes the default folder and leaf icons; the glyph in the text marks the state
			// instead.
			setIcon(null);
			setBackgroundNonSelectionColor(BG);
			setBackgroundSelectionColor(new Color(0x37373D));
			Object user = value instanceof DefaultMutableTreeNode node ? node.getUserObject() : null;
			if (user instanceof Row r) {
				setText(r.text);
				// Selected rows use the plain foreground, so the status colour does not compete
				// with the selection background.
				setForeground(sel ? FG : r.colour);
				// The style is PLAIN in both cases; only the size differs: 12 for task rows, 11
				// for job rows.
				setFont(getFont().deriveFont(r.job == null ? Font.PLAIN : Font.PLAIN, r.job == null ? 12f : 11f));
			} else {
				setForeground(FG);
			}
			return this;
		}
	}
}
