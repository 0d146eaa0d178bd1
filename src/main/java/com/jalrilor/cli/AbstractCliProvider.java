package com.jalrilor.cli;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the providers share: the npm install places, the install hint, the user's extra
 * arguments, the base environment and the workspace every CLI gets (reference skills, command
 * skills and the instruction file).
 */
abstract class AbstractCliProvider implements CliProvider {

    /** Skills directory of the CLIs that read {@code .agents/skills}. */
    static final String AGENT_SKILLS_DIR = ".agents/skills";

    /**
     * The places a global {@code npm install -g} puts {@code cmd} on this OS, then the bare name,
     * which is looked up on PATH (nvm and Volta installs are found that way).
     */
    static List<String> npmCandidates(String cmd) {
        String home = System.getProperty("user.home", ".");
        List<String> out = new ArrayList<>();
        if (Platform.isWindows()) {
            String appData = System.getenv("APPDATA");
            String roaming = appData != null && !appData.isBlank()
                    ? appData : Path.of(home, "AppData", "Roaming").toString();
            out.add(Path.of(roaming, "npm", cmd + ".cmd").toString());
        } else {
            if (Platform.isMac()) {
                out.add("/opt/homebrew/bin/" + cmd);
            }
            out.add("/usr/local/bin/" + cmd);
            out.add("/usr/bin/" + cmd);
            out.add(home + "/.npm-global/bin/" + cmd);
        }
        out.add(cmd);
        return out;
    }

    /** The install hint: the npm line, and the Homebrew line on a mac when there is one. */
    static String installLines(String product, String brewCmdOrNull, String npmCmd) {
        StringBuilder sb = new StringBuilder("Install ").append(product).append(" with:\n  ")
                .append(npmCmd);
        if (brewCmdOrNull != null && Platform.isMac()) {
            sb.append("\nor with Homebrew:\n  ").append(brewCmdOrNull);
        }
        return sb.toString();
    }

    /**
     * A new list: {@code args} followed by the user's extra arguments, split at whitespace
     * outside single or double quotes (the quotes are dropped).
     */
    static List<String> withExtraArgs(List<String> args, LaunchSettings s) {
        List<String> out = new ArrayList<>(args);
        StringBuilder token = new StringBuilder();
        boolean inToken = false;
        char quote = 0;
        for (char c : s.cliExtraArgs.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    token.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                inToken = true;
            } else if (Character.isWhitespace(c)) {
                if (inToken) {
                    out.add(token.toString());
                    token.setLength(0);
                    inToken = false;
                }
            } else {
                token.append(c);
                inToken = true;
            }
        }
        if (inToken) {
            out.add(token.toString());
        }
        return out;
    }

    /**
     * A fresh, mutable map for the provider's variables. The MCP token is not in it: only the
     * providers whose config refers to {@code JALRILOR_MCP_TOKEN} add it.
     */
    static Map<String, String> baseEnvironment(McpEndpoint mcp) {
        return new LinkedHashMap<>();
    }

    /** The shared workspace with the skills under {@code .agents/skills}. */
    void writeAgentSkillsWorkspace(Path workDir) throws IOException {
        writeSharedWorkspace(workDir, AGENT_SKILLS_DIR);
    }

    /**
     * Writes the reference skills and their INDEX.md, the command skills, and the managed block
     * of this CLI's instruction file, which points at {@code skillsDirRel}.
     */
    void writeSharedWorkspace(Path workDir, String skillsDirRel) throws IOException {
        Path skillsDir = workDir.resolve(skillsDirRel);
        SkillsExtractor.extract(skillsDir);
        CommandSkills.write(skillsDir);
        InstructionsWriter.write(workDir.resolve(instructionsFileName()),
                InstructionsWriter.body(displayName(), skillsDirRel));
    }
}
