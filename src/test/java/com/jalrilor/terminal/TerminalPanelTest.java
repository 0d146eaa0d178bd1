/*
 * Drives the whole plugin as the host starts it (initPlugin, then initGui with a new MainFrame on
 * the event dispatch thread, then initFinalChecks), then finds the terminal panel's Swing
 * components and uses them as a user would. Each test gets a fresh temporary user home, so the
 * audit files, the repository workspace and the first-start notice state begin empty. Afterwards
 * the panel and MCP server are stopped, every window is disposed and the JVM-wide state those
 * services keep is reset. Component reads go through onEdt, and await repeats them on the event
 * dispatch thread until they give non-null.
 */
package com.jalrilor.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrilor.PluginInitChat;
import com.jalrilor.cli.McpEndpoint;
import com.jalrilor.settings.JalriLorSettings;
import com.jalrilor.tools.AuditLog;
import com.jalrilor.tools.Workspace;
import com.jalrilor.transcript.TranscriptService;
import com.jediterm.terminal.ui.JediTermWidget;
import com.rapidminer.gui.MainFrame;
import com.rapidminer.tools.FileSystemService;
import com.rapidminer.tools.ParameterService;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The AI Terminal as PluginInitChat builds it in the host's main frame, tried as a user does. */
class TerminalPanelTest {

    @TempDir
    Path temp;
    /**
     * The temporary user home; the audit files and the provider's workspace are looked for beneath
     * it.
     */
    private Path user;
    private String previousHome;

    @BeforeEach
    void userFolder() {
        user = temp.resolve("user");
        // The earlier value is kept so stop() can restore it, or clear the property when there was
        // none.
        previousHome = System.setProperty(FileSystemService.PROPERTY_USER_HOME, user.toString());
    }

    @AfterEach
    void stop() throws Exception {
        // The panel and MCP server are stopped before the windows are disposed and before the
        // static state is reset.
        PluginInitChat.getTerminalPanel().dispose();
        PluginInitChat.getMcpServer().stop();
        // Window.getWindows lists every window the JVM has created, so the MainFrame and any
        // dialog a test opened are disposed too.
        for (Window w : Window.getWindows()) {
            SwingUtilities.invokeAndWait(w::dispose);
        }
        // These values last for the whole JVM: unset them for the other tests.
        AuditLog.setLedgerDirectory(null);
        Workspace.setWorkingDir(null);
        TranscriptService.setSession(null);
        ParameterService.setParameterValue(JalriLorSettings.KEY_PROVIDER, null);
        ParameterService.setParameterValue(JalriLorSettings.KEY_CLI_PATH, null);
        if (previousHome == null) {
            System.clearProperty(FileSystemService.PROPERTY_USER_HOME);
        } else {
            System.setProperty(FileSystemService.PROPERTY_USER_HOME, previousHome);
        }
    }

    /** Studio's start: the three init methods in order, with the CLI path given. */
    private TerminalPanel start(String cliPath) throws Exception {
        // The provider and CLI path are set after initPlugin and before initGui, so they are in
        // place when the GUI is built.
        PluginInitChat.initPlugin();
        ParameterService.setParameterValue(JalriLorSettings.KEY_PROVIDER, "4"); // Custom CLI
        ParameterService.setParameterValue(JalriLorSettings.KEY_CLI_PATH, cliPath);
        // initGui runs on the event dispatch thread, and invokeAndWait holds the test until it
        // returns.
        SwingUtilities.invokeAndWait(() -> PluginInitChat.initGui(new MainFrame()));
        PluginInitChat.initFinalChecks();
        return PluginInitChat.getTerminalPanel();
    }

    @Test
    void customShellRunsAndThePromptBoxSendsItACommand() throws Exception {
        TerminalPanel panel = start("/bin/sh");
        // The terminal widget is awaited because it appears only once the terminal has started;
        // the prompt box is read at once.
        JediTermWidget widget = await(() -> first(panel, JediTermWidget.class));
        PromptInput prompt = first(panel, PromptInput.class);

        SwingUtilities.invokeAndWait(() -> {
            first(prompt, JTextArea.class).setText("echo $((6*7))");
            // doClick fires the button's action on this thread, the event dispatch thread here, as
            // a real click would.
            button(prompt, "Send").doClick();
        });

        // 6*7 is worked out by the shell, so 42 alone on a row is command output, not the echoed
        // command; the check maps false to null because await stops on any non-null value, false
        // included.
        await(() -> FallbackTerminalPanelTest.screen(widget.getTerminalTextBuffer()).contains("\n42\n") ? true : null);
        // try-with-resources closes the listing stream; the first file listed in the audit folder
        // must hold a session record.
        try (var days = Files.list(user.resolve("repositories/Local Repository/.jalrilor/audit"))) {
            assertTrue(Files.readString(days.findFirst().orElseThrow()).contains("\"kind\":\"session\""));
        }
    }

    @Test
    void missingCliShowsItsInstallHintAndAnotherProviderStartsInItsWorkspace() throws Exception {
        // With the custom provider and an empty CLI path there is nothing to run, so the panel
        // shows the install hint instead of a terminal.
        TerminalPanel panel = start("");
        // texts() collects every JTextArea's text, and the first one containing " not found." is
        // taken as the hint.
        String shown = await(() -> texts(panel).stream().filter(t -> t.contains(" not found.")).findFirst().orElse(null));
        assertTrue(shown.startsWith("Custom CLI not found.\n\nCustom CLI requires a command: set the CLI path"), shown);

        Path gemini = temp.resolve("gemini");
        // The script prints a marker line, then replaces itself with /bin/sh so the session stays
        // running.
        Files.writeString(gemini, "#!/bin/sh\necho gemini-started\nexec /bin/sh\n");
        gemini.toFile().setExecutable(true);
        // The CLI path is changed before the provider is switched, so the newly chosen provider
        // starts this script.
        ParameterService.setParameterValue(JalriLorSettings.KEY_CLI_PATH, gemini.toString());
        // Picking the combo box entry switches provider; the checks below show the switch also
        // writes the workspace files and stores the choice.
        SwingUtilities.invokeAndWait(() -> first(panel, JComboBox.class).setSelectedItem("Gemini CLI"));

        JediTermWidget widget = await(() -> first(panel, JediTermWidget.class));
        await(() -> FallbackTerminalPanelTest.screen(widget.getTerminalTextBuffer()).contains("gemini-started") ? true : null);
        // The working folder is the Local Repository folder under the user home, where an
        // instruction file and a settings file whose text includes /mcp must be written.
        Path workDir = user.resolve("repositories/Local Repository");
        assertTrue(Files.isRegularFile(workDir.resolve("GEMINI.md")));
        assertTrue(Files.readString(workDir.resolve(".gemini/settings.json")).contains("/mcp"));
        // Index 1 is the stored choice for the provider picked in the combo box.
        assertEquals(1, JalriLorSettings.providerIndex());
    }

    @Test
    void trackedTaskShowsInTasksAndToolCallsInStats() throws Exception {
        TerminalPanel panel = start("/bin/sh");
        await(() -> first(panel, JediTermWidget.class));
        JTabbedPane tabs = first(panel, JTabbedPane.class);
        // Tabs are found by title, so the test does not rest on their order.
        SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(tabs.indexOfTab("Transcript")));
        // With no transcript for the custom provider, the first text area in the tab must show a
        // message starting with this phrase.
        await(() -> texts(tabs.getSelectedComponent()).get(0).startsWith("No transcript for Custom CLI.") ? true : null);

        // Tool calls go to the running MCP server over HTTP, and the tree must show the task once
        // the call is handled.
        callTool("track_task", "{\"action\":\"start\",\"title\":\"Build a churn model\"}");
        SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(tabs.indexOfTab("Tasks")));
        JTree tree = first(tabs.getSelectedComponent(), JTree.class);
        await(() -> rowText(tree).contains("Build a churn model") ? true : null);
        // The first done gives no task_id and the second names t1; each note must then show in the
        // tree.
        callTool("track_task", "{\"action\":\"done\",\"note\":\"first model\"}");
        await(() -> rowText(tree).contains("first model") ? true : null);
        callTool("track_task", "{\"action\":\"done\",\"task_id\":\"t1\",\"note\":\"AUC 0.91\"}");
        await(() -> rowText(tree).contains("AUC 0.91") ? true : null);

        // Stats opens a dialog; the wait then searches every showing dialog for a table with a row
        // whose first cell is track_task.
        SwingUtilities.invokeAndWait(() -> button(tabs.getSelectedComponent(), "Stats").doClick());
        await(() -> List.of(Window.getWindows()).stream().filter(w -> w instanceof JDialog && w.isShowing())
                .flatMap(w -> all(w, JTable.class).stream()).anyMatch(t -> cells(t).contains("\ntrack_task\t")) ? true : null);
    }

    @Test
    void fieldNoticeShowsAtTheFirstStartOnly() throws Exception {
        // The first start in this user home shows the notice; a second start in the same home must
        // not, so the shown state outlives the stopped panel.
        assertTrue(notice(start("")));
        // The first panel and server are stopped here by hand; stop() takes care of the second.
        PluginInitChat.getTerminalPanel().dispose();
        PluginInitChat.getMcpServer().stop();

        assertFalse(notice(start("")));
    }

    private static boolean notice(TerminalPanel panel) throws Exception {
        // The notice is looked for in the text of every JEditorPane under the panel, read on the
        // event dispatch thread.
        return onEdt(() -> all(panel, JEditorPane.class).stream()
                .anyMatch(p -> p.getText().contains("field experiment")));
    }

    private static void callTool(String tool, String arguments) throws Exception {
        McpEndpoint mcp = PluginInitChat.getMcpServer().getEndpoint();
        // The body is a JSON-RPC 2.0 tools/call request built by concatenation; arguments goes in
        // as raw JSON, so it must already be a JSON object.
        HttpRequest request = HttpRequest.newBuilder(URI.create(mcp.url))
                .header("Authorization", mcp.authorizationHeaderValue())
                .header("Content-Type", "application/json")
                .header("Accept", "application/json, text/event-stream")
                .POST(HttpRequest.BodyPublishers.ofString("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/call\","
                        + "\"params\":{\"name\":\"" + tool + "\",\"arguments\":" + arguments + "}}"))
                .build();
        HttpResponse<String> reply = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // Only the HTTP status is checked, with the body as the failure message; the tool's effect
        // is checked through the UI.
        assertEquals(200, reply.statusCode(), reply.body());
    }

    private static String rowText(JTree tree) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tree.getRowCount(); i++) {
            // Each row is drawn with the tree's own renderer, so the checked text is what the user
            // sees; the renderer must return a JLabel or the cast fails.
            Component c = tree.getCellRenderer().getTreeCellRendererComponent(tree,
                    tree.getPathForRow(i).getLastPathComponent(), false, false, true, i, false);
            sb.append(((JLabel) c).getText()).append('\n');
        }
        return sb.toString();
    }

    private static String cells(JTable table) {
        // Cells end in a tab and rows in a line feed after a leading one, so "\ntrack_task\t"
        // matches only a row whose first cell is exactly track_task.
        StringBuilder sb = new StringBuilder("\n");
        for (int r = 0; r < table.getRowCount(); r++) {
            for (int c = 0; c < table.getColumnCount(); c++) {
                sb.append(table.getValueAt(r, c)).append('\t');
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    private static List<String> texts(Component root) {
        return all(root, JTextArea.class).stream().map(JTextArea::getText).toList();
    }

    private static AbstractButton button(Component root, String text) {
        return all(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    private static <T> T first(Component root, Class<T> type) {
        List<T> found = all(root, type);
        // Null when nothing matches, which lets await keep polling.
        return found.isEmpty() ? null : found.get(0);
    }

    /** The components of that type under root, found by walking the tree. */
    private static <T> List<T> all(Component root, Class<T> type) {
        List<T> out = new ArrayList<>();
        // The root itself counts, and the walk goes depth first in child order, so first() gives
        // the match nearest the top of that order.
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof Container c) {
            for (Component child : c.getComponents()) {
                out.addAll(all(child, type));
            }
        }
        return out;
    }

    private static <T> T onEdt(Callable<T> read) throws Exception {
        // One-element arrays carry the result and any exception out of the lambda, which cannot
        // assign local variables.
        Object[] out = new Object[1];
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                out[0] = read.call();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            // The exception was caught inside the task, so rethrowing it here hands the caller the
            // read's own exception on the test thread.
            throw failure[0];
        }
        @SuppressWarnings("unchecked")
        T t = (T) out[0];
        return t;
    }

    /** Polls until the read, made on the EDT, gives non-null; ten seconds at most. */
    private static <T> T await(Callable<T> read) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            T value = onEdt(read);
            if (value != null) {
                return value;
            }
            // The deadline is checked only after a null read, so a value found on the last poll
            // still counts.
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }
}
