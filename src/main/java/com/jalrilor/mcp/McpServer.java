package com.jalrilor.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rapidminer.operator.Operator;
import com.rapidminer.repository.Repository;
import com.jalrilor.bridge.MarketplaceCatalog;
import com.jalrilor.bridge.OperatorCatalog;
import com.jalrilor.bridge.ProcessBridge;
import com.jalrilor.cli.CommandSkills;
import com.jalrilor.cli.McpEndpoint;
import com.jalrilor.helper.ProcessHelper;
import com.jalrilor.tools.AuditLog;
import com.jalrilor.tools.JobRegistry;
import com.jalrilor.tools.LastRunHolder;
import com.jalrilor.tools.LogCaptureRing;
import com.jalrilor.tools.NoteTools;
import com.jalrilor.tools.ProcessEditor;
import com.jalrilor.tools.ProcessInspector;
import com.jalrilor.tools.ProcessSummarizer;
import com.jalrilor.tools.RepositoryTools;
import com.jalrilor.tools.SecretScrubber;
import com.jalrilor.tools.TableProfiling;
import com.jalrilor.tools.TaskTools;
import com.jalrilor.tools.UsageExampleIndex;
import com.jalrilor.tools.Workspace;
import com.jalrilor.transcript.TranscriptService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.filechooser.FileSystemView;

/**
 * Embedded HTTP server implementing the Model Context Protocol (MCP).
 *
 * Accepts JSON-RPC over HTTP POST on a single /mcp endpoint, plus a
 * hook endpoint, both behind the same loopback/POST/bearer gate.
 */
public class McpServer {

    private static final Logger LOG = Logger.getLogger(McpServer.class.getName());

    private static final String JSONRPC = "2.0";
    private static final String SERVER_NAME = "ai-studio-mcp";
    public static final String SERVER_VERSION = "1.1.11";
    /**
     * This is the upper bound applied to read_data's max_rows.
     */
    private static final int MAX_READ_ROWS = 50;

    private final ObjectMapper mapper = new ObjectMapper();
    private final ToolCatalog catalog = new ToolCatalog(mapper);
    private HttpServer server;
    private int port;
    private final String bearerToken;
    /**
     * May be null. It is only carried into getEndpoint; the request gate here compares the token
     * alone.
     */
    private final Instant tokenExpires;

    public McpServer() {
        // Creates a fresh token with no known expiry, so getEndpoint reports a null expiry.
        this(McpRequestGate.newToken(), null);
    }

    /**
     * Construct with a pre-existing token and (possibly null) expiry.
     */
    public McpServer(String bearerToken, Instant tokenExpires) {
        this.bearerToken = bearerToken;
        this.tokenExpires = tokenExpires;
    }

    /** Starts the server on the given port (0 = any free port), bound to loopback. */
    public void start(int port) throws IOException {
        // Bind to loopback only — an MCP server controlling the Studio must not be
        // reachable from the local network, even with the bearer token. Port 0 lets
        // the OS pick a free port.
        server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Read back the bound port, because a requested port of 0 is only resolved by the OS at
        // bind time. getUrl, getPort and getEndpoint depend on this value and report port 0 before
        // start() has run.
        this.port = server.getAddress().getPort();

        server.createContext("/mcp", this::handleMcp);
        // Hook endpoint: receives hook callbacks from the agent.
        server.createContext("/jalrilor/hooks", this::handleHook);
        // Only four exchanges are handled at once. A synchronous run_process (120 s by default),
        // run_process_batch (300 s) or arrange_operators (up to 10 s) each hold one of these
        // threads, and further requests queue behind them.
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();

        LOG.info("MCP server started on port " + this.port + " (bearer auth enabled)");
    }

    public void start() throws IOException {
        start(0);
    }

    /** Returns the per-session bearer token clients must send in Authorization. */
    public String getBearerToken() {
        return bearerToken;
    }

    /** Returns the MCP endpoint URL clients should connect to. */
    public String getUrl() {
        return "http://127.0.0.1:" + port + "/mcp";
    }

    /** Returns the endpoint plus its bearer token (and expiry, when
     *  pre-known) bundled as a single record. */
    public McpEndpoint getEndpoint() {
        return new McpEndpoint(getUrl(), bearerToken, tokenExpires);
    }

    public void stop() {
        if (server != null) {
            // Waits at most one second for in-flight exchanges before closing.
            server.stop(1);
            // The pool start() made goes with the server; a later start() makes a new one.
            if (server.getExecutor() instanceof ExecutorService pool) pool.shutdown();
            LOG.info("MCP server stopped");
        }
    }

    public int getPort() {
        return port;
    }

    /**
     * Shared gate for both endpoints: Host check, POST-only, bearer auth.
     * Returns true when the request may proceed; otherwise it has already
     * been answered and the caller must return without touching the streams.
     */
    private boolean admit(HttpExchange exchange, String what) throws IOException {
        // Defeats DNS-rebinding: a browser tab that rebinds its DNS to 127.0.0.1
        // still carries the attacker's hostname in the Host header.
        if (!McpRequestGate.isLoopbackHost(
                exchange.getRequestHeaders().getFirst("Host"))) {
            // The Host check comes first, so a foreign Host is answered 403 whatever the method or
            // token.
            LOG.info(what + " request rejected: non-loopback Host header");
            sendText(exchange, HttpURLConnection.HTTP_FORBIDDEN, "Forbidden");
            return false;
        }
        // Method gate runs before auth so a non-POST request is answered
        // as 405, not as 401.
        if (!"POST".equals(exchange.getRequestMethod())) {
            // HTTP requires an Allow header on a 405 reply.
            exchange.getResponseHeaders().set("Allow", "POST");
            sendText(exchange, HttpURLConnection.HTTP_BAD_METHOD, "Method not allowed");
            return false;
        }
        if (!McpRequestGate.isAuthorized(
                exchange.getRequestHeaders().getFirst("Authorization"), bearerToken)) {
            LOG.info(what + " request rejected: missing or invalid bearer token");
            // HTTP requires a WWW-Authenticate challenge on a 401 reply.
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
            sendText(exchange, HttpURLConnection.HTTP_UNAUTHORIZED, "Unauthorized");
            return false;
        }
        return true;
    }

    /**
     * Handle incoming hook callbacks. Same gate as /mcp.
     */
    private void handleHook(HttpExchange exchange) throws IOException {
        // admit must run before the body is touched. When it returns false, a reply has already
        // been sent.
        if (!admit(exchange, "Hook")) {
            return;
        }
        // Size-capped read — a bound loopback port is reachable by
        // anything local, so do not buffer unbounded input.
        JsonNode in;
        try {
            in = mapper.readTree(McpRequestGate.readBody(
                    exchange.getRequestBody(), 16777216));
        } catch (McpRequestGate.BodyTooLargeException e) {
            sendText(exchange, HttpURLConnection.HTTP_ENTITY_TOO_LARGE, "Payload too large");
            return;
        } catch (IOException e) {
            sendText(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "Bad request");
            return;
        }
        LOG.fine("Hook: " + in.path("hook_event_name").asText());
        ObjectNode out = HookHandler.handle(in, mapper);
        sendJson(exchange, HttpURLConnection.HTTP_OK, out);
    }

    /**
     * Handles incoming MCP JSON-RPC POST requests.
     */
    private void handleMcp(HttpExchange exchange) throws IOException {
        if (!admit(exchange, "MCP")) {
            return;
        }

        // Read the request body, size-capped.
        byte[] body;
        try {
            // Only an oversized body is answered here. Parse failures of the body are handled by
            // the outer catch in this method, which answers with a JSON-RPC error instead of an
            // HTTP 400.
            body = McpRequestGate.readBody(exchange.getRequestBody(),
                    16777216);
        } catch (McpRequestGate.BodyTooLargeException e) {
            LOG.warning("MCP request refused: " + e.getMessage());
            sendText(exchange, HttpURLConnection.HTTP_ENTITY_TOO_LARGE, "Payload too large");
            return;
        }
        String requestStr = new String(body, StandardCharsets.UTF_8);

        try {
            JsonNode request = mapper.readTree(requestStr);
            LOG.info("MCP request: " + request.path("method").asText());

            String rpcMethod = request.path("method").asText("");
            // When id is absent, the success and error helpers omit "id" from the reply.
            JsonNode id = request.get("id"); // null for notifications
            JsonNode params = request.get("params");

            // Notifications must not be answered — acknowledge with 202 and no body.
            if (McpRequestGate.isNotification(rpcMethod)) {
                // A length of -1 tells HttpExchange there is no response body. No output stream is
                // opened, so the exchange has to be closed explicitly to finish it.
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, -1);
                exchange.close();
                return;
            }

            ObjectNode response;
            switch (rpcMethod) {
                case "initialize":
                    response = handleInitialize(id, params);
                    break;
                case "tools/list":
                    response = handleToolsList(id);
                    break;
                case "tools/call":
                    response = handleToolsCall(id, params);
                    break;
                case "resources/list":
                    response = handleResourcesList(id);
                    break;
                case "resources/templates/list":
                    // No parameterised resources — answer with an empty list
                    // rather than "method not found".
                    response = successResponse(id,
                            mapper.createObjectNode()
                                    .set("resourceTemplates", mapper.createArrayNode()));
                    break;
                case "resources/read":
                    response = handleResourcesRead(id, params);
                    break;
                case "prompts/list":
                    response = handlePromptsList(id);
                    break;
                case "prompts/get":
                    response = handlePromptsGet(id, params);
                    break;
                default:
                    // -32601 is the JSON-RPC code for an unknown method.
                    response = errorResponse(id, -32601, "Method not found: " + rpcMethod);
                    break;
            }

            // HTTP status is always 200 here; a JSON-RPC error is carried in the body's "error"
            // member.
            sendJson(exchange, HttpURLConnection.HTTP_OK, response);

        } catch (Exception e) {
            LOG.log(Level.WARNING, "MCP request error", e);
            ObjectNode error = errorResponse(null, -32700,
                "Parse error: " + e.getMessage());
            sendJson(exchange, HttpURLConnection.HTTP_OK, error);
        }
    }

    // -- MCP Protocol Handlers --

    private ObjectNode handleInitialize(JsonNode id, JsonNode params) {
        ObjectNode result = mapper.createObjectNode();

        // Negotiate the protocol version against the one the client requested.
        String requested = params != null
                ? params.path("protocolVersion").asText(null) : null;
        result.put("protocolVersion", McpRequestGate.negotiateProtocolVersion(requested));
        ObjectNode capabilities = mapper.createObjectNode();
        capabilities.putObject("tools");      // tools/list + tools/call
        capabilities.putObject("resources"); // resources/list + resources/read (skill docs)
        capabilities.putObject("prompts");   // prompts/list + prompts/get (slash commands)
        result.set("capabilities", capabilities);

        // Server-wide guidance carried once here rather than in every tool
        // description; only sent when skills are served over MCP.
        if (SkillResources.serveOverMcp()) {
            result.put("instructions", SkillResources.instructions());
        }

        ObjectNode serverInfo = mapper.createObjectNode();
        serverInfo.put("name", SERVER_NAME);
        serverInfo.put("version", SERVER_VERSION);
        result.set("serverInfo", serverInfo);

        return successResponse(id, result);
    }

    /** resources/list — the skill documents as markdown resources. */
    private ObjectNode handleResourcesList(JsonNode id) {
        ArrayNode list = mapper.createArrayNode();
        for (SkillResources.Resource res : SkillResources.resources()) {
            ObjectNode item = list.addObject();
            item.put("uri", res.uri);
            item.put("name", res.name);
            item.put("description", res.description);
            item.put("mimeType", "text/markdown");
        }
        ObjectNode result = mapper.createObjectNode();
        result.set("resources", list);
        return successResponse(id, result);
    }

    /** resources/read — fetch one skill document by its URI. */
    private ObjectNode handleResourcesRead(JsonNode id, JsonNode params) {
        String uri = params == null ? null : params.path("uri").asText(null);
        String text = SkillResources.read(uri);
        if (text == null) {
            // -32002 is the code used for a missing resource. A null or unknown URI both end up
            // here.
            return errorResponse(id, -32002, "Resource not found: " + uri);
        }
        ObjectNode content = mapper.createObjectNode();
        content.put("uri", uri);
        content.put("mimeType", "text/markdown");
        content.put("text", text);
        ObjectNode result = mapper.createObjectNode();
        result.putArray("contents").add(content);
        return successResponse(id, result);
    }

    /** prompts/list — the slash-command corpus surfaced as user prompts. */
    private ObjectNode handlePromptsList(JsonNode id) {
        ArrayNode list = mapper.createArrayNode();
        for (CommandSkills.Command cmd : SkillResources.prompts()) {
            ObjectNode item = list.addObject();
            item.put("name", cmd.name);
            item.put("description", cmd.description);
            // These commands take no client-supplied arguments, so declare none.
            item.putArray("arguments");
        }
        ObjectNode result = mapper.createObjectNode();
        result.set("prompts", list);
        return successResponse(id, result);
    }

    /** prompts/get — fetch one slash command's body as a single user message. */
    private ObjectNode handlePromptsGet(JsonNode id, JsonNode params) {
        String name = params == null ? null : params.path("name").asText(null);
        CommandSkills.Command cmd = SkillResources.prompt(name);
        if (cmd == null) {
            // -32602 signals invalid params. A missing name reaches prompt(null) and is reported
            // here with "null" in the text.
            return errorResponse(id, -32602, "Unknown prompt: " + name);
        }
        ObjectNode message = mapper.createObjectNode();
        message.put("role", "user");
        ObjectNode content = message.putObject("content");
        content.put("type", "text");
        content.put("text", cmd.body);
        ObjectNode result = mapper.createObjectNode();
        result.put("description", cmd.description);
        result.putArray("messages").add(message);
        return successResponse(id, result);
    }

    private ObjectNode handleToolsList(JsonNode id) {
        ObjectNode result = mapper.createObjectNode();
        result.set("tools", catalog.tools());
        return successResponse(id, result);
    }

    /** Serialised size of the tools catalogue, or 0 if it cannot be serialised. */
    public static int toolsPayloadBytes() {
        try {
            ObjectMapper m = new ObjectMapper();
            return m.writeValueAsString(new ToolCatalog(m).tools()).length();
        } catch (Exception e) {
            return 0;
        }
    }

    private ObjectNode handleToolsCall(JsonNode id, JsonNode params) {
        // A missing name becomes "", which the dispatcher answers as "Unknown tool".
        String toolName = params != null ? params.path("name").asText("") : "";
        JsonNode arguments = params != null ? params.get("arguments") : null;

        long t0 = System.currentTimeMillis();
        ObjectNode response = dispatchTool(id, toolName, arguments);

        // Audit every tool call: intent and outcome plus the response length,
        // not the full response payload.
        try {
            // path() never throws on missing nodes, so a malformed response yields "" rather than
            // an exception.
            String out = response.path("result").path("content").path(0).path("text").asText("");
            // Tools report many failures as ordinary text through toolResult (for example
            // callRunProcess returns "ERROR: ..."), so an error is recognised either by the
            // isError flag set by toolError or by an "Error:"/"ERROR" prefix on the first text
            // block. A new tool that reports failures with a different prefix will be audited as
            // "ok".
            boolean isError = response.path("result").path("isError").asBoolean(false)
                    || out.startsWith("Error:") || out.startsWith("ERROR");
            // The duration is wall-clock milliseconds from just before dispatch. The size is the
            // character length of the first text block.
            AuditLog.toolCall(toolName, arguments, isError ? "error" : "ok",
                    System.currentTimeMillis() - t0, out.length());
        } catch (RuntimeException ex) {
            // Audit must never blow up the response path. Log and move on.
            LOG.log(Level.FINE, "could not audit " + toolName, ex);
        }
        return response;
    }

    private ObjectNode dispatchTool(JsonNode id, String toolName, JsonNode arguments) {

        LOG.info("MCP tool call: " + toolName);

        // Every tool below is wrapped in one try/catch, so any exception
        // surfaces as an ordinary tool error reply.
        try {
            switch (toolName) {
                case "get_workspace":
                    return toolResult(id, Workspace.describe());
                case "get_process_overview":
                    return toolResult(id, bool(arguments, "names_only", false)
                            ? ProcessSummarizer.namesOnly(ProcessBridge.currentProcess())
                            : ProcessSummarizer.toMarkdown(ProcessBridge.currentProcess()));
                case "read_process":
                    return toolResult(id, callReadProcess(str(arguments, "operator")));
                case "get_process_operator":
                    return toolResult(id, ProcessInspector.describeOperator(
                            ProcessBridge.currentProcess(), str(arguments, "name")));
                case "edit_process":
                    return toolResult(id, ProcessEditor.apply(
                            arguments != null ? arguments.get("operations") : null));
                case "replace_process":
                    // The key only has to be present; its text is handed to the guarded replace.
                    return toolResult(id, arguments != null && arguments.has("xml")
                            ? ProcessBridge.replaceProcessGuarded(arguments.get("xml").asText())
                            : "Error: 'xml' argument is required");
                case "revert_last_edit":
                    return toolResult(id, ProcessBridge.revertLastEdit());
                case "arrange_operators":
                    return toolResult(id, callArrangeOperators());
                case "add_note":
                    // When both operator and process-note arguments are sent, only the operator
                    // note is written.
                    return toolResult(id, str(arguments, "operator") != null
                            // Operator-attached note wins over the process note.
                            ? NoteTools.addOperatorNote(str(arguments, "operator"),
                                    str(arguments, "note"), str(arguments, "color"),
                                    str(arguments, "align"))
                            : NoteTools.addProcessNote(str(arguments, "note"),
                                    bool(arguments, "replace", false),
                                    str(arguments, "color"), str(arguments, "align"),
                                    intOrNull(arguments, "width")));
                case "run_process":
                    return toolResult(id, bool(arguments, "background", false)
                            ? JobRegistry.start(intArg(arguments, "timeout_seconds", 120))
                            : callRunProcess(intArg(arguments, "timeout_seconds", 120),
                                    bool(arguments, "profile", false)));
                case "check_job":
                    return toolResult(id, JobRegistry.check(str(arguments, "job_id")));
                case "track_task":
                    return toolResult(id, TaskTools.track(str(arguments, "action"),
                            str(arguments, "title"), str(arguments, "task_id"),
                            str(arguments, "note")));
                case "run_process_batch":
                    return toolResult(id, callRunProcessBatch(intArg(arguments, "timeout_seconds", 300)));
                case "get_studio_log":
                    return toolResult(id, callGetStudioLog(intArg(arguments, "lines", 50),
                            str(arguments, "level")));
                case "read_data":
                    return toolResult(id, callReadData(str(arguments, "path"),
                            intArg(arguments, "max_rows", 20)));
                case "profile_data":
                    return toolResult(id, callProfileData(str(arguments, "path")));
                case "search_operators":
                    return toolResult(id, callSearchOperators(str(arguments, "keyword"),
                            intArg(arguments, "limit", 15),
                            bool(arguments, "include_deprecated", false)));
                case "get_operator_details":
                    return toolResult(id, callGetOperatorDetails(str(arguments, "key")));
                case "search_marketplace":
                    return toolResult(id, MarketplaceCatalog.search(
                            str(arguments, "keyword"), intArg(arguments, "limit", 8),
                            str(arguments, "operator_prefix")));
                case "open_marketplace_dialog":
                    return toolResult(id, MarketplaceCatalog.openDialog(
                            str(arguments, "extension_id")));
                case "get_operator_usage_example":
                    return toolResult(id, UsageExampleIndex.find(
                            str(arguments, "key"), str(arguments, "repository")));
                case "find_similar_processes":
                    return toolResult(id, RepositoryTools.findSimilarProcesses(
                            str(arguments, "repository"), intArg(arguments, "max", 5)));
                case "search_repository":
                    return toolResult(id, RepositoryTools.searchRepository(
                            str(arguments, "repository"), str(arguments, "keyword"),
                            bool(arguments, "include_data", false)));
                case "list_connections":
                    return toolResult(id, RepositoryTools.listConnections(
                            str(arguments, "repository")));
                case "open_process":
                    return toolResult(id, RepositoryTools.openProcess(
                            str(arguments, "path"), bool(arguments, "force", false)));
                case "save_process":
                    return toolResult(id, RepositoryTools.saveProcess(
                            str(arguments, "path"), bool(arguments, "force", false)));
                case "new_process":
                    return toolResult(id, RepositoryTools.newProcess(
                            bool(arguments, "force", false)));
                case "get_transcript":
                    return toolResult(id, TranscriptService.render(
                            intArg(arguments, "last", 20),
                            bool(arguments, "include_tool_results", false)));
                default:
                    return toolError(id, "Unknown tool: " + toolName);
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Tool call failed: " + toolName, e);
            // The message is scrubbed because the tool reply is sent back to the client.
            return toolError(id, "Tool error: " + com.jalrilor.tools.SecretScrubber.scrubMessage(e));
        }
    }

    // Tolerant argument readers — the dispatcher must not crash on a
    // missing argument; absent values fall back to defaults.
    private static String str(JsonNode a, String name) {
        // Missing keys, JSON null and blank strings all become null, so callers only need a null
        // check. Non-text nodes go through asText, and an object or array yields "" and therefore
        // null.
        if (a == null || !a.has(name) || a.get(name).isNull()) return null;
        String v = a.get(name).asText();
        return v.isBlank() ? null : v;
    }

    private static boolean bool(JsonNode a, String name, boolean dflt) {
        return a != null && a.has(name) ? a.get(name).asBoolean(dflt) : dflt;
    }

    private static int intArg(JsonNode a, String name, int dflt) {
        // Numeric strings such as "30" are accepted, and values that cannot be read as an int fall
        // back to the default. A present key is never treated as absent.
        return a != null && a.has(name) ? a.get(name).asInt(dflt) : dflt;
    }

    private static Integer intOrNull(JsonNode a, String name) {
        // asInt() without a default yields 0 for non-numeric values. For example, width "wide"
        // becomes 0, not null.
        return a != null && a.has(name) && !a.get(name).isNull()
                ? Integer.valueOf(a.get(name).asInt()) : null;
    }

    /**
     * Read the current RapidMiner process as XML. With an {@code operatorName},
     * returns that operator's XML only. Returns an error message (not null) on
     * failure.
     */
    private String callReadProcess(String operatorName) {
        // With an operator name: resolve it against the live process and return
        // that operator's XML.
        if (operatorName != null) {
            com.rapidminer.Process process = ProcessBridge.currentProcess();
            if (process == null) return "No process is currently open in AI Studio.";
            Operator op = process.getOperator(operatorName);
            if (op == null) {
                return "Operator '" + operatorName
                        + "' not found. Call get_process_overview with names_only=true for the names.";
            }
            return op.getXML(false);
        }

        // Full process: return the bridge's current process XML.
        String xml = ProcessBridge.getCurrentProcessXml();
        // An empty XML string is treated the same as no open process.
        if (xml != null && !xml.isEmpty()) return xml;

        return "No process is currently open in AI Studio.";
    }

    /**
     * Trigger graph auto-layout on the current process and wait up to
     * 10 seconds for completion.
     */
    private String callArrangeOperators() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<String> resultRef = new AtomicReference<>("Operators arranged successfully.");

        ProcessBridge.arrangeOperators(
            result -> { resultRef.set(result); latch.countDown(); },
            error -> { resultRef.set("Error arranging operators: " + error); latch.countDown(); }
        );

        // The callbacks may still fire after a timeout. Their result then goes to a local that
        // nothing reads any more, so it is discarded.
        if (!latch.await(10, TimeUnit.SECONDS)) {
            return "Timeout: Arrange operation did not complete within 10 seconds.";
        }
        return resultRef.get();
    }

    /**
     * Execute the current process synchronously and return results,
     * optionally followed by a profile of the first table output.
     */
    private String callRunProcess(int timeoutSeconds, boolean profile) {
        LOG.info("run_process: executing with timeout=" + timeoutSeconds + "s");

        try {
            String result = ProcessHelper.runCurrentProcess(timeoutSeconds);
            // result must not be null here. A null result throws, and the catch below reports it
            // as an ERROR string.
            LOG.info("run_process result: " + result.substring(0, Math.min(200, result.length())));
            // profile:true → profile the first output that is a data table.
            // Only on success; a failed run leaves nothing to profile.
            if (profile && result.startsWith("SUCCESS")) {
                java.util.List<Object> outs = LastRunHolder.outputs();
                for (int i = 0; i < outs.size(); i++) {
                    // The index is shifted by one so the label matches the 1-based "output:N"
                    // references that read_data and profile_data accept. The first output, i = 0,
                    // is labelled "output:1".
                    if (TableProfiling.asExampleSet(outs.get(i)) != null) {
                        return result + "\n\n" + TableProfiling.profile(outs.get(i), "output:" + (i + 1));
                    }
                }
                return result + "\n\n(no table among the outputs to profile)";
            }
            return result;
        } catch (Exception e) {
            LOG.log(Level.WARNING, "run_process failed", e);
            return "ERROR: Failed to execute process: " + e.getClass().getName()
                + ": " + com.jalrilor.tools.SecretScrubber.scrubMessage(e);
        }
    }

    /**
     * Execute a batch process from the Local Repository.
     */
    private String callRunProcessBatch(int timeoutSeconds) {
        LOG.info("run_process_batch: executing with timeout=" + timeoutSeconds + "s");

        // Find the Local Repository path.
        String localRepoPath = getLocalRepoPath();
        if (localRepoPath == null) {
            return "ERROR: Cannot determine Local Repository path. "
                + "Make sure a Local Repository is configured in AI Studio.";
        }

        try {
            String result = ProcessHelper.runProcessBatch(localRepoPath, timeoutSeconds);
            LOG.info("run_process_batch result: "
                + result.substring(0, Math.min(200, result.length())));
            return result;
        } catch (Exception e) {
            LOG.log(Level.WARNING, "run_process_batch failed", e);
            return "ERROR: Failed to execute batch process: "
                + e.getClass().getName() + ": " + e.getMessage();
        }
    }

    /**
     * Get the filesystem path of the "Local Repository".
     * Tries the repositories API first, then falls back to the default
     * location under the user's documents directory. Returns null if
     * neither yields an existing directory.
     */
    private String getLocalRepoPath() {
        try {
            // Primary: repositories API
            for (Repository repo : Workspace.repositories()) {
                // Only a repository whose name is exactly "Local Repository" qualifies. A match
                // whose root is not an existing directory falls through to the default location.
                if (!"Local Repository".equals(repo.getName())) continue;
                Path root = Workspace.repositoryRoot(repo);
                if (root != null && Files.isDirectory(root)) {
                    return root.toAbsolutePath().toString();
                }
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Could not detect Local Repository via API", e);
        }
        // Fallback: default location in the user's documents directory.
        try {
            String docs = FileSystemView.getFileSystemView().getDefaultDirectory().getAbsolutePath();
            // The fallback path is resolved under the Swing file-system view's default directory.
            // Null is returned when that folder does not exist.
            File localRepo = new File(docs, "AltairRapidMiner/AI Studio/Local Repository");
            if (!localRepo.isDirectory()) return null;
            return localRepo.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Return the last captured AI Studio log entries (ERROR by default),
     * read from the buffer maintained by LogCaptureRing.
     */
    private String callGetStudioLog(int lines, String levelName) {
        // Clamp the requested count to 1..2000. For example 0 becomes 1, 5000 becomes 2000, and
        // the default 50 is kept.
        int maxLines = Math.max(1, Math.min(lines, 2000));
        String level = levelName == null ? "ERROR" : levelName.toUpperCase();

        // Map level name to a threshold; thrown exceptions are included for
        // WARNING and ERROR, but not for ALL, so a full dump is not flooded
        // with stack traces.
        Level min;
        boolean includeThrown;
        switch (level) {
            case "ALL":     min = Level.ALL;     includeThrown = false; break;
            case "WARNING": min = Level.WARNING; includeThrown = true;  break;
            case "ERROR":
            // Any unrecognised level name, such as "info", falls through to ERROR. level is reset
            // so the reply text names the level that was actually applied.
            default:        min = Level.SEVERE;  includeThrown = true;  level = "ERROR"; break;
        }

        com.jalrilor.tools.LogCaptureRing ring =
                com.jalrilor.tools.LogCaptureRing.getInstance();
        java.util.List<String> entries = ring.recent(maxLines, min, includeThrown);

        if (entries.isEmpty()) {
            // The total ring size is included so the reply distinguishes "nothing at this level"
            // from "nothing captured at all".
            return "No " + level + " log entries captured since AI Studio started "
                    + "(" + ring.size() + " entries in total). "
                    + "Try level=ALL.";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("AI Studio log (").append(entries.size()).append(' ')
                .append(level).append(" entries, most recent last):\n\n");
        for (String line : entries) {
            // Scrub secrets before the log text leaves the host — a logged
            // URL or connection hint could carry a key, token, or password.
            sb.append(com.jalrilor.tools.SecretScrubber.scrub(line)).append('\n');
        }
        return sb.toString();
    }

    /**
     * Read repository data, or an output of the last run, as a preview.
     */
    private String callReadData(String path, int maxRows) {
        if (path == null) {
            return "ERROR: 'path' parameter is required "
                + "(e.g. '//Local Repository/data/Customer Data' or 'output:1')";
        }

        // Clamp rows to 1..MAX_READ_ROWS. For example 0 becomes 1, 500 becomes 50, and the default
        // 20 is kept.
        int rows = Math.max(1, Math.min(maxRows, MAX_READ_ROWS));
        LOG.info("read_data: path=" + path + ", max_rows=" + rows);

        // "output:N" → the last run's live outputs, so the agent can verify
        // a step without saving anything to the repository.
        Integer ref = LastRunHolder.parseOutputRef(path);
        if (ref != null) {
            Object obj = LastRunHolder.get(ref);
            if (obj == null) {
                return "No output " + ref + " - the last run_process produced "
                        + LastRunHolder.outputs().size() + " output(s). Call run_process first.";
            }
            try {
                // The trimmed path serves as the label in the preview.
                return ProcessHelper.previewIOObject(obj, path.trim(), rows);
            } catch (Exception e) {
                return "ERROR: could not preview output " + ref + ": " + e.getMessage();
            }
        }

        try {
            return ProcessHelper.readRepositoryData(path, rows);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "read_data failed", e);
            return "ERROR: Failed to read data: " + e.getClass().getName()
                + ": " + e.getMessage();
        }
    }

    /**
     * Per-column profile of a table. Accepts a repository path or
     * "output:N" for the last run's live result.
     */
    private String callProfileData(String path) {
        if (path == null) {
            return "ERROR: 'path' parameter is required (repository path or 'output:N').";
        }
        try {
            Integer ref = LastRunHolder.parseOutputRef(path);
            if (ref != null) {
                Object obj = LastRunHolder.get(ref);
                if (obj == null) {
                    return "No output " + ref + " - the last run_process produced "
                            + LastRunHolder.outputs().size() + " output(s). Call run_process first.";
                }
                return TableProfiling.profile(obj, path.trim());
            }
            return TableProfiling.profile(ProcessHelper.loadRepositoryObject(path), path);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "profile_data failed", e);
            // Report the direct cause when there is one, so a wrapping exception does not hide the
            // underlying message. Only one level is unwrapped.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            return "ERROR: " + cause.getClass().getSimpleName() + ": " + cause.getMessage();
        }
    }

    /**
     * Search the installed RapidMiner operators by keyword.
     * Returns a compact markdown list (one line per operator).
     */
    private String callSearchOperators(String keyword, int limit, boolean includeDeprecated) {
        if (keyword == null) {
            return "ERROR: 'keyword' parameter is required (e.g. 'random forest', 'read csv').";
        }
        try {
            java.util.List<OperatorCatalog.Entry> results =
                    OperatorCatalog.getInstance().search(keyword, limit, includeDeprecated);
            if (results.isEmpty()) {
                return "No installed operators match '" + keyword
                        + "'. Try different keywords, or set include_deprecated=true."
                        // Nothing installed matches: point at the Marketplace
                        // instead of a dead end.
                        + MarketplaceCatalog.hintForMissedOperatorSearch(keyword, 3);
            }
            StringBuilder sb = new StringBuilder();
            sb.append("Installed operators matching '").append(keyword)
                    .append("' (").append(results.size()).append("):\n\n");
            for (OperatorCatalog.Entry e : results) {
                sb.append("- ").append(e.toLine()).append("\n");
            }
            sb.append("\nUse get_operator_details with a key for exact parameters and ports.");
            return sb.toString();
        } catch (Exception e) {
            LOG.log(Level.WARNING, "search_operators failed", e);
            return "ERROR: operator search failed: " + e.getClass().getSimpleName()
                    + ": " + e.getMessage();
        }
    }

    /**
     * Exact details (parameters, ports) for one operator.
     */
    private String callGetOperatorDetails(String key) {
        if (key == null) {
            return "ERROR: 'key' parameter is required (e.g. 'concurrency:parallel_decision_tree').";
        }
        try {
            return OperatorCatalog.getInstance().details(key);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "get_operator_details failed", e);
            return "ERROR: could not get operator details: " + e.getClass().getSimpleName()
                    + ": " + e.getMessage();
        }
    }

    // -- JSON-RPC helpers --

    private ObjectNode successResponse(JsonNode id, ObjectNode result) {
        ObjectNode response = mapper.createObjectNode();
        response.put("jsonrpc", JSONRPC);
        // No id is set when the request had none, or when the request could not be parsed.
        if (id != null) response.set("id", id);
        response.set("result", result);
        return response;
    }

    private ObjectNode errorResponse(JsonNode id, int code, String message) {
        ObjectNode response = mapper.createObjectNode();
        response.put("jsonrpc", JSONRPC);
        if (id != null) response.set("id", id);
        ObjectNode error = mapper.createObjectNode();
        error.put("code", code);
        error.put("message", message);
        response.set("error", error);
        return response;
    }

    private ObjectNode toolResult(JsonNode id, String text) {
        ObjectNode result = mapper.createObjectNode();
        ArrayNode content = mapper.createArrayNode();
        ObjectNode textContent = mapper.createObjectNode();
        textContent.put("type", "text");
        // Null text becomes "", so every tool reply carries a text block that the audit step can
        // read.
        textContent.put("text", text == null ? "" : text);
        content.add(textContent);
        result.set("content", content);
        return successResponse(id, result);
    }

    private ObjectNode toolError(JsonNode id, String message) {
        ObjectNode result = mapper.createObjectNode();
        ArrayNode content = mapper.createArrayNode();
        ObjectNode textContent = mapper.createObjectNode();
        textContent.put("type", "text");
        textContent.put("text", message);
        content.add(textContent);
        result.set("content", content);
        // isError marks a tool-level failure inside an otherwise successful JSON-RPC response.
        // handleToolsCall reads this flag for the audit entry.
        result.put("isError", true);
        return successResponse(id, result);
    }

    private void sendJson(HttpExchange exchange, int statusCode, ObjectNode json)
            throws IOException {
        byte[] responseBytes = mapper.writeValueAsBytes(json);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // Headers must be sent with the exact byte length before the body is written. Closing the
        // stream via try-with-resources completes the exchange.
        exchange.sendResponseHeaders(statusCode, responseBytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(responseBytes);
        }
    }

    private void sendText(HttpExchange exchange, int statusCode, String text)
            throws IOException {
        byte[] responseBytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(statusCode, responseBytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(responseBytes);
        }
    }
}
