/*
 * Starts one McpServer on a free loopback port. It uses a temporary user home that holds a
 * four-row Golf table and an open Studio frame, then talks to the server over raw HTTP. The
 * helpers build JSON-RPC requests, send them with the server's bearer token, and unwrap either the
 * result or the first text content. The server, frame and user home are shared by every nested
 * test group. Tests that depend on the canvas therefore begin by forcing a new process. The
 * earlier user-home property is restored once all tests have run.
 */
package com.jalrilor.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalrilor.cli.McpConfigWriter;
import com.jalrilor.tools.LogCaptureRing;
import com.jalrilor.tools.Workspace;
import com.rapidminer.Process;
import com.rapidminer.RepositoryProcessLocation;
import com.rapidminer.gui.MainFrame;
import com.rapidminer.gui.RapidMinerGUI;
import com.rapidminer.gui.StudioLauncher;
import com.rapidminer.gui.flow.processrendering.annotations.model.WorkflowAnnotation;
import com.rapidminer.tools.FileSystemService;
import java.awt.Window;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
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

    /** Retrieve -> Normalize -> Select Attributes, which runs on the stand-in. */
    private static final String RUNNABLE = CLUSTERING.replace("concurrency:k_means", "select_attributes")
            .replace("to_port=\"example set\"", "to_port=\"example set input\"")
            .replace("from_port=\"clustered set\"", "from_port=\"example set output\"");

    /**
     * Four rows and five columns. The empty Humidity in the rain row is the one missing value the
     * profile counts, so Humidity's mean is (85 + 90 + 78) / 3 = 84.3333.
     */
    private static final String GOLF = """
            Outlook,Temperature,Humidity,Wind,Play
            sunny,85,85,false,no
            sunny,80,90,true,no
            overcast,83,78,false,yes
            rain,70,,false,yes
            """;

    /**
     * Static, so one folder serves as the user home for every test in this class and in its nested
     * classes.
     */
    @TempDir
    static Path userHome;
    private static String previousHome;
    private static McpServer server;

    @BeforeAll
    static void start() throws Exception {
        // The property applies to the whole JVM, so the old value is kept for stop() to put back.
        previousHome = System.getProperty(FileSystemService.PROPERTY_USER_HOME);
        System.setProperty(FileSystemService.PROPERTY_USER_HOME, userHome.toString());
        Path data = userHome.resolve("repositories/Local Repository/data");
        Files.createDirectories(data);
        Files.writeString(data.resolve("Golf.csv"), GOLF);
        // Captures the package's log records, so get_studio_log has lines to return later.
        LogCaptureRing.attachTo(Logger.getLogger("com.jalrilor"));
        // An existing main frame is reused; a new one is built only when none exists.
        if (RapidMinerGUI.getMainFrame() == null) {
            SwingUtilities.invokeAndWait(MainFrame::new);
        }
        server = new McpServer();
        // Port 0 lets the system pick a free port, and getPort() reports the port actually bound.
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

    /**
     * The HTTP status code and the body that follows the headers.
     */
    private record Reply(int status, String body) {
    }

    /** One POST to /mcp over a plain socket, so that the Host header is the test's own. */
    private static Reply post(String host, String authorization, String body) throws IOException {
        // Most calls go to /mcp; the hook helper passes the path taken from the hook settings.
        return post("/mcp", host, authorization, body);
    }

    private static Reply post(String path, String host, String authorization, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getPort())) {
            OutputStream out = socket.getOutputStream();
            // Connection: close makes the server end the stream after its reply, so readAllBytes
            // below can return.
            out.write(("POST " + path + " HTTP/1.1\r\nHost: " + host + "\r\n"
                    + (authorization == null ? "" : "Authorization: " + authorization + "\r\n")
                    + "Content-Type: application/json\r\nAccept: application/json, text/event-stream\r\n"
                    + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
            String reply = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // "HTTP/1.1 " is nine characters long, so characters 9 to 12 hold the status code, for
            // example 200. The body starts after the first blank line.
            return new Reply(Integer.parseInt(reply.substring(9, 12)),
                    reply.substring(reply.indexOf("\r\n\r\n") + 4));
        }
    }

    private static Reply rpc(String method, ObjectNode params) throws IOException {
        ObjectNode request = JSON.createObjectNode().put("jsonrpc", "2.0").put("method", method);
        // Notifications carry no id; the server answers them with 202 and an empty body.
        if (!method.startsWith("notifications/")) {
            request.put("id", 1);
        }
        if (params != null) {
            request.set("params", params);
        }
        // Every helper call uses a loopback Host with the server's own port and its real token, so
        // it always passes the gate.
        return post("127.0.0.1:" + server.getPort(), "Bearer " + server.getBearerToken(), request.toString());
    }

    /** The reply's JSON-RPC result, or its error. */
    private static JsonNode answer(String method, ObjectNode params) throws IOException {
        JsonNode reply = JSON.readTree(rpc(method, params).body());
        // A JSON-RPC reply holds either error or result, so a failed call returns the error object
        // together with its code.
        return reply.has("error") ? reply.get("error") : reply.get("result");
    }

    /** tools/call: the text of the reply. */
    private static String call(String tool, Object... args) throws IOException {
        ObjectNode arguments = JSON.createObjectNode();
        // args are name/value pairs: even indices are names and odd indices are values. For
        // example, call("new_process", "force", true) sends {"force":true}. valueToTree turns
        // Lists and Maps into JSON arrays and objects.
        for (int i = 0; i < args.length; i += 2) {
            arguments.set((String) args[i], JSON.valueToTree(args[i + 1]));
        }
        Reply reply = rpc("tools/call", JSON.createObjectNode().put("name", tool).set("arguments", arguments));
        // Tool failures such as "Error: ... already exists." still arrive with status 200, so the
        // tests check the text instead of the status.
        assertEquals(200, reply.status(), reply.body());
        // Only the text of the first content item is returned.
        return JSON.readTree(reply.body()).path("result").path("content").path(0).path("text").asText();
    }

    private static Process canvas() {
        // The process open in the frame, which is the one the tools read and edit.
        return RapidMinerGUI.getMainFrame().getProcess();
    }

    @Nested
    class Gate {

        @Test
        void tokenOnLoopbackAnswersOthersAreTurnedAway() throws IOException {
            // The server must echo back the protocol version this request asks for.
            String init = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\","
                    + "\"params\":{\"protocolVersion\":\"2025-03-26\"}}";
            String loopback = "localhost:" + server.getPort();

            Reply ok = post(loopback, "Bearer " + server.getBearerToken(), init);
            assertEquals(200, ok.status());
            JsonNode result = JSON.readTree(ok.body()).path("result");
            assertEquals("2025-03-26", result.path("protocolVersion").asText());
            assertEquals("ai-studio-mcp", result.path("serverInfo").path("name").asText());

            // A request with no Authorization header is refused with 401 before it is handled.
            assertEquals(401, post(loopback, null, init).status());
            assertEquals(401, post(loopback, "Bearer " + "0".repeat(64), init).status());
            // A valid token is not enough: a non-loopback Host still gets 403.
            assertEquals(403, post("evil.example:" + server.getPort(),
                    "Bearer " + server.getBearerToken(), init).status());
        }

        @Test
        void unknownProtocolVersionGetsTheNewestAndNotificationsNoBody() throws IOException {
            // An unrecognized version is not refused. The server answers with the newest version
            // it supports.
            Reply init = rpc("initialize", JSON.createObjectNode().put("protocolVersion", "1999-01-01"));
            assertEquals("2025-06-18",
                    JSON.readTree(init.body()).path("result").path("protocolVersion").asText());

            Reply note = rpc("notifications/initialized", null);
            assertEquals(202, note.status());
            assertEquals("", note.body());
        }
    }

    @Nested
    class Protocol {

        @Test
        void initializeOffersToolsResourcesAndPromptsAndTheListHasTheTwentyEightTools() throws IOException {
            // Empty params are accepted; the capabilities must declare all three feature groups.
            JsonNode capabilities = answer("initialize", JSON.createObjectNode()).path("capabilities");
            assertTrue(capabilities.has("tools") && capabilities.has("resources") && capabilities.has("prompts"));

            JsonNode tools = answer("tools/list", null).path("tools");

            Set<String> names = new HashSet<>();
            tools.forEach(t -> names.add(t.path("name").asText()));
            // Both counts must be 28, which means no tool name is listed twice.
            assertEquals(28, tools.size());
            assertEquals(28, names.size());
            // Every tool's inputSchema must be a JSON object schema.
            tools.forEach(t -> assertEquals("object", t.path("inputSchema").path("type").asText(), t.toString()));
        }

        @Test
        void everyListedSkillCanBeReadAndAnUnknownOneIsNotFound() throws IOException {
            JsonNode resources = answer("resources/list", null).path("resources");

            assertFalse(resources.isEmpty());
            for (JsonNode r : resources) {
                JsonNode content = answer("resources/read", JSON.createObjectNode().put("uri", r.path("uri").asText()))
                        .path("contents").path(0);
                assertEquals("text/markdown", content.path("mimeType").asText(), r.toString());
                assertTrue(content.path("text").asText().startsWith("# "), r.toString());
            }
            // An unknown skill URI is answered with error code -32002, the not-found case.
            assertEquals(-32002, answer("resources/read", JSON.createObjectNode().put("uri", "jalrilor://skills/nope"))
                    .path("code").asInt());
        }

        @Test
        void everyListedPromptComesAsAUserMessage() throws IOException {
            JsonNode prompts = answer("prompts/list", null).path("prompts");

            assertFalse(prompts.isEmpty());
            for (JsonNode p : prompts) {
                JsonNode message = answer("prompts/get", JSON.createObjectNode().put("name", p.path("name").asText()))
                        .path("messages").path(0);
                assertEquals("user", message.path("role").asText(), p.toString());
                assertFalse(message.path("content").path("text").asText().isBlank(), p.toString());
            }
            // An unknown prompt name is answered with the JSON-RPC invalid-params code -32602.
            assertEquals(-32602, answer("prompts/get", JSON.createObjectNode().put("name", "nope")).path("code").asInt());
        }
    }

    /** Reading, editing and laying out the open process. */
    @Nested
    class Canvas {

        @BeforeEach
        void openClustering() throws IOException {
            call("new_process", "force", true);
            call("replace_process", "xml", CLUSTERING);
        }

        @Test
        void overviewNamesTheOperatorsAndOneOperatorShowsItsWiring() throws IOException {
            // With names_only, the overview gives one "- name (key)" line per operator, in process
            // order, without the root.
            assertEquals("- Retrieve (retrieve)\n- Normalize (normalize)\n- Clustering (concurrency:k_means)",
                    call("get_process_overview", "names_only", true));

            String normalize = call("get_process_operator", "name", "Normalize");
            // The operator view lists each input as "<- operator.port".
            assertTrue(normalize.contains("<- Retrieve.output"), normalize);
            // An unknown name is answered with a hint to fetch the exact names.
            assertTrue(call("get_process_operator", "name", "Nope")
                    .endsWith("Call get_process_overview with names_only=true for the exact names."));
        }

        @Test
        void readProcessGivesTheWholeXmlOrOneOperatorsElement() throws IOException {
            assertTrue(call("read_process").contains("class=\"concurrency:k_means\" name=\"Clustering\""));

            String one = call("read_process", "operator", "Normalize");
            // With an operator name, only that operator's own element is returned, without its
            // neighbours.
            assertTrue(one.startsWith("<operator") && one.contains("name=\"Normalize\"") && !one.contains("Clustering"), one);
            assertTrue(call("read_process", "operator", "Nope").startsWith("Operator 'Nope' not found."));
        }

        @Test
        void editProcessRenamesOnTheCanvasAndRevertUndoesIt() throws IOException {
            // The operations list of maps is sent as a JSON array of objects.
            String edited = call("edit_process", "operations",
                    List.of(Map.of("op", "rename_operator", "operator", "Normalize", "name", "Scale")));

            assertTrue(edited.startsWith("Applied 1 change(s)"), edited);
            assertNotNull(canvas().getOperator("Scale"));
            // Reverting puts the name from before the rename back on the canvas.
            assertTrue(call("revert_last_edit").startsWith("Reverted"));
            assertNotNull(canvas().getOperator("Normalize"));
        }

        @Test
        void arrangeOperatorsLaysOutTheWholeTree() throws IOException {
            // CLUSTERING has only the root's single subprocess, so the count is 1.
            assertEquals("Arranged the operators in all 1 subprocess(es) of the process, including nested ones.",
                    call("arrange_operators"));
        }
    }

    @Nested
    class Operators {

        @Test
        void searchOperatorsFindsAnOperatorByAWordOfItsName() throws IOException {
            // The keyword matches a word of the operator name, so "tree" finds the parallel
            // decision tree operator.
            String text = call("search_operators", "keyword", "tree");

            assertTrue(text.startsWith("Installed operators matching 'tree'"), text);
            assertTrue(text.contains("concurrency:parallel_decision_tree"), text);
        }

        @Test
        void getOperatorDetailsListsParametersAndPorts() throws IOException {
            String text = call("get_operator_details", "key", "concurrency:parallel_decision_tree");

            // The details include each parameter with its default, for example maximal_depth with
            // 10.
            assertTrue(text.contains("maximal_depth") && text.contains("default: 10"), text);
            assertTrue(text.contains("Input ports: ") && text.contains("training set"), text);
            assertTrue(text.contains("Output ports: ") && text.contains("model"), text);
        }
    }

    @Nested
    class Data {

        @Test
        void profileDataProfilesAStoredTable() throws IOException {
            // Profiles the stored GOLF table: 4 rows and 5 columns.
            String text = call("profile_data", "path", "//Local Repository/data/Golf");

            assertTrue(text.startsWith("Profile: //Local Repository/data/Golf (4 rows x 5 columns)"), text);
            // A nominal column: 0 missing and 3 distinct values, no min, max or mean, and the
            // values with their counts.
            assertTrue(text.contains("| 1 | Outlook | nominal | regular | 0 | 3 | - | - | - | sunny (2), overcast (1), rain (1) |"),
                    text);
            // Humidity: 1 missing value, 3 distinct values, min 78, max 90, and mean 253 / 3 =
            // 84.3333.
            assertTrue(text.contains("| 3 | Humidity | integer | regular | 1 | 3 | 78 | 90 | 84.3333 | - |"), text);
        }

        @Test
        void runWithProfileListsTheOutputsAndProfilesTheTable() throws IOException {
            // RUNNABLE is used because the clustering process is only inspected, never run.
            call("replace_process", "xml", RUNNABLE);

            // profile adds a Profile section for each output table after the list of outputs.
            String text = call("run_process", "profile", true);

            assertTrue(text.startsWith("SUCCESS"), text);
            assertTrue(text.contains("1 output(s).\n- output:1: ExampleSet, 4 rows x 5 columns"), text);
            assertTrue(text.contains("Profile: output:1 (4 rows x 5 columns)"), text);
        }

        @Test
        void runProcessBatchRunsTheOpenProcessBesideTheLocalRepository(@TempDir Path home) throws Exception {
            // The Studio home is tied to the shared user home; rapidminer.home is cleared in
            // finally so later tests do not see it.
            StudioLauncher.installStudioHome(home, userHome);
            try {
                call("replace_process", "xml", RUNNABLE);

                String text = call("run_process_batch", "timeout_seconds", 60);

                assertTrue(text.startsWith("SUCCESS|Batch execution completed successfully."), text);
                assertTrue(text.contains("output:1 ExampleSet (4 examples, 5 attributes)"), text);
            } finally {
                System.clearProperty("rapidminer.home");
            }
        }
    }

    @Nested
    class Notes {

        @Test
        void addNotePutsARenderedNoteOnTheProcess() throws Exception {
            // Starts from an empty process, so the note added here is the only annotation.
            SwingUtilities.invokeAndWait(() -> RapidMinerGUI.getMainFrame().setProcess(new Process(), true));

            // The markdown holds a heading, a list with bold and code, a literal "<as is>", and a
            // table with an ampersand.
            String text = call("add_note", "note",
                    "## Plan\n- read **Golf** with `retrieve`\n- keep snake_case <as is>\n\n| step | op |\n|---|---|\n| 1 | a&b |");

            assertTrue(text.startsWith("Sticky note added to the process canvas (yellow, 180x"), text);
            // Reads the annotations of the root's first subprocess in their draw order.
            List<WorkflowAnnotation> notes = RapidMinerGUI.getMainFrame().getProcessPanel().getProcessRenderer()
                    .getModel().getProcessAnnotations(canvas().getRootOperator().getSubprocess(0))
                    .getAnnotationsDrawOrder();
            assertEquals(1, notes.size());
            // The note is stored as HTML. Markdown becomes tags, the characters <, > and & in the
            // text are escaped, and the underscores in snake_case stay as they are.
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

            // The path is given without an extension; the stored file is Prep.rmp.
            assertEquals("Saved the process to //Local Repository/processes/Prep.",
                    call("save_process", "path", "//Local Repository/processes/Prep"));
            Path stored = userHome.resolve("repositories/Local Repository/processes/Prep.rmp");
            assertTrue(Files.readString(stored).contains("concurrency:k_means"));
            // Saving also moves the canvas's process location to the saved entry.
            assertEquals("//Local Repository/processes/Prep", canvas().getProcessLocation().toString());

            call("new_process", "force", true);
            // Without force, an existing entry is refused and its stored content stays unchanged.
            assertTrue(call("save_process", "path", "//Local Repository/processes/Prep")
                    .startsWith("Error: //Local Repository/processes/Prep already exists."));
            assertTrue(Files.readString(stored).contains("concurrency:k_means"));
            assertEquals("Saved the process to //Local Repository/processes/Prep (overwrote the existing entry).",
                    call("save_process", "path", "//Local Repository/processes/Prep", "force", true));
            // With force, the empty process replaces the stored clustering process.
            assertFalse(Files.readString(stored).contains("concurrency:k_means"));
        }

        @Test
        void searchRepositoryFindsProcessesAndDataByName() throws IOException {
            call("new_process", "force", true);
            call("save_process", "path", "//Local Repository/golf work/Golf Model");

            // Matching ignores case, so GOLF finds "Golf Model". The count is 1 because data
            // entries are left out unless include_data is set.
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
            // Renames Normalize to Scale, so the open process differs from the saved one and has
            // unsaved changes.
            call("replace_process", "xml", CLUSTERING.replace("name=\"Normalize\"", "name=\"Scale\"")
                    .replace("\"Normalize\"", "\"Scale\""));

            assertTrue(call("open_process", "path", "//Local Repository/processes/Opened")
                    .startsWith("Error: the open process has unsaved changes."));
            // Index 2 is the third entry in the operator list (root, Retrieve, then the renamed
            // operator), so Scale still being there shows the open process was kept.
            assertEquals("Scale", canvas().getAllOperators().get(2).getName());

            assertEquals("Opened //Local Repository/processes/Opened (3 operators). Call get_process_overview to read it.",
                    call("open_process", "path", "//Local Repository/processes/Opened", "force", true));
            // After the forced open, that same position holds Normalize from the saved process.
            assertEquals("Normalize", canvas().getAllOperators().get(2).getName());
            assertEquals("//Local Repository/processes/Opened",
                    ((RepositoryProcessLocation) canvas().getProcessLocation()).getRepositoryLocation()
                            .getAbsoluteLocation());
            // A path with no stored process is reported as an error.
            assertTrue(call("open_process", "path", "//Local Repository/processes/Missing")
                    .startsWith("Error: no process at //Local Repository/processes/Missing."));
        }

        @Test
        void newProcessRefusesUnsavedChangesUnlessForced() throws IOException {
            call("new_process", "force", true);
            call("replace_process", "xml", CLUSTERING);
            call("save_process", "path", "//Local Repository/processes/Kept");
            // Right after saving there are no unsaved changes, so new_process succeeds without
            // force.
            assertTrue(call("new_process").startsWith("Started a new, empty process."));

            call("replace_process", "xml", CLUSTERING);
            assertTrue(call("new_process").startsWith("Error: the open process has unsaved changes."));
            // 4 counts the root plus the three CLUSTERING operators; the refused call left them in
            // place.
            assertEquals(4, canvas().getAllOperators().size());
            assertTrue(call("new_process", "force", true).startsWith("Started a new, empty process."));
            // A forced new process keeps only the root and has no location.
            assertEquals(1, canvas().getAllOperators().size());
            assertNull(canvas().getProcessLocation());
        }

        @Test
        void findSimilarProcessesRanksByTheSharedKeys() throws IOException {
            call("new_process", "force", true);
            call("replace_process", "xml", CLUSTERING);

            // Ranks the Samples processes by the operator keys they share with the canvas. 03
            // Clustering shares all 3 keys, the others share only retrieve, and max caps the list
            // at 3 entries.
            String text = call("find_similar_processes", "repository", "Samples", "max", 3);

            assertTrue(text.contains("""
                    1. //Samples/processes/03 Clustering - 3 shared: retrieve, normalize, concurrency:k_means
                    2. //Samples/processes/01 Select Attributes - 1 shared: retrieve
                    3. //Samples/processes/04 Filter and Split - 1 shared: retrieve
                    Read one"""), text);
        }

        @Test
        void listConnectionsListsAStoredConnection() throws Exception {
            // Stored as the stand-in's local repository keeps a connection the user created.
            Path connections = userHome.resolve("repositories/Local Repository/Connections");
            Files.createDirectories(connections);
            // The connection's name comes from the file name, and its type comes from the file's
            // type line.
            Files.writeString(connections.resolve("warehouse.conninfo"), "type=jdbc_connectors:jdbc\n");

            // The open process's repository is the effective one.
            call("new_process", "force", true);
            call("save_process", "path", "//Local Repository/processes/Uses Warehouse");

            String text = call("list_connections");

            assertTrue(text.startsWith("Connections in //Local Repository"), text);
            assertTrue(text.contains("- warehouse (jdbc_connectors:jdbc) at //Local Repository/Connections/warehouse"),
                    text);
            // A repository name that is not mounted is reported as an error.
            assertTrue(call("list_connections", "repository", "Nowhere").startsWith("Error: repository 'Nowhere'"));
        }
    }

    @Nested
    class Workspaces {

        @Test
        void getWorkspaceNamesTheOpenProcessItsRepositoryAndTheMounts() throws IOException {
            call("new_process", "force", true);
            call("save_process", "path", "//Local Repository/processes/Shown");

            String text = call("get_workspace");

            // The process was just saved into the local repository, so that repository becomes the
            // effective one.
            assertTrue(text.startsWith("Effective repository: //Local Repository (from the open process)"), text);
            assertTrue(text.contains("Open process: //Local Repository/processes/Shown"), text);
            // The mounted repositories are listed too, including Samples.
            assertTrue(text.contains("- //Samples ("), text);
        }

        @Test
        void usageExampleIsMinedFromTheSamplesOrTheGivenRepository() throws IOException {
            // With no repository given, the example is taken from the Samples processes.
            String samples = call("get_operator_usage_example", "key", "normalize");
            assertTrue(samples.contains("--- from //Samples/processes/03 Clustering ---"), samples);
            assertTrue(samples.contains("<connect from_op=\"Retrieve Iris\" from_port=\"output\" to_op=\"Normalize\""),
                    samples);

            call("new_process", "force", true);
            call("replace_process", "xml", CLUSTERING);
            call("save_process", "path", "//Local Repository/processes/Mined");
            // With a repository given, only that repository is searched; the Mined process just
            // saved contains k_means.
            String local = call("get_operator_usage_example", "key", "concurrency:k_means", "repository", "Local Repository");
            assertTrue(local.contains("--- from //Local Repository/processes/"), local);
        }
    }

    @Nested
    class Marketplace {

        @Test
        void searchFindsAnExtensionAndTheDialogOpensOnIt() throws Exception {
            // The search result shows each extension's install state, its name and its id.
            assertTrue(call("search_marketplace", "keyword", "text", "limit", 1)
                    .contains("NOT INSTALLED  Text Processing (rmx_text)"));

            String text = call("open_marketplace_dialog", "extension_id", "rmx_web");

            assertTrue(text.startsWith("Studio's Marketplace dialog is opening on screen for 'rmx_web'."), text);
            // An empty task on the event thread lets the dialog the tool scheduled appear before
            // the open windows are searched.
            SwingUtilities.invokeAndWait(() -> { });
            JDialog dialog = Arrays.stream(Window.getWindows())
                    .filter(w -> w instanceof JDialog d && "Marketplace".equals(d.getTitle()) && d.isShowing())
                    .map(JDialog.class::cast).findFirst().orElseThrow();
            // The dialog's first component is a JOptionPane whose message lists the extension.
            String message = String.valueOf(((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage());
            // The dialog is disposed before the assertion, so a failure does not leave it open.
            dialog.dispose();
            assertTrue(message.contains("- Web Mining (rmx_web)"), message);
        }
    }

    /** The tools that need the CLI's working directory, and the hook endpoint. */
    @Nested
    class Session {

        @TempDir
        Path work;

        @BeforeEach
        void launched() {
            // The tools in this group read the CLI working directory from Workspace; it is reset
            // to null after each test.
            Workspace.setWorkingDir(work.toString());
        }

        @AfterEach
        void closed() {
            Workspace.setWorkingDir(null);
        }

        /** POSTs an event as Claude Code sends it from the hook configuration the provider writes. */
        private JsonNode hook(String event) throws IOException {
            // Writes the hook settings for this server's own endpoint, then takes the first
            // SessionStart handler's URL and header from them.
            Path settings = McpConfigWriter.writeClaudeHooks(work, server.getEndpoint());
            JsonNode handler = JSON.readTree(settings.toFile()).path("hooks").path("SessionStart")
                    .path(0).path("hooks").path(0);
            URI url = URI.create(handler.path("url").asText());
            // The header refers to the environment variable named in allowedEnvVars, written as
            // "$" plus its name. Replacing that reference with the token gives the header the CLI
            // would send.
            String authorization = handler.path("headers").path("Authorization").asText()
                    .replace("$" + handler.path("allowedEnvVars").path(0).asText(), server.getBearerToken());
            // The URL's authority becomes the Host header, so the hook endpoint goes through the
            // same loopback gate.
            Reply reply = post(url.getPath(), url.getAuthority(), authorization, event);
            assertEquals(200, reply.status(), reply.body());
            return JSON.readTree(reply.body());
        }

        @Test
        void afterACompactionTheHookReAddsTheWorkspace() throws IOException {
            // A SessionStart with source "compact" is the case in which the workspace has to be
            // given again.
            JsonNode out = hook("{\"session_id\":\"s1\",\"hook_event_name\":\"SessionStart\",\"source\":\"compact\"}")
                    .path("hookSpecificOutput");

            assertEquals("SessionStart", out.path("hookEventName").asText());
            assertTrue(out.path("additionalContext").asText().contains("CLI working directory: " + work), out.toString());
        }

        @Test
        void aSubagentReportedByTheHooksRunsUnderTheTrackedTask() throws IOException {
            // The first tracked task gets the id t1.
            assertEquals("Task t1 started: Explore", call("track_task", "action", "start", "title", "Explore"));

            // A SubagentStart reported through the hook shows up as job j1, RUNNING under the
            // active task t1.
            hook("{\"hook_event_name\":\"SubagentStart\",\"agent_id\":\"a1\",\"agent_type\":\"jalrilor-reader\"}");
            String running = call("track_task", "action", "list");
            assertTrue(running.contains("t1 ACTIVE Explore") && running.contains("j1 RUNNING"), running);

            hook("{\"hook_event_name\":\"SubagentStop\",\"agent_id\":\"a1\",\"agent_type\":\"jalrilor-reader\"}");
            String stopped = call("track_task", "action", "list");
            // After the matching SubagentStop, no job is listed as RUNNING.
            assertFalse(stopped.contains("RUNNING"), stopped);
        }

        @Test
        void aBackgroundRunIsPolledWithCheckJob() throws Exception {
            call("new_process", "force", true);
            call("replace_process", "xml", RUNNABLE);

            // A background run returns right away with the id of the new job.
            String started = call("run_process", "background", true);

            assertTrue(started.startsWith("Started job j1 "), started);
            String report = call("check_job", "job_id", "j1");
            // Polls at most 100 times, 100 ms apart, which is about 10 seconds, while the report
            // still says RUNNING.
            for (int i = 0; i < 100 && report.contains("is RUNNING"); i++) {
                Thread.sleep(100);
                report = call("check_job", "job_id", "j1");
            }
            assertTrue(report.startsWith("Job j1 finished SUCCESS"), report);
        }

        @Test
        void getTranscriptSaysWhenNoSessionWasLaunched() throws IOException {
            // No session was launched in these tests, so the transcript tool answers with this
            // fixed message.
            assertEquals("No CLI session has been launched from the AI Terminal yet.", call("get_transcript", "last", 5));
        }
    }

    @Nested
    class Log {

        @Test
        void aSecretInALoggedLineIsMasked() throws IOException {
            // The path carries a token query parameter, and the tool call is written to the log
            // with its arguments.
            call("read_data", "path", "//Local Repository/data/Golf?token=s3cr3t-value");

            // Level ALL and the last 200 lines, so the logged call is among the lines returned.
            String log = call("get_studio_log", "level", "ALL", "lines", 200);

            // The value after token= is replaced by *** in the log, and the original value must
            // not appear anywhere.
            assertTrue(log.contains("read_data: path=//Local Repository/data/Golf?token=***"), log);
            assertFalse(log.contains("s3cr3t-value"), log);
        }
    }
}
