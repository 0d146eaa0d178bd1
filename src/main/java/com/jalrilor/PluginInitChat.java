package com.jalrilor;

import com.rapidminer.gui.MainFrame;
import com.rapidminer.tools.FileSystemService;
import com.rapidminer.tools.LogService;
import com.rapidminer.tools.ResourceSource;
import com.rapidminer.tools.Tools;
import com.jalrilor.mcp.McpServer;
import com.jalrilor.mcp.McpTokenStore;
import com.jalrilor.settings.FieldNotice;
import com.jalrilor.settings.JalriLorSettings;
import com.jalrilor.terminal.TerminalPanel;
import com.jalrilor.tools.AuditLog;
import com.jalrilor.tools.LogCaptureRing;

import java.nio.file.Path;
import java.time.Instant;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Extension entry point for the AI Terminal mode.
 */
public final class PluginInitChat {

    private static final Logger LOG = Logger.getLogger(PluginInitChat.class.getName());

    private static TerminalPanel terminalPanel;
    private static McpServer mcpServer;

    private PluginInitChat() {
    }

    /**
     * Called very early in the bootstrap process.
     */
    public static void initPlugin() {
        LOG.info("jalriLor plugin initializing (embedded terminal + MCP mode)");
        // Lets Studio's resource lookups under com/rapidminer/resources/ also search this plugin's
        // class loader. Registered first, before anything reads resources.
        Tools.addResourceSource(new ResourceSource(
                PluginInitChat.class.getClassLoader(),
                "com/rapidminer/resources/"));
        JalriLorSettings.register();
        // Capture Studio's and the plugin's log records into the ring buffer.
        LogCaptureRing.attachTo(LogService.getRoot());
        // Attached separately so plugin records reach the ring even when they do not pass through
        // Studio's root logger.
        LogCaptureRing.attachTo(Logger.getLogger("com.jalrilor"));
        // Runs after settings registration because it reads the retention setting.
        configureLedger();
    }

    /** Point the audit log at the per-user directory and prune expired days in the background. */
    private static void configureLedger() {
        try {
            Path ledger = FileSystemService.getUserRapidMinerDir().toPath().resolve("jalrilor").resolve("ledger");
            AuditLog.setLedgerDirectory(ledger);
            AuditLog.setRetentionDays(JalriLorSettings.statsRetentionDays());
            // Pruning runs off the startup thread. As a daemon it never keeps the JVM alive on
            // exit.
            Thread prune = new Thread(() -> AuditLog.prune(ledger), "jalrilor-ledger-prune");
            prune.setDaemon(true);
            prune.start();
        } catch (RuntimeException e) {
            // Statistics must never block startup.
            LOG.log(Level.WARNING, "jalriLor statistics ledger unavailable", e);
        }
    }

    /**
     * Called when the Studio GUI is ready.
     */
    public static void initGui(MainFrame mainFrame) {
        if (mainFrame == null) {
            return;
        }

        LOG.info("Registering AI Terminal panel");

        // Assigned before the notice is shown, which uses this field. It stays null when mainFrame
        // was null, which is why the later steps check it.
        terminalPanel = new TerminalPanel();
        mainFrame.getDockingDesktop().registerDockable(terminalPanel);
        // Shown once per version.
        showFieldNoticeOnce();
    }

    private static void showFieldNoticeOnce() {
        try {
            Path record = FieldNotice.recordFile(FileSystemService.getUserRapidMinerDir().toPath());
            if (FieldNotice.shouldShow(record, "1.1.11")) {
                terminalPanel.showFieldNotice();
                // Marked only after the notice was shown. If showing it throws, the notice is
                // tried again at the next start.
                FieldNotice.markShown(record, "1.1.11");
            }
        } catch (RuntimeException e) {
            // A missed notice is better than a broken start.
            LOG.log(Level.FINE, "field notice skipped", e);
        }
    }

    /**
     * Called at the end of boot: issues the MCP token and starts the MCP
     * server on the configured port. With port 0 the port changes at every
     * start, so clients outside Studio lose the endpoint on restart.
     */
    public static void initFinalChecks() {
        try {
            int lifetime = JalriLorSettings.mcpTokenLifetimeDays();
            Path tokenFile = FileSystemService.getUserRapidMinerDir().toPath()
                    .resolve("jalrilor").resolve("mcp-token.properties");
            McpTokenStore.Issued issued = McpTokenStore.issue(tokenFile, lifetime, Instant.now());
            mcpServer = new McpServer(issued.token, issued.expires);
            int configuredPort = JalriLorSettings.read().mcpPort;
            // A non-null expiry means a token lifetime is configured. Only then are rotation logs
            // and the port-0 warning meaningful.
            if (issued.expires != null) {
                LOG.info("MCP token " + (issued.fresh ? "rotated" : "reused")
                        + "; next rotation at the first start after " + issued.expires);
                if (configuredPort == 0) {
                    LOG.warning("MCP token lifetime is set but the MCP port is 0: the port changes at every start, "
                            + "so agents outside Studio still break on restart. Set a fixed MCP server port.");
                }
            }
            mcpServer.start(configuredPort);
            // Read after start because with port 0 the real port is only known once the server is
            // running.
            int port = mcpServer.getPort();
            LOG.info("MCP server started on port " + port);
            if (terminalPanel != null) {
                terminalPanel.setMcpEndpoint(mcpServer.getEndpoint(), port);
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to start MCP server", e);
            if (terminalPanel != null) {
                terminalPanel.mcpUnavailable();
            }
        }
    }

    /**
     * Null until initGui has run with a non-null frame.
     */
    public static TerminalPanel getTerminalPanel() {
        return terminalPanel;
    }

    public static McpServer getMcpServer() {
        return mcpServer;
    }
}
