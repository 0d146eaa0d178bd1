package com.jalrilor.cli;

import java.util.ArrayList;
import java.util.List;

/**
 * CLI-level {@code deny} rules that stop a model reading what can never belong in a user's
 * process - the jars and the connection secrets.
 *
 * <p>The rules are only produced for the Claude Code CLI; see {@link #supports(String)}.
 */
public final class PermissionRules {

    private PermissionRules() {}

    /** Only the Claude Code CLI gets these rules. */
    public static boolean supports(String providerId) {
        return "claude".equals(providerId);
    }

    /** The rules that must always be present. */
    public static List<String> denyRules(String studioHome) {
        List<String> deny = new ArrayList<>();
        // A null or blank home adds no studio-home rule; the jar and secret rules below are added
        // either way.
        if (studioHome != null && !studioHome.isBlank()) {
            deny.add("Read(" + normalise(studioHome) + "/**)");
        }
        deny.add("Read(**/*.jar)");

        // Archive and class-file tools that could read a jar's contents.
        deny.add("Bash(javap:*)");
        deny.add("Bash(jar:*)");
        deny.add("Bash(unzip:*)");
        deny.add("Bash(7z:*)");

        // Secrets: environment files and credential directories.
        deny.add("Read(**/.env)");
        deny.add("Read(**/.env.*)");
        deny.add("Read(~/.ssh/**)");
        deny.add("Read(~/.aws/**)");
        deny.add("Read(~/.config/gcloud/**)");
        // MCP connection files and the token store.
        deny.add("Read(**/.mcp.json)");
        deny.add("Read(**/.jalrilor/copilot-mcp.json)");
        deny.add("Read(**/.jalrilor/mcp-connection.json)");
        deny.add("Read(**/jalrilor/mcp-token.properties)");
        // Commands that dump the environment, including any token held in it.
        deny.add("Bash(env)");
        deny.add("Bash(printenv:*)");
        // Both the bare command and its argument form are listed as separate rules.
        deny.add("Bash(printenv)");
        deny.add("Bash(set)");
        deny.add("Bash(export -p)");
        deny.add("Bash(declare -x)");
        return deny;
    }

    /** Forward slashes without a trailing one, the form the rule matcher expects. */
    static String normalise(String path) {
        // Trimming comes first so trailing whitespace cannot hide a trailing slash.
        String p = path.trim().replace('\\', '/');
        // The length check keeps a lone root "/" and turns "///" into "/". For example,
        // "/opt/studio//" becomes "/opt/studio".
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }
}
