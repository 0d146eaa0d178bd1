/*
 * Builds the jalriLor workflow command list and writes each entry as a skill. `all()` produces
 * five fixed commands, whose bodies are text blocks naming Studio MCP tools, and then one command
 * for each persona that has a section in `Personas`. `write` calls `all()` and hands each command
 * to `SkillsExtractor.writeSkill`. When the reader flag is set, it also adds fork front matter to
 * the names listed in `FORKED_TO_READER`.
 */
package com.jalrilor.cli;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The jalriLor workflow commands, generated as skills so every provider calls
 * them the same way.
 */
public final class CommandSkills {

    /** The workflow command names, in menu order. */
    static final List<String> COMMAND_NAMES =
            List.of("read-process", "run-process", "create-mcp-process", "create-pipeline",
                    "arrange-process");

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private CommandSkills() {
    }

    /** One generated command. */
    public static final class Command {
        /**
         * This is used as the skill name in `writeSkill`, and it is the key that
         * `FORKED_TO_READER` is matched against.
         */
        public final String name;
        public final String description;
        public final String body;

        /**
         * The constructor is package-private, so commands are only created here in `all()` and
         * never by callers outside the package.
         */
        Command(String name, String description, String body) {
            this.name = name;
            this.description = description;
            this.body = body;
        }
    }

    /** The command set; persona skills follow {@link Personas} and their descriptions. */
    public static List<Command> all() {
        // Each call builds a new list, so the persona sections are read again every time.
        List<Command> out = new ArrayList<>();
        // Each name is taken by its index in `COMMAND_NAMES`, which ties every description and
        // body to a position. Index 0 is "read-process", which gets `READ_PROCESS`. Reordering
        // that list would pair names with the wrong bodies, and it would also change which skill
        // `FORKED_TO_READER` forks.
        out.add(new Command(COMMAND_NAMES.get(0),
                "Read and explain the process open in AI Studio, flagging deprecated operators and issues.",
                READ_PROCESS));
        out.add(new Command(COMMAND_NAMES.get(1),
                "Run the process open in AI Studio, analyse the result and fix errors.",
                RUN_PROCESS));
        out.add(new Command(COMMAND_NAMES.get(2),
                "Create a RapidMiner process that uses the MCP Client operators.",
                CREATE_MCP_PROCESS));
        out.add(new Command(COMMAND_NAMES.get(3),
                "Create a complete machine-learning pipeline for a dataset in AI Studio.",
                CREATE_PIPELINE));
        out.add(new Command(COMMAND_NAMES.get(4),
                "Arrange the operators of the open process on the canvas.",
                ARRANGE_PROCESS));
        // Persona skills come after the five workflow commands, in the order of `Personas.NAMES`.
        for (String persona : Personas.NAMES) {
            String body = Personas.section(persona);
            // A persona with no section produces no skill at all.
            if (body != null) {
                // The persona name itself becomes the skill name, so it shares one namespace with
                // the workflow command names.
                out.add(new Command(persona, Personas.description(persona), body));
            }
        }
        return out;
    }

    /** Writes every command as a skill under {@code skillsDir}. */
    static void write(Path skillsDir) throws IOException {
        // This runs without reader forwarding, so every skill gets empty extra front matter.
        write(skillsDir, false);
    }

    /**
     * Command skills whose flow is read-only and fits the
     * {@code jalrilor-reader} subagent.
     */
    static final List<String> FORKED_TO_READER = List.of(COMMAND_NAMES.get(0));

    /**
     * {@link #write(Path)} with optional reader-subagent forwarding: each
     * {@link #FORKED_TO_READER} skill gets {@code context: fork} + the reader
     * agent. The body is unchanged.
     */
    static void write(Path skillsDir, boolean withReaderAgent) throws IOException {
        for (Command c : all()) {
            // For example, with the flag on, "read-process" gets the two lines "context: fork" and
            // "agent: jalrilor-reader". "run-process" gets an empty string, and so does every name
            // when the flag is off.
            String extra = withReaderAgent && FORKED_TO_READER.contains(c.name)
                    ? "context: fork\nagent: jalrilor-reader\n"
                    : "";
            SkillsExtractor.writeSkill(skillsDir, c.name, c.description, c.body, extra);
        }
    }

    // ── Command bodies. They assume the Studio MCP tools are available. ──────

    private static final String READ_PROCESS =
            """
            Read the process currently open in AI Studio with `get_process_overview` (use `read_process` only if you need exact XML).
            Explain what the process does: list the operators, describe the data flow, and identify the ML task (classification, regression, clustering, etc.).
            Check for deprecated operators (e.g., `set_role` instead of `blending:set_role`, `split_data` instead of `blending:split_data`, `decision_tree` instead of `concurrency:parallel_decision_tree`). If any are found, list them and suggest the non-deprecated replacement.
            If there are any other issues or potential improvements, mention them.
            """;

    /**
     * This flow edits the process and runs it again, so it is not read-only and stays out of
     * `FORKED_TO_READER`.
     */
    private static final String RUN_PROCESS =
            """
            Execute the process currently open in AI Studio using the `run_process` MCP tool.
            Analyze the results:
            - If successful, summarize what happened (use `profile_data` with `output:N` for the tables)
            - If errors occurred, explain the root cause and suggest a fix
            - If a fix is needed, apply it with `edit_process` (or `replace_process` for a restructuring) and run again
            """;

    /**
     * The body asks the user for the connection and the goal before it builds anything, and it
     * ends by loading the result with `replace_process`.
     */
    private static final String CREATE_MCP_PROCESS =
            """
            Create a new RapidMiner process that uses MCP Client operators to connect to an MCP server.
            Ask me which MCP server connection to use (e.g., "//Local Repository/Connections/My MCP Server").
            Then ask what I want to do: list tools, call a specific tool, or run an agentic prompt with an LLM.
            Use the correct named ports: `connection`, `data`, `llm_connection`, `mcp_connection`, `result`.
            Load the process into AI Studio with `replace_process` when done.
            """;

    /**
     * The body fixes the order of tool calls: `get_workspace`, then `read_data` and
     * `get_operator_usage_example`, then `replace_process`, a warning fix, one run, and
     * `save_process`.
     */
    private static final String CREATE_PIPELINE =
            """
            Create a new RapidMiner ML pipeline. Ask me:
            1. What dataset to use (repository path or column names)
            2. What task: classification, regression, clustering, or data preparation
            3. What model or approach to use
            Call `get_workspace` first, verify the columns with `read_data`, and copy nested wiring from `get_operator_usage_example`. Generate a complete process with proper preprocessing, model training, and evaluation.
            IMPORTANT: Use only non-deprecated operators (`blending:` and `concurrency:` prefixed keys).
            Load it into AI Studio with `replace_process`, fix its warnings, run it once, then `save_process`.
            """;

    /**
     * The body tells the agent to call the tool at once without arguments, so no questions are
     * asked first.
     */
    private static final String ARRANGE_PROCESS =
            """
            Arrange all operators in the currently open process for a clean visual layout.
            Call the `arrange_operators` MCP tool immediately — no arguments needed.
            """;
}
