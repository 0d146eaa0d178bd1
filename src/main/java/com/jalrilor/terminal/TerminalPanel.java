package com.jalrilor.terminal;

import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.ui.JediTermWidget;
import com.pty4j.PtyProcess;
import com.rapidminer.gui.MainFrame;
import com.rapidminer.gui.tools.SwingTools;
import com.rapidminer.repository.Repository;
import com.jalrilor.cli.CliProvider;
import com.jalrilor.cli.CliProviders;
import com.jalrilor.cli.CommandLine;
import com.jalrilor.cli.LaunchIntegrity;
import com.jalrilor.cli.LaunchSettings;
import com.jalrilor.cli.McpConfigWriter;
import com.jalrilor.cli.McpEndpoint;
import com.jalrilor.cli.Platform;
import com.jalrilor.cli.SkillGuard;
import com.jalrilor.cli.SkillsExtractor;
import com.jalrilor.helper.ProcessHelper;
import com.jalrilor.mcp.HookHandler;
import com.jalrilor.mcp.SkillResources;
import com.jalrilor.settings.FieldNotice;
import com.jalrilor.settings.JalriLorSettings;
import com.jalrilor.tools.AuditLog;
import com.jalrilor.tools.Workspace;
import com.jalrilor.transcript.TranscriptService;
import com.jalrilor.transcript.TranscriptSession;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.filechooser.FileSystemView;

/**
 * AI Terminal panel with embedded AI coding CLI support using JediTerm + PtyProcess.
 */
public class TerminalPanel extends JPanel implements Dockable {

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(TerminalPanel.class.getName());

	public static final String DOCK_KEY_ID = "jalrilor_ai_terminal";

	// Colors
	private static final Color DARK = new Color(0x1E1E1E);
	private static final Color BORDER_IDLE = new Color(0x3C3C3C);
	private static final Color BORDER_FOCUS = new Color(0x6A9955); // green - "this is where keys go"
	private static final Color NOTICE_BG = new Color(0xFF, 0xF8, 0xDC);
	private static final Color NOTICE_BORDER = new Color(0xE0, 0xC9, 0x7F);

	private final DockKey dockKey;
	private JediTermWidget termWidget;
	private PtyProcess ptyProcess;
	private Process plainProcess;

	private final JComboBox<String> providerCombo;
	/** Repository selector: new sessions start in the selected repository's folder. */
	private final JComboBox<String> repoCombo;
	/** True while a combo is changed programmatically, so its listener ignores the change. */
	private volatile boolean syncingCombo;
	private final JButton restartButton;
	private final JButton newSessionButton;
	private final JLabel statusLabel;
	private final JLabel mcpLabel;
	private final JTabbedPane tabs; // Terminal | Transcript | Tasks
	/** Toolbar + notice stack at the top of the panel. */
	private final JPanel north;
	private final JPanel terminalArea;
	/** The tab body: holds {@link #terminalArea} over the dismissible {@link #promptInput}. */
	private final JPanel terminalHost;
	/** Companion strip under the terminal for composing prompts (editor keys, non-blocking send). */
	private final PromptInput promptInput;
	/** The CLI's own transcript of the conversation. */
	private final TranscriptPanel transcriptPanel;
	/** What the agent did, is doing and still has open. */
	private final TasksPanel tasksPanel;
	private volatile String currentProviderName = "AI CLI";
	/** Name of the repository the current session was started in. */
	private volatile String activeRepository;
	private volatile McpEndpoint mcpEndpoint;
	/**
	 * A single count, released by either setMcpEndpoint or mcpUnavailable, whichever comes first.
	 * It is never re-armed, so a later restart passes straight through the await.
	 */
	private final CountDownLatch mcpReady = new CountDownLatch(1);

	public TerminalPanel() {
		Icon tabIcon = null;
		try {
			// Throwable here too: a missing icon must not stop the panel from being built.
			tabIcon = SwingTools.createIcon("16/console.png");
		} catch (Throwable e) {
			/* RapidMiner icon resource optional */ }
		this.dockKey = new DockKey(DOCK_KEY_ID, "AI Terminal", "AI coding CLI terminal for building and modifying processes", tabIcon);
		this.dockKey.setCloseEnabled(true);
		this.dockKey.setFloatEnabled(true);
		this.dockKey.setMaximizeEnabled(true);
		this.dockKey.setAutoHideEnabled(true);
		try {
			// Throwable, because a missing constant or class surfaces as a linkage Error rather
			// than an Exception.
			dockKey.setDockGroup(MainFrame.DOCK_GROUP_ROOT);
		} catch (Throwable e) {
			/* compatibility */ }

		setLayout(new BorderLayout());
		setBackground(DARK);

		// === Top toolbar ===
		JPanel toolbar = new JPanel(new BorderLayout(8, 0));
		toolbar.setBackground(new Color(0x2B2B2B));
		toolbar.setBorder(new EmptyBorder(3, 8, 3, 8));

		// Left side: controls
		JPanel leftButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		leftButtons.setOpaque(false);

		providerCombo = new JComboBox<>(CliProviders.displayNames().toArray(new String[0]));
		providerCombo.setFont(providerCombo.getFont().deriveFont(Font.PLAIN, 11f));
		providerCombo.setToolTipText("AI coding CLI to run (also in Settings > Preferences > jalriLor)");
		providerCombo.setSelectedIndex(JalriLorSettings.providerIndex());
		// syncingCombo marks programmatic changes. An index of -1 (no selection) does nothing.
		providerCombo.addActionListener(e -> {
			if (syncingCombo) {
				return;
			}
			int idx = providerCombo.getSelectedIndex();
			if (idx >= 0) {
				restartTerminal(idx);
			}
		});
		leftButtons.add(providerCombo);

		repoCombo = new JComboBox<>();
		repoCombo.setFont(repoCombo.getFont().deriveFont(Font.PLAIN, 11f));
		repoCombo.setToolTipText("<html>Repository to work in. <b>New Session</b> starts the CLI in its folder,<br>"
				+ "and the agent's tools use it when no saved process is open (an open process's own repository wins).<br>"
				+ "Same setting as Settings &gt; Preferences &gt; jalriLor &gt; Default repository.</html>");
		// the prototype value sets the combo's width
		repoCombo.setPrototypeDisplayValue("Local Repository  ");
		// Filled before the listener is added, so the first fill cannot save the setting.
		populateRepoCombo();
		repoCombo.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// Refilled on each open, so repositories added since the last open are listed.
				populateRepoCombo();
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
		repoCombo.addActionListener(e -> {
			if (syncingCombo) {
				return;
			}
			Object sel = repoCombo.getSelectedItem();
			if (sel == null) {
				return;
			}
			String name = sel.toString();
			JalriLorSettings.rememberDefaultRepository(name);
			// Persist off the EDT - save() writes the settings file.
			new Thread(JalriLorSettings::save, "repo-setting").start();
			// A running CLI must be started again to see the change.
			if (!name.equals(activeRepository)) {
				setStatus("Click New Session to start the CLI in " + name);
			}
		});
		JLabel repoLabel = new JLabel("in");
		repoLabel.setForeground(new Color(0xA0A0A0));
		repoLabel.setFont(repoLabel.getFont().deriveFont(Font.PLAIN, 11f));
		leftButtons.add(repoLabel);
		leftButtons.add(repoCombo);

		newSessionButton = createToolbarButton("New Session");
		newSessionButton.setToolTipText("Start the CLI again in the folder of the repository selected on the left");
		newSessionButton.addActionListener(e -> restartTerminal(null));
		leftButtons.add(newSessionButton);

		restartButton = createToolbarButton("Restart");
		restartButton.addActionListener(e -> restartTerminal(null));
		leftButtons.add(restartButton);

		toolbar.add(leftButtons, BorderLayout.WEST);

		// Right side: status info
		JPanel rightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		rightPanel.setOpaque(false);
		mcpLabel = new JLabel("MCP: --");
		mcpLabel.setFont(mcpLabel.getFont().deriveFont(Font.PLAIN, 11f));
		mcpLabel.setForeground(new Color(0x707070));
		rightPanel.add(mcpLabel);
		statusLabel = new JLabel("Starting...");
		statusLabel.setFont(statusLabel.getFont().deriveFont(Font.PLAIN, 11f));
		statusLabel.setForeground(new Color(0xA0A0A0));
		rightPanel.add(statusLabel);
		toolbar.add(rightPanel, BorderLayout.EAST);

		north = new JPanel(new BorderLayout());
		north.add(toolbar, BorderLayout.NORTH);
		add(north, BorderLayout.NORTH);

		// === Terminal area ===
		terminalArea = new JPanel(new BorderLayout());
		terminalArea.setBackground(DARK);
		terminalArea.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, BORDER_IDLE));
		promptInput = new PromptInput();
		promptInput.setVisible(false);
		terminalHost = new JPanel(new BorderLayout());
		terminalHost.setBackground(DARK);
		terminalHost.add(terminalArea, BorderLayout.CENTER);
		terminalHost.add(promptInput, BorderLayout.SOUTH);
		transcriptPanel = new TranscriptPanel();
		tasksPanel = new TasksPanel();

		tabs = new JTabbedPane();
		tabs.setFont(tabs.getFont().deriveFont(Font.PLAIN, 11f));
		tabs.addTab("Terminal", terminalHost);
		tabs.addTab("Transcript", transcriptPanel);
		// Tab indexes follow the addTab order: 0 Terminal, 1 Transcript, 2 Tasks.
		tabs.setToolTipTextAt(1, "The CLI's own record of the conversation: complete history, searchable, never lost when the terminal redraws");
		tabs.addTab("Tasks", tasksPanel);
		tabs.setToolTipTextAt(2, "What the agent has done, is doing and still has open, with elapsed time and token cost");
		// Clicking the Terminal tab puts the cursor straight into the terminal.
		tabs.addChangeListener(e -> {
			// Index 0 is the Terminal tab.
			if (tabs.getSelectedIndex() == 0) {
				focusTerminal();
			}
		});
		add(tabs, BorderLayout.CENTER);

		// Starting the CLI blocks on MCP startup, CLI discovery and process creation,
		// so it runs on a background thread; Swing work is handed back via invokeLater.
		new Thread(() -> startTerminalAsync(null), "terminal-starter").start();
	}

	/**
	 * Shows the field-test notice as a small dismissible banner at the top of the
	 * panel.
	 */
	public void showFieldNotice() {
		SwingUtilities.invokeLater(() -> {
			JEditorPane text = new JEditorPane("text/html",
					"<html><body style='font-family:SansSerif; font-size:10pt; color:#8a6d00;'>"
							+ FieldNotice.html() + "</body></html>");
			text.setEditable(false);
			text.setOpaque(false);
			text.setFocusable(false);
			text.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);

			JPanel banner = new JPanel(new BorderLayout(6, 0));
			banner.setBackground(NOTICE_BG);
			banner.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createMatteBorder(0, 0, 1, 0, NOTICE_BORDER),
					new EmptyBorder(3, 8, 3, 4)));

			JButton close = new JButton("×");
			close.setToolTipText("Close - this notice is shown once for each jalriLor version");
			close.setMargin(new Insets(0, 6, 0, 6));
			close.setFocusable(false);
			// Removes only this banner; the toolbar stays.
			close.addActionListener(e -> {
				north.remove(banner);
				north.revalidate();
				north.repaint();
			});

			JPanel closeHolder = new JPanel(new BorderLayout());
			closeHolder.setOpaque(false);
			closeHolder.add(close, BorderLayout.NORTH);

			banner.add(text, BorderLayout.CENTER);
			banner.add(closeHolder, BorderLayout.EAST);
			// Placed under the toolbar in the north stack.
			north.add(banner, BorderLayout.SOUTH);
			north.revalidate();
			north.repaint();
		});
	}

	/**
	 * (Re)builds the repository dropdown: every repository the Studio can see, with the
	 * one new sessions will start in preselected. A configured name that is not (or not
	 * yet) listed is kept at the top rather than silently replaced.
	 */
	private void populateRepoCombo() {
		String configured = Workspace.configuredRepository();
		List<String> names = new ArrayList<>();
		try {
			for (Repository repo : Workspace.repositories()) {
				names.add(repo.getName());
			}
		} catch (Throwable t) {
			LOG.log(Level.FINE, "repositories not available for the dropdown", t);
		}
		// A configured name that is not listed goes to index 0. If listing failed, the dropdown
		// holds only the configured name.
		if (!names.contains(configured)) {
			names.add(0, configured);
		}
		// removeAllItems, addItem and setSelectedItem all fire action events. The flag keeps them
		// from saving the setting or showing the New Session hint.
		syncingCombo = true;
		try {
			repoCombo.removeAllItems();
			for (String n : names) {
				repoCombo.addItem(n);
			}
			repoCombo.setSelectedItem(configured);
		} finally {
			syncingCombo = false;
		}
	}

	/** Signals that the MCP server failed to start, so the launch stops waiting for it. */
	public void mcpUnavailable() {
		mcpReady.countDown();
	}

	public void setMcpEndpoint(McpEndpoint endpoint, int port) {
		this.mcpEndpoint = endpoint;
		mcpReady.countDown();
		SwingUtilities.invokeLater(() -> {
			mcpLabel.setText("MCP: " + port);
			mcpLabel.setForeground(new Color(0x6A9955));
			mcpLabel.setToolTipText("<html>MCP URL: " + endpoint.url + "<br>Authorization: " + endpoint.authorizationHeaderValue() + "</html>");
		});
	}

	private JButton createToolbarButton(String text) {
		// Content-area filling is turned off below, so the background is painted here before the
		// text. Pressed is darker than hover.
		JButton btn = new JButton(text) {
			@Override
			protected void paintComponent(Graphics g) {
				Color bg;
				if (getModel().isArmed()) {
					bg = new Color(0x2A2A2A);
				} else if (getModel().isRollover()) {
					bg = new Color(0x4A4A4A);
				} else {
					bg = getBackground();
				}
				g.setColor(bg);
				g.fillRect(0, 0, getWidth(), getHeight());
				super.paintComponent(g);
			}
		};
		btn.setFont(btn.getFont().deriveFont(Font.PLAIN, 11f));
		btn.setForeground(new Color(0xE8E8E8));
		btn.setBackground(new Color(0x3C3C3C));
		btn.setFocusPainted(false);
		btn.setContentAreaFilled(false);
		btn.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(0x606060), 1, true), new EmptyBorder(3, 10, 3, 10)));
		return btn;
	}

	/**
	 * Launches the selected AI coding CLI in an embedded JediTerm terminal tab.
	 *
	 * <p>This launcher:</p>
	 * <ul>
	 *   <li>resolves the configured or standard binary location;</li>
	 *   <li>prepares the provider's workspace and MCP configuration;</li>
	 *   <li>asks the user to confirm when the launch integrity check reports warnings;</li>
	 *   <li>starts the CLI in a PTY, or as a plain process when no PTY can be created;</li>
	 *   <li>registers a {@link TranscriptSession}; and</li>
	 *   <li>monitors the process exit.</li>
	 * </ul>
	 *
	 * @param repositoryChoice one-launch repository override (from the toolbar combo)
	 *        for the working directory; {@code null} falls back to the configured default
	 */
	private void startTerminalAsync(String repositoryChoice) {
		// Used only for the timing log. launchedAt below is the session's start time.
		long launchStarted = System.currentTimeMillis();
		try {
			// Wait for MCP server to be ready (max 15 seconds)
			SwingUtilities.invokeLater(() -> setStatus("Waiting for MCP server..."));
			// A timeout only logs. The launch goes on, and the placeholder endpoint below stands
			// in for the missing server.
			if (!mcpReady.await(15, TimeUnit.SECONDS)) {
				LOG.warning("MCP server did not start within 15s — launching without a reachable MCP endpoint");
			}

			LaunchSettings settings = JalriLorSettings.read();
			CliProvider provider = CliProviders.forId(settings.providerId);
			currentProviderName = provider.displayName();
			// -1 when the provider is not in the list; syncProviderCombo ignores that.
			int providerIdx = CliProviders.all().indexOf(provider);
			syncProviderCombo(providerIdx);

			// Without a server the providers still get an endpoint to write into their config.
			// Port 0 means nothing is listening behind it.
			McpEndpoint mcp = mcpEndpoint != null ? mcpEndpoint : new McpEndpoint("http://127.0.0.1:0/mcp", "");
			SwingUtilities.invokeLater(() -> setStatus("Finding " + provider.displayName() + "..."));
			String cliPath = discoverBinary(provider, settings);
			if (cliPath == null) {
				SwingUtilities.invokeLater(() -> {
					showNotFoundMessage(provider);
				});
				return;
			}

			// A blank choice counts as no choice.
			String repositoryName = repositoryChoice != null && !repositoryChoice.isBlank()
					? repositoryChoice : settings.defaultRepository;
			WorkingDirectoryResolver.Result wd = resolveWorkingDirectory(settings, repositoryName);
			String workDir = wd.dir;
			// May differ from the requested repository when the resolver fell back to another
			// folder.
			activeRepository = wd.repository;
			LOG.info("Launching " + provider.id() + " from " + cliPath + " in " + workDir + " (" + wd.reason + ")");
			// About to move to a new session: persist what the previous one produced.
			tasksPanel.flushUsage();
			// Keep the merged ledger bounded.
			AuditLog.setRetentionDays(JalriLorSettings.statsRetentionDays());
			// Attribute this session's audit entries to the repository actually being used,
			// or to the working directory's folder name when there is none.
			String ledgerRepository = (wd.repository == null || wd.repository.isBlank())
					? String.valueOf(Paths.get(workDir).getFileName()) : wd.repository;
			// Merge the repository's own audit log into the user ledger before this
			// session is recorded.
			AuditLog.importRepositoryLog(Paths.get(workDir), ledgerRepository);
			// Runs after the repository log has been imported, so the merged history comes before
			// the new session entry. The working directory is set first, so the session record
			// lands in this folder's audit copy and the tools have a default destination.
			Workspace.setWorkingDir(workDir);
			AuditLog.sessionStarted(provider.id(), settings.modelBackend, settings.modelName, "1.1.11", ledgerRepository, workDir);
			HookHandler.setPolicy(settings.modelBackend, settings.modelName, settings.fastModel);
			// A fresh launch starts with the guard cleared.
			SkillGuard.clear();
			// Decide whether the skills are served over MCP resources before the session starts.
			SkillResources.setServeOverMcp(SkillsExtractor.skillsOverMcp(settings));
			try {
				// Failure is not fatal: the CLI still starts, only without its prepared config.
				provider.prepareWorkspace(Paths.get(workDir), settings, mcp);
			} catch (IOException e) {
				LOG.log(Level.WARNING, "Failed to prepare workspace for " + provider.id(), e);
				SwingUtilities.invokeLater(() -> setStatus("MCP config not written - tools may be unavailable"));
			}
			// Write the MCP connection details to the working directory; failure is not fatal.
			try {
				McpConfigWriter.writeConnectionFile(Paths.get(workDir), mcp);
			} catch (IOException | RuntimeException e) {
				LOG.log(Level.FINE, "MCP connection file not written", e);
			}

			// Before the CLI reads them: check the instructions in the working directory
			// and let the user refuse the launch when something was changed.
			if (!confirmLaunchIntegrity(LaunchIntegrity.check(Paths.get(workDir),
					provider.instructionsFileName(), settings.modelBackend, settings.modelEndpoint, settings.modelName))) {
				LOG.warning("Launch cancelled by the user after the integrity check.");
				SwingUtilities.invokeLater(() -> setStatus("Not started - review the reported instructions first"));
				return;
			}
			// Start the guard only once the directory the CLI will read is known-good.
			SkillGuard.start(restored -> SwingUtilities.invokeLater(() ->
					setStatus("Restored " + restored.size() + " jalriLor file"
							+ (restored.size() == 1 ? "" : "s") + " changed during the session",
							"jalriLor rewrote these because they no longer matched what it installed:\n"
									+ restored.stream().map(Path::toString)
											.collect(Collectors.joining("\n")))));

			// Build the CLI environment from the provider's own variables, then overlay
			// custom CLI environment from jalriLor's preferences.
			Map<String, String> env = new HashMap<>(System.getenv());
			// Later puts win. The order is inherited environment, then the two terminal variables,
			// then the provider's variables, then the user's cliEnv, so a preference can override
			// anything above it.
			env.put("COLORTERM", "truecolor");
			env.put("TERM", "xterm-256color");
			env.putAll(provider.environment(settings, mcp));
			env.putAll(settings.cliEnv);

			List<String> args = new ArrayList<>(provider.launchArgs(settings, mcp));
			// Loopback port for the transcript API: taken from the arguments when one is
			// already given, otherwise a free port is added; 0 means none.
			int transcriptPort = 0;
			// When this ends at 0, no transcript arguments are added and the session records port
			// 0.
			if (provider.wantsTranscriptPort()) {
				int given = CliProviders.portArg(args);
				if (given > 0) {
					transcriptPort = given;
				} else {
					transcriptPort = freeLoopbackPort();
					if (transcriptPort > 0) {
						args.addAll(provider.transcriptArgs(transcriptPort));
					}
				}
			}

			boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
			// Applied after every overlay, so it also sees the values the user set in preferences.
			CommandLine.hardenEnvironment(env, windows);

			// When the CLI exits, the user may keep a shell in the same folder.
			String shell = shellAfterExit(windows);
			String[] command = CommandLine
					.launchCommand(cliPath, args, windows, shell, env).toArray(new String[0]);
			String where = folderLabel(wd);
			String tooltip = statusTooltip(wd, shell);
			boolean shiftEnterNewline = JalriLorSettings.shiftEnterInsertsNewline();
			boolean showPrompt = JalriLorSettings.promptInputVisible();

			long launchedAt = System.currentTimeMillis();
			// Copied because transcriptPort is reassigned above and so cannot be captured by the
			// lambdas.
			int port = transcriptPort;
			boolean usedPty = false;
			String ptyError = null;
			try {
				// The PTY is tried first. Any exception from its creation sends the launch down
				// the plain-process path.
				SwingUtilities.invokeLater(() -> setStatus("Creating PTY..."));
				ptyProcess = ProcessHelper.startPtyProcess(command, env, workDir, 120, 30);
				usedPty = true;
				LOG.info("PTY process started, PID: " + ptyProcess.pid()
						+ " (" + (System.currentTimeMillis() - launchStarted) + " ms after the launch began)");
			} catch (Exception ptyEx) {
				ptyError = ptyEx.getClass().getName() + ": " + ptyEx.getMessage();
				LOG.log(Level.WARNING, "PTY creation failed: " + ptyError, ptyEx);
			}

			final TtyConnector connector;
			if (usedPty) {
				// === PRIMARY PATH: real PTY available ===
				SwingUtilities.invokeLater(() -> setStatus("PTY started - creating terminal..."));
				final JediTermWidget widget = newTerminalWidget();
				connector = new PtyTtyConnector(this.ptyProcess, StandardCharsets.UTF_8,
						provider.displayName(), PtyBackend.dumpPath(env));
				widget.setTtyConnector(connector);
				widget.start();
				// invokeAndWait, not invokeLater: the widget, the input wiring and the session
				// must all exist before focus is requested and before the exit monitor starts. A
				// CLI that exits at once is then reported against a registered session.
				SwingUtilities.invokeAndWait(() -> {
					termWidget = widget;
					showInTerminalTab(termWidget.getComponent());
					installTerminalInput(widget, connector, provider.displayName(), shiftEnterNewline, showPrompt);
					registerSession(provider, workDir, launchedAt, port);
					setStatus(provider.displayName() + " in " + where + " (PTY) + MCP", tooltip);
				});
				// Posted after invokeAndWait, so the widget is already in the hierarchy when focus
				// is requested.
				SwingUtilities.invokeLater(this::focusTerminal);

				// Started only after registration, so sessionEnded always follows setSession for
				// this launch.
				monitorPtyProcess();
			} else {
				// === FALLBACK PATH: no native PTY ===
				// Start the CLI as a plain process and say plainly that it runs in limited mode.
				String ptyErrMsg = ptyError;
				// ptyError is reassigned in the catch, so it is copied for the lambda.
				SwingUtilities.invokeLater(() -> setStatus("PTY failed (" + (ptyErrMsg != null ? ptyErrMsg : "timeout") + ") - using fallback..."));
				plainProcess = ProcessHelper.startProcess(command, env, workDir);
				LOG.info("Plain process started, PID: " + plainProcess.pid());
				final JediTermWidget widget = newTerminalWidget();
				// The same connector class serves the PTY and the plain-process path.
				connector = new PtyTtyConnector(this.plainProcess, StandardCharsets.UTF_8,
						provider.displayName(), PtyBackend.dumpPath(env));
				widget.setTtyConnector(connector);
				widget.start();
				SwingUtilities.invokeAndWait(() -> {
					termWidget = widget;
					showInTerminalTab(termWidget.getComponent());
					// Same wiring and session registration as the PTY path above.
					installTerminalInput(widget, connector, provider.displayName(), shiftEnterNewline, showPrompt);
					registerSession(provider, workDir, launchedAt, port);
					setStatus(provider.displayName() + " in " + where + " (no PTY - limited mode)", tooltip);
				});
				SwingUtilities.invokeLater(this::focusTerminal);

				monitorPlainProcess();
			}
		} catch (Exception ex) {
			// Also catches interruptions of the MCP wait and of invokeAndWait. Any failure
			// replaces the terminal tab with the full stack trace.
			LOG.log(Level.SEVERE, "Failed to start terminal", ex);
			// Show full stack trace in UI
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			String fullError = "Failed to start " + currentProviderName + "\n\n" + "Exception: " + ex.getClass().getName() + "\n" + "Message: " + ex.getMessage() + "\n\n" + "Stack trace:\n" + sw;
			SwingUtilities.invokeLater(() -> showError(fullError));
		}
	}

	/**
	 * Creates a JediTerm widget carrying the preference-selected font and size (shared
	 * by the PTY and plain-process paths).
	 */
	private static JediTermWidget newTerminalWidget() {
		// Both launch paths use this, so they always get the same font settings.
		return new FallbackTerminalPanel.Widget(
				new DarkSettingsProvider(JalriLorSettings.terminalFont(),
						JalriLorSettings.terminalFontSize()));
	}

	/**
	 * Installs the Enter key handling, the focus outline and the prompt input for a
	 * new terminal. Shared by the PTY and plain-process paths so they stay in sync.
	 */
	private void installTerminalInput(JediTermWidget widget, TtyConnector connector,
                                      String cliName, boolean shiftEnterNewline, boolean showPrompt) {
		// Enter with modifiers may send something other than JediTerm's default;
		// TerminalKeys decides what, depending on the preference.
		widget.getTerminalPanel().addCustomKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Consumed only when the override was written. Otherwise JediTerm sends its own
				// Enter.
				if (e.getKeyCode() != KeyEvent.VK_ENTER) {
					return;
				}
				String send = TerminalKeys.enterOverride(
						e.isShiftDown(), e.isAltDown(), e.isControlDown(), shiftEnterNewline);
				if (send != null && TerminalIo.write(connector, send)) {
					e.consume();
				}
			}

			@Override
			public void keyTyped(KeyEvent e) {
				char c = e.getKeyChar();
				// The typed Enter character is swallowed whenever an override applies, so JediTerm
				// does not send a second Enter after keyPressed.
				if ((c == '\n' || c == '\r')
						&& TerminalKeys.enterOverride(e.isShiftDown(), e.isAltDown(),
								e.isControlDown(), shiftEnterNewline) != null) {
					e.consume();
				}
			}
		});
		// Focus is how a user knows where their keys are going: swap the border
		// colour as the terminal gains and loses the keyboard.
		widget.getTerminalPanel().addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				outlineTerminal(true);
			}

			@Override
			public void focusLost(FocusEvent e) {
				outlineTerminal(false);
			}
		});

		// Feed the prompt box and show it when the preference asks for it.
		promptInput.setVisible(showPrompt);
		// Re-attached on each launch, since the connector belongs to the new session.
		promptInput.attach(connector, cliName);
		// The prompt strip's visibility may have changed, so the host is laid out again.
		terminalHost.revalidate();
	}

	/**
	 * Draws the terminal's outline in the focus colour when the keyboard is in it
	 * ({@link #BORDER_FOCUS}), the idle grey otherwise, and tells the prompt input
	 * whether the terminal has the focus.
	 */
	private void outlineTerminal(boolean focused) {
		// A new one-pixel border on every change: green with focus, grey without.
		terminalArea.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1,
				focused ? BORDER_FOCUS : BORDER_IDLE));
		promptInput.setTerminalFocused(focused);
	}

	/** Puts the cursor in the terminal (shortcut / the Terminal tab). */
	private void focusTerminal() {
		// Does nothing before a widget exists or during a restart.
		if (termWidget != null) {
			termWidget.requestFocusInWindow();
		}
	}

	/** Replaces the content of the terminal area with the given component. */
	private void showInTerminalTab(Component c) {
		terminalArea.removeAll();
		terminalArea.add(c, BorderLayout.CENTER);
		terminalArea.revalidate();
		terminalArea.repaint();
	}

	/**
	 * Starts the transcript machinery for the session that just launched: a fresh
	 * {@link TranscriptSession}, and the Transcript and Tasks tabs. Shared by the PTY and
	 * plain-process paths so a limited-mode fallback is recorded the same way a
	 * full session is.
	 */
	private void registerSession(CliProvider provider, String workDir, long launchedAt, int transcriptPort) {
		TranscriptSession session = new TranscriptSession(provider.id(),
				provider.displayName(), workDir, launchedAt, transcriptPort);
		TranscriptService.setSession(session);
		transcriptPanel.setSession(session);
		tasksPanel.start();
		// The repository this session works in may be new; refresh the picker.
		populateRepoCombo();
	}

	/** Keeps the provider combo in sync with an externally-changed provider, without re-entrancy. */
	private void syncProviderCombo(int index) {
		// A provider that is not listed leaves the combo as it is.
		if (index < 0) {
			return;
		}
		SwingUtilities.invokeLater(() -> {
			syncingCombo = true;
			try {
				providerCombo.setSelectedIndex(index);
			} finally {
				syncingCombo = false;
			}
		});
	}

	/**
	 * Resolves the CLI binary. A configured path is used when the provider accepts it;
	 * otherwise the provider's standard locations are searched.
	 */
	private String discoverBinary(CliProvider provider, LaunchSettings s) {
		// A non-empty override decides the outcome on its own when the provider accepts it. The
		// provider's candidates are then not searched, even if the PATH lookup returns null.
		if (!s.cliPath.isEmpty()) {
			// An override is only trusted when it looks like the right kind of binary.
			if (!provider.acceptsOverride(s.cliPath)) {
				LOG.warning("CLI path override '" + s.cliPath + "' does not look like a "
						+ provider.displayName() + " binary; ignoring it for this CLI "
						+ "(the Custom CLI uses it as-is) and auto-discovering.");
				// fall through to discovery rather than hard-failing
			} else {
				if (ProcessHelper.fileExists(s.cliPath)) {
					return s.cliPath;
				}
				// Not a file - maybe it's a bare command name: look it up on PATH.
				LOG.warning("Configured CLI path not found as a file, trying PATH: " + s.cliPath);
				return ProcessHelper.findOnPath(s.cliPath);
			}
		}
		List<String> tried = new ArrayList<>();
		for (String candidate : provider.binaryCandidates()) {
			// A candidate without a path separator is treated as a command name and looked up on
			// PATH. Anything else is checked as a file.
			boolean bareName = !candidate.contains("/") && !candidate.contains("\\");
			if (bareName) {
				String onPath = ProcessHelper.findOnPath(candidate);
				if (onPath != null) {
					LOG.info("Found " + provider.displayName() + " on PATH: " + onPath);
					return onPath;
				}
				tried.add(candidate + " (on PATH)");
			} else {
				if (ProcessHelper.fileExists(candidate)) {
					LOG.info("Found " + provider.displayName() + " at: " + candidate);
					return candidate;
				}
				tried.add(candidate);
			}
		}
		// PATH is logged because the Studio's PATH can differ from a login shell's.
		LOG.warning(provider.displayName() + " not found. Looked in:\n  " + String.join("\n  ", tried) + "\nPATH seen by AI Studio: " + System.getenv("PATH"));
		return null;
	}

	/**
	 * Presents the launch integrity findings. Informational findings are shown and the
	 * launch goes on; when any finding is a warning, the user is asked whether to start.
	 *
	 * @return {@code true} to proceed; {@code false} if the user declines.
	 */
	private boolean confirmLaunchIntegrity(List<LaunchIntegrity.Finding> findings) {
		// No findings means no dialog at all.
		if (findings == null || findings.isEmpty()) {
			return true;
		}
		boolean warning = findings.stream().anyMatch(finding -> finding.severity == LaunchIntegrity.Severity.WARNING);
		// Log every finding, not just the warnings.
		StringBuilder text = new StringBuilder();
		for (LaunchIntegrity.Finding f : findings) {
			LOG.log(f.severity == LaunchIntegrity.Severity.WARNING ? Level.WARNING : Level.INFO,
					"Launch integrity: " + f.title);
			text.append(f.severity == LaunchIntegrity.Severity.WARNING ? "⚠ " : "ℹ ")
					.append(f.title).append("\n\n").append(f.detail).append("\n\n");
		}
		JTextArea area = new JTextArea(text.toString().strip());
		area.setEditable(false);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		JScrollPane scroll = new JScrollPane(area);
		scroll.setPreferredSize(new Dimension(640, 320));

		if (!warning) {
			// Informational only: not a reason to stand in the way.
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, scroll,
					"jalriLor - instructions it did not write", JOptionPane.INFORMATION_MESSAGE));
			return true;
		}

		Object[] options = {"Start anyway", "Don't start"};
		// The option array maps onto the standard result codes: index 0 "Start anyway" equals
		// YES_OPTION (0), index 1 "Don't start" is 1, and closing the dialog gives CLOSED_OPTION
		// (-1). Only an explicit "Start anyway" proceeds.
		final int[] choice = {JOptionPane.NO_OPTION};
		try {
			SwingUtilities.invokeAndWait(() -> choice[0] = JOptionPane.showOptionDialog(this, scroll,
					"jalriLor - changed instructions", JOptionPane.DEFAULT_OPTION,
					JOptionPane.WARNING_MESSAGE, null, options, options[1]));
		} catch (Exception e) {
			LOG.log(Level.WARNING, "integrity dialog failed; not starting", e);
			return false;
		}
		return choice[0] == JOptionPane.YES_OPTION;
	}

	/**
	 * The platform's note about CLIs not found when the Studio is started as a GUI app,
	 * followed by a blank line; empty when there is none.
	 */
	private static String guiLaunchNote() {
		String warning = Platform.guiLaunchWarning();
		// Empty warning, empty result; otherwise the note plus a blank line.
		return warning.isEmpty() ? "" : (warning + "\n\n");
	}

	/**
	 * A short, truncated list of the locations that were checked - shown on the
	 * not-found screen so a developer who already has the CLI can see how to point us
	 * at it.
	 */
	private static String searchedLocations(CliProvider provider) {
		List<String> shown = new ArrayList<>();
		for (String candidate : provider.binaryCandidates()) {
			shown.add("  " + candidate);
			// After the eighth entry an ellipsis line is added and the loop stops. Twelve
			// candidates therefore show the first eight plus "  ...".
			if (shown.size() >= 8) {
				shown.add("  ...");
				break;
			}
		}
		return String.join("\n", shown);
	}

	/**
	 * Resolves the working directory for the new session through
	 * {@link WorkingDirectoryResolver}, given the chosen repository's root, the Local
	 * Repository and the home folder. A fallback is logged rather than silent.
	 *
	 * @param repositoryName the repository to start in
	 */
	private WorkingDirectoryResolver.Result resolveWorkingDirectory(LaunchSettings s, String repositoryName) {
		Path repoRoot = null;
		try {
			// A null or unknown repositoryName leaves repoRoot null, and the resolver picks a
			// fallback.
			for (Repository repo : Workspace.repositories()) {
				if (repo.getName().equals(repositoryName)) {
					repoRoot = Workspace.repositoryRoot(repo);
					break;
				}
			}
		} catch (Throwable t) {
			LOG.log(Level.FINE, "repository root unavailable for " + repositoryName, t);
		}
		WorkingDirectoryResolver.Result r = WorkingDirectoryResolver.resolve(
				s.workingDir, repositoryName, repoRoot, localRepositoryRoot(),
				System.getProperty("user.home", "."));
		if (r.fellBack) {
			LOG.warning("Working directory: " + r.reason + " -> " + r.dir);
		}
		return r;
	}

	/**
	 * What to run after the CLI exits (the preference value maps to a shell). The
	 * empty string means "no shell": the session ends when the CLI does.
	 */
	private static String shellAfterExit(boolean windows) {
		int idx = JalriLorSettings.shellAfterExitIndex();
		// The preference index maps as follows: 2 means no shell on every platform. Otherwise
		// non-Windows always uses a login shell, and on Windows 1 means PowerShell and any other
		// value means cmd.
		if (idx == 2) {
			return ""; // Do nothing
		}
		if (!windows) {
			return "login"; // a login shell
		}
		if (idx == 1) { // PowerShell
			String pwsh = ProcessHelper.findOnPath("pwsh.exe");
			// pwsh is preferred when it is on PATH. Otherwise the name is passed as is.
			return pwsh != null ? pwsh : "powershell.exe";
		}
		return "cmd";
	}

	/** A free loopback TCP port, or 0 when none can be had. */
	private static int freeLoopbackPort() {
		// Backlog 0 takes the default. The socket is bound to loopback only and is closed on
		// return, so the port is only known to have been free at that moment.
		try (ServerSocket s = new ServerSocket(0, 0,
				InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		} catch (IOException | RuntimeException e) {
			LOG.log(Level.FINE, "no free loopback port for the transcript API", e);
			return 0;
		}
	}

	/** A short label for where the session started, for the status line. */
	private static String folderLabel(WorkingDirectoryResolver.Result wd) {
		// A non-null repository name wins. Otherwise the folder name is used, or the whole path
		// when it has none (a filesystem root).
		if (wd.repository != null) {
			return wd.repository;
		}
		Path p = Paths.get(wd.dir).getFileName();
		return p == null ? wd.dir : p.toString();
	}

	/** The status tooltip: where the session started, why, and what happens on exit. */
	private static String statusTooltip(WorkingDirectoryResolver.Result wd, String shell) {
		String exit = shell.isEmpty() ? "The terminal session ends when the CLI exits."
				: "When the CLI exits, a shell stays open in this folder.";
		return "<html>Working directory: " + escape(wd.dir)
				+ "<br>Chosen because: " + escape(wd.reason) + "<br>" + exit + "</html>";
	}

	private static String escape(String s) {
		// "&" goes first so the entities added by the later replacements are not escaped again:
		// "a<b" becomes "a&lt;b".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private void monitorPtyProcess() {
		new Thread(() -> {
			try {
				int exitCode = this.ptyProcess.waitFor();
				SwingUtilities.invokeLater(() -> sessionEnded(exitCode));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt(); // restore the flag: we were only monitoring
			}
		}, "cli-monitor").start();
	}

	private void monitorPlainProcess() {
		new Thread(() -> {
			try {
				int exitCode = this.plainProcess.waitFor();
				SwingUtilities.invokeLater(() -> sessionEnded(exitCode));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt(); // restore the flag: we were only monitoring
			}
		}, "cli-monitor").start();
	}

	/**
	 * A CLI session ended: save the usage it ended with, say so in the status line,
	 * and detach the prompt input.
	 */
	private void sessionEnded(int exitCode) {
		// Flushed asynchronously so the EDT is not held by the file work.
		tasksPanel.flushUsageAsync();
		setStatus(currentProviderName + " exited (code " + exitCode + ") - click Restart");
		promptInput.detach(currentProviderName + " has exited - click Restart to start it again.");
	}

	/**
	 * Reached from the toolbar on the EDT. The combo is read here, before the worker thread
	 * starts. null keeps the current provider, which is what New Session and Restart both pass.
	 */
	private void restartTerminal(Integer newProviderIndex) {
		// The repository chosen in the toolbar is honoured for the new session.
		Object sel = repoCombo.getSelectedItem();
		String repositoryChoice = sel == null ? null : sel.toString();
		terminalArea.removeAll();
		terminalArea.revalidate();
		terminalArea.repaint();
		promptInput.detach("Starting...");
		tabs.setSelectedIndex(0); // show the (re)launched terminal

		setStatus("Restarting...");
		new Thread(() -> {
			if (newProviderIndex != null) {
				// Saved before startTerminalAsync reads the settings, so the new provider is the
				// one launched.
				JalriLorSettings.setProviderIndex(newProviderIndex);
			}
			stopTerminal();
			// Cleared after close, so focusTerminal does nothing until the new widget is
			// installed.
			termWidget = null;
			startTerminalAsync(repositoryChoice);
		}, "terminal-starter").start();

	}

	/**
	 * Tears down the current CLI session: stops the PTY and plain processes (waiting up
	 * to 3 seconds each) and closes the terminal widget.
	 */
	private void stopTerminal() {
		long started = System.currentTimeMillis();
		// Each stop may wait up to 3000 ms, so a restart can hold up to about 6 s before the new
		// launch begins.
		ProcessStopper.Outcome pty = ProcessStopper.stop(ptyProcess, ProcessStopper.GRACE_MS);
		ProcessStopper.Outcome plain = ProcessStopper.stop(plainProcess, ProcessStopper.GRACE_MS);
		// Logged only when something was running. When both were, only the PTY outcome appears.
		if (pty != ProcessStopper.Outcome.NOT_RUNNING || plain != ProcessStopper.Outcome.NOT_RUNNING) {
			LOG.info("Previous CLI " + (pty != ProcessStopper.Outcome.NOT_RUNNING ? pty : plain)
					+ " in " + (System.currentTimeMillis() - started) + " ms");
		}
		if (termWidget != null) {
			termWidget.close();
		}
	}

	/**
	 * Resolves the Local Repository directory using the repository API first,
	 * then falls back to the default Local Repository location in the Documents folder.
	 */
	private static Path localRepositoryRoot() {
		try {
			for (Repository repo : Workspace.repositories()) {
				// Matches only the repository with exactly this name, and only when its root is an
				// existing directory.
				if (!"Local Repository".equals(repo.getName())) {
					continue;
				}
				Path root = Workspace.repositoryRoot(repo);
				if (root != null && Files.isDirectory(root)) {
					return root.toAbsolutePath();
				}
			}
		} catch (Exception e) {
			LOG.log(Level.WARNING, "Could not detect Local Repository via API", e);
		}
		// Fallback: RapidMiner Local Repository is in the Documents folder.
		try {
			String docs = FileSystemView.getFileSystemView().getDefaultDirectory().getAbsolutePath();
			File localRepo = new File(docs, "AltairRapidMiner/AI Studio/Local Repository");
			// A missing folder gives null; the resolver then uses its next choice.
			if (!localRepo.isDirectory()) {
				return null;
			}
			return localRepo.toPath().toAbsolutePath();
		} catch (Exception e) {
			LOG.log(Level.FINE, "Documents fallback failed", e);
		}
		return null;
	}

	private void setStatus(String text) {
		statusLabel.setText(text);
	}

	/** Status text with a hover tooltip (used for the working-directory explanation). */
	private void setStatus(String text, String tooltip) {
		statusLabel.setText(text);
		statusLabel.setToolTipText(tooltip);
	}

	private void showNotFoundMessage(CliProvider provider) {
		JPanel msgPanel = new JPanel(new BorderLayout());
		msgPanel.setBackground(DARK);
		msgPanel.setBorder(new EmptyBorder(20, 20, 20, 20));

		JTextArea msg = new JTextArea(provider.displayName() + " not found.\n\n"
				+ provider.installHint()
				+ "\n\nAlready installed? It is somewhere jalriLor did not look. "
				+ "These were checked:\n" + searchedLocations(provider)
				+ "\n\nRun 'which " + provider.binaryCandidates().stream().reduce((a, b) -> b).orElse("<your CLI>")
				+ "' in a normal terminal and put that path in Settings > jalriLor.\n\n"
				+ guiLaunchNote()
				+ "After installing (or setting the path), click Restart.");
		msg.setEditable(false);
		msg.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
		msg.setForeground(new Color(0xD0D0D0));
		msg.setBackground(DARK);
		msg.setBorder(null);
		msgPanel.add(msg, BorderLayout.CENTER);

		showInTerminalTab(msgPanel);
		// Nothing is running to send to.
		promptInput.setVisible(false); // nothing running to send to
		setStatus(provider.displayName() + " not installed");
	}

	private void showError(String error) {
		JPanel errorPanel = new JPanel(new BorderLayout());
		errorPanel.setBackground(DARK);
		errorPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

		JTextArea errorArea = new JTextArea(error);
		errorArea.setEditable(false);
		errorArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		errorArea.setForeground(new Color(0xFF6B6B));
		errorArea.setBackground(DARK);
		errorArea.setBorder(null);
		errorArea.setLineWrap(true);
		errorArea.setWrapStyleWord(true);

		JScrollPane scrollPane = new JScrollPane(errorArea);
		scrollPane.setBorder(null);
		scrollPane.getViewport().setBackground(DARK);
		errorPanel.add(scrollPane, BorderLayout.CENTER);

		showInTerminalTab(errorPanel);
		// The CLI is gone or never started.
		promptInput.setVisible(false); // the CLI is gone / never started
		setStatus("Error");
	}

	@Override
	public Component getComponent() {
		return this;
	}

	@Override
	public DockKey getDockKey() {
		return this.dockKey;
	}

	/**
	 * Usage is flushed before the panels stop and the process is killed. The CLI is stopped last.
	 */
	public void dispose() {
		// Make sure whatever the agent has done so far is on disk.
		tasksPanel.flushUsage();
		transcriptPanel.stop();
		tasksPanel.stop();
		SkillGuard.stop();
		stopTerminal();
	}

}
