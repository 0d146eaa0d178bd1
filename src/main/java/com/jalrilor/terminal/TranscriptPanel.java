/*
 * Shows the open CLI session as read-only text, refreshed by polling a TranscriptSource that
 * TranscriptService picks for the session's provider. setSession must run first: it picks the
 * source, resets what is shown, starts a two-second Swing timer and polls at once. Each poll runs
 * on one daemon worker thread and passes the snapshot back to the Swing thread through
 * invokeLater. There, apply drops stale or unchanged snapshots, and rerender turns the kept one
 * into text, a status line and, while Follow is on, a caret at the end. stop halts the timer and
 * shuts the worker down.
 */
package com.jalrilor.terminal;

import com.jalrilor.transcript.TranscriptRenderer;
import com.jalrilor.transcript.TranscriptService;
import com.jalrilor.transcript.TranscriptSession;
import com.jalrilor.transcript.TranscriptSnapshot;
import com.jalrilor.transcript.TranscriptSource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * The IDE's Transcript tab: the open CLI session read back as a conversation.
 * The panel is provider-neutral; the per-CLI reading lives in {@link TranscriptService}.
 */
public class TranscriptPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(TranscriptPanel.class.getName());
	private static final Color BG = new Color(0x1E1E1E);
	private static final Color FG = new Color(0xCCCCCC);

	private static final int POLL_MS = 2000;
	/**
	 * Passed to TranscriptRenderer.render as its character limit for the rendered text.
	 */
	private static final int MAX_TEXT_CHARS = 20000;

	private final JTextArea area = new JTextArea();
	private final JCheckBox follow = new JCheckBox("Follow", true);
	private final JCheckBox showResults = new JCheckBox("Tool results", false);
	private final JTextField find = new JTextField(14);
	private final JLabel status = new JLabel("No session yet");
	/** Shows the provider's note from {@link TranscriptService#terminalNote}. */
	private final JLabel note = new JLabel(" ");
	private final Timer timer;
	/**
	 * A single thread means at most one source poll runs at a time; as a daemon it does not keep
	 * the JVM alive after the window closes.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "transcript-poll");
		t.setDaemon(true);
		return t;
	});
	/**
	 * Set before a poll is submitted and cleared once src.poll returns or throws, or when
	 * submission is rejected. Timer ticks that arrive while a poll is pending are skipped rather
	 * than queued.
	 */
	private final AtomicBoolean busy = new AtomicBoolean();

	/**
	 * Apply compares against this field by identity, so results from an earlier source are
	 * ignored.
	 */
	private volatile TranscriptSource source;
	private volatile TranscriptSession session;
	/**
	 * The last snapshot rendered; setting it to null makes the next snapshot render even if it
	 * matches the old one.
	 */
	private TranscriptSnapshot shown;

	public TranscriptPanel() {
		setLayout(new BorderLayout());
		setBackground(BG);

		area.setEditable(false);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setBackground(BG);
		area.setForeground(FG);
		area.setCaretColor(FG);
		area.setFont(TerminalFonts.base("Consolas", 13f));
		area.setBorder(new EmptyBorder(6, 8, 6, 8));
		JScrollPane scroll = new JScrollPane(area);
		scroll.setBorder(null);
		scroll.getViewport().setBackground(BG);
		add(scroll, BorderLayout.CENTER);

		JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
		bar.setBackground(new Color(0x2B2B2B));
		JButton refresh = new JButton("Refresh");
		refresh.addActionListener(e -> refreshNow());
		bar.add(refresh);
		style(follow);
		style(showResults);
		showResults.addActionListener(e -> rerender());
		bar.add(follow);
		bar.add(showResults);
		bar.add(dim(new JLabel("Find:")));
		find.addActionListener(e -> findNext());
		bar.add(find);
		JButton next = new JButton("Next");
		next.addActionListener(e -> findNext());
		bar.add(next);
		JButton copy = new JButton("Copy all");
		copy.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard()
				.setContents(new StringSelection(area.getText()), null));
		bar.add(copy);
		bar.add(dim(status));
		JPanel north = new JPanel(new BorderLayout());
		north.setBackground(new Color(0x2B2B2B));
		north.add(bar, BorderLayout.NORTH);
		dim(note);
		note.setBorder(new EmptyBorder(0, 8, 3, 8));
		north.add(note, BorderLayout.SOUTH);
		add(north, BorderLayout.NORTH);

		// The Swing timer fires on the event thread, and the isShowing check skips polling while
		// the tab is hidden.
		timer = new Timer(POLL_MS, e -> {
			if (isShowing()) poll();
		});
		timer.setRepeats(true);
	}

	private static void style(JCheckBox box) {
		box.setOpaque(false);
		box.setForeground(new Color(0xD0D0D0));
		box.setFont(box.getFont().deriveFont(Font.PLAIN, 11f));
	}

	private static JLabel dim(JLabel l) {
		l.setForeground(new Color(0xA0A0A0));
		l.setFont(l.getFont().deriveFont(Font.PLAIN, 11f));
		return l;
	}

	/** Point the panel at a session and start polling if its format is known. */
	public void setSession(TranscriptSession s) {
		this.session = s;
		this.source = TranscriptService.sourceFor(s.providerId);
		// Clears the old session's snapshot, so the first snapshot of the new session is always
		// rendered.
		this.shown = null;
		String terminalNote = TranscriptService.terminalNote(s.providerId);
		// A single space instead of empty text keeps the label's line height in the bar.
		note.setText(terminalNote.isEmpty() ? " " : terminalNote);
		note.setToolTipText(terminalNote.isEmpty() ? null : terminalNote);
		if (source == null) {
			area.setText("No transcript for " + s.providerName + ".\n\n"
					+ "The Transcript tab reads the record a CLI keeps of its session. jalriLor "
					+ "knows the formats of Claude Code, Copilot CLI, Codex CLI, Gemini CLI, "
					+ "Antigravity CLI and OpenCode; a Custom command's format is unknown. "
					+ "The Terminal tab works normally.");
			status.setText("unknown session format");
			// Stops any polling left over from the previous session, which would otherwise keep
			// running.
			timer.stop();
			return;
		}
		area.setText(source.waitingHint(s));
		status.setText("looking for the session");
		timer.start();
		// Polls right away instead of waiting two seconds for the first tick.
		poll();
	}

	/** Stop polling and release the worker thread. */
	public void stop() {
		timer.stop();
		worker.shutdownNow();
	}

	private void refreshNow() {
		TranscriptSession s = session;
		// With no source, Refresh does nothing; the unknown-format message stays.
		if (s == null || source == null) return;
		// Re-resolve the source for the session's provider and poll again.
		source = TranscriptService.sourceFor(s.providerId);
		shown = null;
		poll();
	}

	private void poll() {
		TranscriptSource src = source;
		TranscriptSession s = session;
		if (src == null || s == null || !busy.compareAndSet(false, true)) {
			return;
		}
		try {
			worker.execute(() -> {
				TranscriptSnapshot snap = null;
				try {
					snap = src.poll(s);
				} catch (RuntimeException e) {
					// A snapshot error must not kill the poller for the rest of the session.
					LOG.log(Level.FINE, "transcript poll failed", e);
				} finally {
					// Busy is cleared before the hand-off to the event thread, so the next tick
					// may start a poll while this result is still waiting to be applied.
					busy.set(false);
				}
				TranscriptSnapshot result = snap;
				// After a failed poll, snap is null, and apply ignores it, leaving the previous
				// text in place.
				SwingUtilities.invokeLater(() -> apply(src, result));
			});
		} catch (RejectedExecutionException e) {
			// Execution is rejected once stop has shut the worker down; resetting busy keeps the
			// flag consistent.
			busy.set(false);
		}
	}

	private void apply(TranscriptSource src, TranscriptSnapshot snap) {
		// Drop results that arrive after the panel moved to a different source.
		if (src != source || snap == null) return;
		// The same version and label count as unchanged, so the text, caret and selection are left
		// untouched.
		if (shown != null && shown.version == snap.version && shown.label.equals(snap.label)) return;
		shown = snap;
		rerender();
	}

	private void rerender() {
		TranscriptSnapshot snap = shown;
		TranscriptSession s = session;
		if (snap == null || s == null) return;
		// Also called when the Tool results box is toggled, which re-renders the stored snapshot
		// without polling.
		String text = TranscriptRenderer.render(snap.entries, s.providerName, showResults.isSelected(), MAX_TEXT_CHARS);
		area.setText(text);
		status.setText(snap.label + " · " + snap.entries.size() + " entries");
		if (follow.isSelected()) {
			area.setCaretPosition(area.getDocument().getLength());
		}
	}

	private void findNext() {
		String needle = find.getText();
		if (needle == null || needle.isBlank()) return;
		String hay = area.getText().toLowerCase(java.util.Locale.ROOT);
		// Starting at the end of the selection lets Next move past the current match. In "ab ab",
		// the first "ab" is selected as 0 to 2, so the next search starts at 2 and finds 3. When
		// nothing follows, the search wraps to the start.
		int from = area.getSelectionEnd();
		int idx = hay.indexOf(needle.toLowerCase(java.util.Locale.ROOT), from);
		if (idx < 0) idx = hay.indexOf(needle.toLowerCase(java.util.Locale.ROOT));
		if (idx >= 0) {
			// Follow is turned off so the next rerender does not move the caret away from the
			// match.
			follow.setSelected(false);
			area.requestFocusInWindow();
			area.select(idx, idx + needle.length());
		}
	}
}
