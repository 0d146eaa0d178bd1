package com.jalrilor.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalrilor.tools.LogCaptureRing;
import com.rapidminer.Process;
import com.rapidminer.RepositoryProcessLocation;
import com.rapidminer.gui.MainFrame;
import com.rapidminer.gui.RapidMinerGUI;
import com.rapidminer.gui.flow.processrendering.annotations.model.WorkflowAnnotation;
import com.rapidminer.repository.RepositoryManager;
import com.rapidminer.tools.FileSystemService;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The MCP server over HTTP on loopback, as a CLI reaches it, on the host stand-in. */
class McpServerTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    /** Retrieve -> Normalize -> Clustering: the keys of the sample "03 Clustering". */
    private static final String CLUSTERING = """
            <process version="10.1.000">
              <operator activated="true" class="process" name="Process">
                <process expanded="true">
                  <operator activated="true" class="retrieve" name="Retrieve">
                    <parameter key="repository_entry" value="//Local Repository/data/Golf"/>
                  </operator>
                  <operator activated="true" class="normalize" name="Normalize"/>
                  <operator activated="true" class="concurrency:k_means" name="Clustering"/>
                  <connect from_op="Retrieve" from_port="output" to_op="Normalize" to_port="example set input"/>
                  <connect from_op="Normalize" from_port="example set output" to_op="Clustering" to_port="example set"/>
                  <connect from_op="Clustering" from_port="clustered set" to_port="result 1"/>
                </process>
              </operator>
            </process>
            """;

    private static final String GOLF = """
            Outlook,Temperature,Humidity,Wind,Play
            sunny,85,85,false,no
            sunny,80,90,true,no
            overcast,83,78,false,yes
            rain,70,,false,yes
            """;

    @TempDir
    static Path userHome;
    private static String previousHome;
    private static McpServer server;

    @BeforeAll
    static void start() throws Exception {
        previousHome = System.getProperty(FileSystemService.PROPERTY_USER_HOME);
        System.setProperty(FileSystemService.PROPERTY_USER_HOME, userHome.toString());
        Path data = userHome.resolve("repositories/Local Repository/data");
        Files.createDirectories(data);
        Files.writeString(data.resolve("Golf.csv"), GOLF);
        LogCaptureRing.attachTo(Logger.getLogger("com.jalrilor"));
        if (RapidMinerGUI.getMainFrame() == null) {
            SwingUtilities.invokeAndWait(MainFrame::new);
        }
        server = new McpServer();
        server.start(0);
    }

    @AfterAll
    static void stop() {
        server.stop();
        if (previousHome == null) {
            System.clearProperty(FileSystemService.PROPERTY_USER_HOME);
        } else {
            System.setProperty(FileSystemService.PROPERTY_USER_HOME, previousHome);
        }
    }

    private record Reply(int status, String body) {
    }

    /** One POST to /mcp over a plain socket, so that the Host header is the test's own. */
    private static Reply post(String host, String authorization, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getPort())) {
            OutputStream out = socket.getOutputStream();
            out.write(("POST /mcp HTTP/1.1\r\nHost: " + host + "\r\n"
                    + (authorization == null ? "" : "Authorization: " + authorization + "\r\n")
                    + "Content-Type: application/json\r\nAccept: application/json, text/event-stream\r\n"
                    + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
            String reply = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return new Reply(Integer.parseInt(reply.substring(9, 12)),
                    reply.substring(reply.indexOf("\r\n\r\n") + 4));
        }
    }

    private static Reply rpc(String method, ObjectNode params) throws IOException {
        ObjectNode request = JSON.createObjectNode().put("jsonrpc", "2.0").put("method", method);
        if (!method.startsWith("notifications/")) {
            request.put("id", 1);
        }
        if (params != null) {
            request.set("params", params);
        }
        return post("127.0.0.1:" + server.getPort(), "Bearer " + server.getBearerToken(), request.toString());
    }

    /** tools/call: the text of the reply. */
    private static String call(String tool, Object... args) throws IOException {
        ObjectNode arguments = JSON.createObjectNode();
        for (int i = 0; i < args.length; i += 2) {
            arguments.set((String) args[i], JSON.valueToTree(args[i + 1]));
        }
        Reply reply = rpc("tools/call", JSON.createObjectNode().put("name", tool).set("arguments", arguments));
        assertEquals(200, reply.status(), reply.body());
        return JSON.readTree(reply.body()).path("result").path("content").path(0).path("text").asText();
    }

    private static Process canvas() {
        return RapidMinerGUI.getMainFrame().getProcess();
    }

    @Nested
    class Gate {

        @Test
        void tokenOnLoopbackAnswersOthersAreTurnedAway() throws IOException {
            String init = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\","
                    + "\"params\":{\"protocolVersion\":\"2025-03-26\"}}";
            String loopback = "localhost:" + server.getPort();

            Reply ok = post(loopback, "Bearer " + server.getBearerToken(), init);
            assertEquals(200, ok.status());
            JsonNode result = JSON.readTree(ok.body()).path("result");
            assertEquals("2025-03-26", result.path("protocolVersion").asText());
            assertEquals("ai-studio-mcp", result.path("serverInfo").path("name").asText());

            assertEquals(401, post(loopback, null, init).status());
            assertEquals(401, post(loopback, "Bearer " + "0".repeat(64), init).status());
            assertEquals(403, post("evil.example:" + server.getPort(),
                    "Bearer " + server.getBearerToken(), init).status());
        }

        @Test
        void unknownProtocolVersionGetsTheNewestAndNotificationsNoBody() throws IOException {
            Reply init = rpc("initialize", JSON.createObjectNode().put("protocolVersion", "1999-01-01"));
            assertEquals("2025-06-18",
                    JSON.readTree(init.body()).path("result").path("protocolVersion").asText());

            Reply note = rpc("notifications/initialized", null);
            assertEquals(202, note.status());
            assertEquals("", note.body());
        }
    }

    @Nested
    class Operators {

        @Test
        void searchOperatorsFindsAnOperatorByAWordOfItsName() throws IOException {
            String text = call("search_operators", "keyword", "tree");

            assertTrue(text.startsWith("Installed operators matching 'tree'"), text);
            assertTrue(text.contains("concurrency:parallel_decision_tree"), text);
        }

        @Test
        void getOperatorDetailsListsParametersAndPorts() throws IOException {
            String text = call("get_operator_details", "key", "concurrency:parallel_decision_tree");

            assertTrue(text.contains("maximal_depth") && text.contains("default: 10"), text);
            assertTrue(text.contains("Input ports: ") && text.contains("training set"), text);
            assertTrue(text.contains("Output ports: ") && text.contains("model"), text);
        }
    }

    @Nested
    class Data {

        @Test
        void profileDataProfilesAStoredTable() throws IOException {
            String text = call("profile_data", "path", "//Local Repository/data/Golf");

            assertTrue(text.startsWith("Profile: //Local Repository/data/Golf (4 rows x 5 columns)"), text);
            assertTrue(text.contains("| 1 | Outlook | nominal | regular | 0 | 3 | - | - | - | sunny (2), overcast (1), rain (1) |"),
                    text);
            assertTrue(text.contains("| 3 | Humidity | integer | regular | 1 | 3 | 78 | 90 | 84.3333 | - |"), text);
        }

        @Test
        void runWithProfileListsTheOutputsAndProfilesTheTable() throws IOException {
            call("replace_process", "xml", CLUSTERING.replace("concurrency:k_means", "select_attributes")
                    .replace("to_port=\"example set\"", "to_port=\"example set input\"")
                    .replace("from_port=\"clustered set\"", "from_port=\"example set output\""));

            String text = call("run_process", "profile", true);

            assertTrue(text.startsWith("SUCCESS"), text);
            assertTrue(text.contains("1 output(s).\n- output:1: ExampleSet, 4 rows x 5 columns"), text);
            assertTrue(text.contains("Profile: output:1 (4 rows x 5 columns)"), text);
        }
    }

    @Nested
    class Notes {

        @Test
        void addNotePutsARenderedNoteOnTheProcess() throws Exception {
            SwingUtilities.invokeAndWait(() -> RapidMinerGUI.getMainFrame().setProcess(new Process(), true));

            String text = call("add_note", "note",
                    "## Plan\n- read **Golf** with `retrieve`\n- keep snake_case <as is>\n\n| step | op |\n|---|---|\n| 1 | a&b |");

            assertTrue(text.startsWith("Sticky note added to the process canvas (yellow, 180x"), text);
            List<WorkflowAnnotation> notes = RapidMinerGUI.getMainFrame().getProcessPanel().getProcessRenderer()
                    .getModel().getProcessAnnotations(canvas().getRootOperator().getSubprocess(0))
                    .getAnnotationsDrawOrder();
            assertEquals(1, notes.size());
            assertEquals("<h2>Plan</h2><ul><li>read <b>Golf</b> with <code>retrieve</code></li>"
                    + "<li>keep snake_case &lt;as is&gt;</li></ul>"
                    + "<table><tr><th>step</th><th>op</th></tr><tr><td>1</td><td>a&amp;b</td></tr></table>",
                    notes.get(0).getComment());
        }
    }

    @Nested
    class Repository {

        @Test
        void saveProcessStoresAndOverwritesOnlyWithForce() throws IOException {
            call("new_process", "force", true);
            call("replace_process", "xml", CLUSTERING);

            assertEquals("Saved the process to //Local Repository/processes/Prep.",
                    call("save_process", "path", "//Local Repository/processes/Prep"));
            Path stored = userHome.resolve("repositories/Local Repository/processes/Prep.rmp");
            assertTrue(Files.readString(stored).contains("concurrency:k_means"));
            assertEquals("//Local Repository/processes/Prep", canvas().getProcessLocation().toString());

            call("new_process", "force", true);
            assertTrue(call("save_process", "path", "//Local Repository/processes/Prep")
                    .startsWith("Error: //Local Repository/processes/Prep already exists."));
            assertTrue(Files.readString(stored).contains("concurrency:k_means"));
            assertEquals("Saved the process to //Local Repository/processes/Prep (overwrote the existing entry).",
                    call("save_process", "path", "//Local Repository/processes/Prep", "force", true));
            assertFalse(Files.readString(stored).contains("concurrency:k_means"));
        }

        @Test
        void searchRepositoryFindsProcessesAndDataByName() throws IOException {
            call("new_process", "force", true);
            call("save_process", "path", "//Local Repository/golf work/Golf Model");

            String processes = call("search_repository", "keyword", "GOLF");
            assertTrue(processes.startsWith("Processes in //Local Repository matching 'GOLF' (1):"), processes);
            assertTrue(processes.contains("- //Local Repository/golf work/Golf Model (process)"), processes);

            String withData = call("search_repository", "keyword", "golf", "include_data", true);
            assertTrue(withData.contains("- //Local Repository/data/Golf (data)"), withData);
            assertTrue(withData.contains("- //Local Repository/golf work/Golf Model (process)"), withData);
        }

        @Test
        void openProcessRefusesUnsavedChangesUnlessForced() throws IOException {
            call("new_process", "force", true);
            call("replace_process", "xml", CLUSTERING);
            call("save_process", "path", "//Local Repository/processes/Opened");
            call("new_process", "force", true);
            call("replace_process", "xml", CLUSTERING.replace("name=\"Normalize\"", "name=\"Scale\"")
                    .replace("\"Normalize\"", "\"Scale\""));

            assertTrue(call("open_process", "path", "//Local Repository/processes/Opened")
                    .startsWith("Error: the open process has unsaved changes."));
            assertEquals("Scale", canvas().getAllOperators().get(2).getName());

            assertEquals("Opened //Local Repository/processes/Opened (3 operators). Call get_process_overview to read it.",
                    call("open_process", "path", "//Local Repository/processes/Opened", "force", true));
            assertEquals("Normalize", canvas().getAllOperators().get(2).getName());
            assertEquals("//Local Repository/processes/Opened",
                    ((RepositoryProcessLocation) canvas().getProcessLocation()).getRepositoryLocation()
                            .getAbsoluteLocation());
            assertTrue(call("open_process", "path", "//Local Repository/processes/Missing")
                    .startsWith("Error: no process at //Local Repository/processes/Missing."));
        }

        @Test
        void newProcessRefusesUnsavedChangesUnlessForced() throws IOException {
            call("new_process", "force", true);
            call("replace_process", "xml", CLUSTERING);
            call("save_process", "path", "//Local Repository/processes/Kept");
            assertTrue(call("new_process").startsWith("Started a new, empty process."));

            call("replace_process", "xml", CLUSTERING);
            assertTrue(call("new_process").startsWith("Error: the open process has unsaved changes."));
            assertEquals(4, canvas().getAllOperators().size());
            assertTrue(call("new_process", "force", true).startsWith("Started a new, empty process."));
            assertEquals(1, canvas().getAllOperators().size());
            assertNull(canvas().getProcessLocation());
        }

        @Test
        void findSimilarProcessesRanksByTheSharedKeys() throws IOException {
            call("new_process", "force", true);
            call("replace_process", "xml", CLUSTERING);

            String text = call("find_similar_processes", "repository", "Samples", "max", 3);

            assertTrue(text.contains("""
                    1. //Samples/processes/03 Clustering - 3 shared: retrieve, normalize, concurrency:k_means
                    2. //Samples/processes/01 Select Attributes - 1 shared: retrieve
                    3. //Samples/processes/04 Filter and Split - 1 shared: retrieve
                    Read one"""), text);
        }

        @Test
        void listConnectionsListsAStoredConnection() throws Exception {
            RepositoryManager.getInstance(null).getRepository("Local Repository").createFolder("Connections")
                    .createConnectionEntry("warehouse", "jdbc_connectors:jdbc");

            String text = call("list_connections");

            assertTrue(text.startsWith("Connections in //Local Repository"), text);
            assertTrue(text.contains("- warehouse (jdbc_connectors:jdbc) at //Local Repository/Connections/warehouse"),
                    text);
            assertTrue(call("list_connections", "repository", "Nowhere").startsWith("Error: repository 'Nowhere'"));
        }
    }

    @Nested
    class Log {

        @Test
        void aSecretInALoggedLineIsMasked() throws IOException {
            call("read_data", "path", "//Local Repository/data/Golf?token=s3cr3t-value");

            String log = call("get_studio_log", "level", "ALL", "lines", 200);

            assertTrue(log.contains("read_data: path=//Local Repository/data/Golf?token=***"), log);
            assertFalse(log.contains("s3cr3t-value"), log);
        }
    }
}
