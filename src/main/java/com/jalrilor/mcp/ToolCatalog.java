/*
 * Builds the tools/list payload each time tools() is called: every entry is an object with name,
 * description and a JSON-schema-style inputSchema. Schemas come from schema(), which turns Prop
 * records into a properties map and adds a required array only when names are given; prop() and
 * req() just keep each call site short. Every node is created through the mapper passed at
 * construction, so each call returns a fresh array and nothing is shared between calls. Several
 * descriptions name other tools (get_process_overview, edit_process, check_job,
 * search_marketplace, run_process), so renaming a tool means updating those texts too.
 */
package com.jalrilor.mcp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * The tool catalogue of the RapidMiner Studio connector: the {@code tools/list} payload as
 * data. The descriptions are the instructions an agent gets for each tool.
 */
final class ToolCatalog {

    /**
     * The only field; it serves purely as a node factory, so the catalogue holds no other state.
     */
    private final ObjectMapper mapper;

    ToolCatalog(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * Tools are listed in the order of the add calls below, 28 entries in all.
     */
    ArrayNode tools() {
        final ArrayNode tools = mapper.createArrayNode();
        // schema() with no arguments yields {"type":"object","properties":{}} with no required
        // key, the form used for tools that take no input.
        tools.add(tool("get_workspace", "Mounted repositories, the effective repository and folder,"
                + " the working directory and the open process. Call it first; use its paths verbatim.",
                schema()));
        // Optional flags are declared without defaults; any default value appears only in
        // description text, never as a schema default.
        tools.add(tool("get_process_overview", "Compact markdown of the open process: operators"
                + " with explicit parameters, connections, subprocesses. The default way to read it.",
                schema(prop("names_only", "boolean", "Only operator names and keys"))));
        tools.add(tool("read_process", "Exact XML of the open process. Use get_process_overview to read"
                + " it; this only when you need XML.",
                schema(prop("operator", "string", "Name of one operator to return only its XML"))));
        // req(...) must come first to select the overload with a leading String[]; its names go
        // into required as given and schema does not compare them with the prop names, so keep
        // both spellings in step.
        tools.add(tool("get_process_operator", "One placed operator: key, enabled, every parameter"
                + " (explicit vs default), ports with peers.",
                schema(req("name"), prop("name", "string", "Operator name as shown on the canvas"))));
        // The per-operation fields are documented only in the description; the schema declares
        // operations as an array whose items are plain objects with no listed fields.
        tools.add(tool("edit_process", "Change the live process without resending XML. operations:"
                + " set_parameter{operator,key,value}, add_operator{key,name?,after?,parent?,subprocess?},"
                + " remove_operator{operator}, rename_operator{operator,name},"
                + " connect{from_op?,from_port,to_op?,to_port} (omit an op for a subprocess port),"
                + " disconnect, set_enabled{operator,enabled}. All-or-nothing; undo snapshot and audit.",
                schema(req("operations"),
                        prop("operations", "array", "List of operation objects, each with an 'op' field"))));
        // The xml is the only property and is required, so a call without it fails schema
        // validation on the client side before any XML checks described in the text.
        tools.add(tool("replace_process", "Replace the whole process with XML. Syntax checked with"
                + " line/column, deprecated keys rewritten, unknown keys rejected with the closest"
                + " installed one. 'Error:' means the canvas was NOT changed. Prefer edit_process"
                + " for small changes.",
                schema(req("xml"), prop("xml", "string", "Complete RapidMiner process XML"))));
        tools.add(tool("revert_last_edit", "Undo the most recent replace_process or edit_process"
                + " (10 steps per session).", schema()));
        tools.add(tool("arrange_operators", "Auto-layout every subprocess, nested ones included,"
                + " with Studio's own arrange layout.", schema()));
        // add_note carries the most optional properties; only note is required, and choice lists
        // such as color and align are plain strings because Prop has no enum field.
        tools.add(tool("add_note", "Sticky note on the canvas, or on an operator when operator"
                + " is given. note is Markdown, rendered and auto-sized. Documentation only.",
                schema(req("note"),
                        prop("note", "string", "Markdown: ## head, **bold**, `code`, - list, | table |. Not _ emphasis"),
                        prop("operator", "string", "Attach to this operator, not the canvas"),
                        prop("replace", "boolean", "Replace existing canvas notes (default false)"),
                        prop("color", "string", "yellow (default), orange, red, purple, green, blue, gray, transparent"),
                        prop("align", "string", "left (default), center, right"),
                        prop("width", "integer", "Canvas note width px (default 180, 320 if long)"))));
        // All three properties are optional; the 120-second default is stated only in text, as is
        // run_process_batch's 300.
        tools.add(tool("run_process", "Run the open process. SUCCESS lists outputs as output:N;"
                + " ERROR names the failing operator. profile=true appends the first table's"
                + " profile. background=true returns a job id at once - use it for long runs.",
                schema(prop("timeout_seconds", "integer", "Default 120"),
                        prop("profile", "boolean", "Append the first table's profile"),
                        prop("background", "boolean", "Return a job id; poll check_job"))));
        // job_id takes the value run_process returns with background=true, so the two descriptions
        // must keep the same names.
        tools.add(tool("check_job", "Status and output of a background run. RUNNING with elapsed"
                + " time, or the finished result.",
                schema(req("job_id"), prop("job_id", "string", "Id from run_process background=true"))));
        // Nothing is required although action selects the behaviour; the fallback to the active
        // task is described, not encoded.
        tools.add(tool("track_task", "What you are working on, for the user's Tasks tab: start"
                + " before multi-step work, done when it lands. Replies report what the user"
                + " changed there.",
                schema(prop("action", "string", "start, done, failed, cancelled, list"),
                        prop("title", "string", "Short title, for start"),
                        prop("task_id", "string", "Defaults to the active task"),
                        prop("note", "string", "One line on the outcome"))));
        tools.add(tool("run_process_batch", "Run through Studio's batch launcher in a separate"
                + " JVM. Slow; only when run_process fails with a security error.",
                schema(prop("timeout_seconds", "integer", "Default 300"))));
        tools.add(tool("get_studio_log", "Recent Studio log records held in memory since startup,"
                + " jalriLor's own included.",
                schema(prop("lines", "integer", "Default 50"), prop("level", "string", "ERROR, WARNING or ALL"))));
        // Ranges such as max_rows default 20, max 50 live only in the description; the schema has
        // no minimum or maximum.
        tools.add(tool("read_data", "Preview a table: columns, types, roles and sample rows."
                + " path is a repository path or output:N.",
                schema(req("path"), prop("path", "string", "//Repo/folder/entry or output:N"),
                        prop("max_rows", "integer", "Default 20, max 50"))));
        tools.add(tool("profile_data", "Per-column statistics: type, role, missing, distinct,"
                + " min/max/mean, top values.",
                schema(req("path"), prop("path", "string", "//Repo/folder/entry or output:N"))));
        // include_deprecated and limit are optional; keyword is the only required input.
        tools.add(tool("search_operators", "Search operators installed in THIS Studio. Use it"
                + " before writing any operator key; never guess.",
                schema(req("keyword"), prop("keyword", "string", "Words to match"),
                        prop("limit", "integer", "Default 15"), prop("include_deprecated", "boolean", "Default false"))));
        tools.add(tool("get_operator_details", "Exact parameters (type, default, required),"
                + " ports, subprocess port names and any replacement key.",
                schema(req("key"), prop("key", "string", "Operator key, e.g. concurrency:cross_validation"))));
        tools.add(tool("get_operator_usage_example", "A real <operator> element with its <connect>"
                + " lines, mined from Samples or a given repository.",
                schema(req("key"), prop("key", "string", "Operator key"),
                        prop("repository", "string", "Mine this repository instead of Samples"))));
        tools.add(tool("search_marketplace", "Marketplace extensions for a capability, each"
                + " INSTALLED or NOT INSTALLED, with version, Studio compatibility and"
                + " licence. operator_prefix finds which extension owns a key. Installs nothing.",
                schema(prop("keyword", "string", "Capability to look for"),
                        prop("operator_prefix", "string", "e.g. timeseries"), prop("limit", "integer", "Default 8, max 15"))));
        // extension_id expects an id produced by search_marketplace, linking the two tools through
        // their descriptions.
        tools.add(tool("open_marketplace_dialog", "Open Studio's Marketplace dialog on an"
                + " extension so the USER installs it and restarts. Downloads nothing. Only after"
                + " the user agrees.",
                schema(req("extension_id"), prop("extension_id", "string", "Id from search_marketplace"))));
        tools.add(tool("find_similar_processes", "Processes sharing operator keys with the open"
                + " one, best first, with the shared keys.",
                schema(prop("repository", "string", "Repository name"), prop("max", "integer", "Default 5"))));
        tools.add(tool("search_repository", "Processes (and data with include_data) in a"
                + " repository by name substring, as //Repo/path.",
                schema(prop("repository", "string", "Repository name"),
                        prop("keyword", "string", "Substring; empty = all"),
                        prop("include_data", "boolean", "Also list data entries"))));
        tools.add(tool("list_connections", "Stored connections and their type. Use the exact"
                + " name in an operator's connection parameter. Read-only; the user creates them.",
                schema(prop("repository", "string", "Default: the effective one"))));
        tools.add(tool("open_process", "Open a repository process. Refuses unsaved changes"
                + " unless force=true.",
                schema(req("path"), prop("path", "string", "//Repo/folder/process"),
                        prop("force", "boolean", "Discard unsaved changes"))));
        tools.add(tool("save_process", "Save the open process: in place when it has a location,"
                + " else to path or the default folder. Overwriting an existing entry needs force=true.",
                schema(prop("path", "string", "//Repo/folder/name"), prop("force", "boolean", "Overwrite"))));
        tools.add(tool("new_process", "Start an empty process on the canvas. Refuses unsaved"
                + " changes unless force=true.", schema(prop("force", "boolean", "Discard unsaved changes"))));
        // last is described with a default of 20 and a maximum of 500, again only in text.
        tools.add(tool("get_transcript", "This session as the CLI recorded it: prompts, answers,"
                + " tool calls. Use it to recall earlier work when the terminal scrollback is gone.",
                schema(prop("last", "integer", "Default 20, max 500"),
                        prop("include_tool_results", "boolean", "Full tool outputs"))));
        return tools;
    }

    /**
     * Assembles one tools/list entry; set attaches the schema node rather than copying it, so each
     * call site passes a freshly built schema.
     */
    private ObjectNode tool(String name, String description, ObjectNode schema) {
        final ObjectNode t = mapper.createObjectNode();
        t.put("name", name);
        t.put("description", description);
        t.set("inputSchema", schema);
        return t;
    }

    /**
     * One input field: name becomes the key under properties, type the JSON type, description the
     * text shown to the agent.
     */
    private record Prop(String name, String type, String description) {
    }

    private static Prop prop(String name, String type, String description) {
        return new Prop(name, type, description);
    }

    /**
     * Returns the varargs array unchanged; it only marks at the call site which strings are
     * required names.
     */
    private static String[] req(String... names) {
        return names;
    }

    /**
     * Overload for tools without required fields; the empty array makes schema skip the required
     * key.
     */
    private ObjectNode schema(Prop... props) {
        return schema(new String[0], props);
    }

    private ObjectNode schema(String[] required, Prop... props) {
        final ObjectNode s = mapper.createObjectNode();
        s.put("type", "object");
        final ObjectNode ps = mapper.createObjectNode();
        for (Prop pr : props) {
            final ObjectNode p = mapper.createObjectNode();
            p.put("type", pr.type());
            // Arrays get an items schema of type object; e.g. prop("operations","array",...)
            // yields {"type":"array","items":{"type":"object"},"description":...}.
            if ("array".equals(pr.type())) {
                p.set("items", mapper.createObjectNode().put("type", "object"));
            }
            p.put("description", pr.description());
            // A repeated prop name would overwrite the earlier entry, since set replaces by key.
            ps.set(pr.name(), p);
        }
        s.set("properties", ps);
        // required is omitted rather than written as an empty array when no names are given.
        if (required.length > 0) {
            final ArrayNode r = mapper.createArrayNode();
            for (String n : required) {
                r.add(n);
            }
            s.set("required", r);
        }
        return s;
    }
}
