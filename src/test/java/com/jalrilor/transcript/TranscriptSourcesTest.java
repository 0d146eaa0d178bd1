package com.jalrilor.transcript;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each CLI's session file, in a temp home, is found for its folder, rendered, followed and summed. */
class TranscriptSourcesTest {

    @TempDir
    Path home;
    private String savedHome;
    private String work;
    /** The folder as written into JSON: the sources match folders whatever the slash. */
    private String workJson;
    private final long launch = System.currentTimeMillis() - 60_000;
    private final String now = Instant.now().toString();

    @BeforeEach
    void pointHomeAtTemp() {
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        work = home.resolve("my.proj").toString();
        workJson = work.replace('\\', '/');
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", savedHome);
        TranscriptService.setSession(null);
    }

    @Test
    void claudeSessionIsRenderedFollowedAndSummed() throws Exception {
        Path file = home.resolve(".claude/projects/" + work.replaceAll("[^A-Za-z0-9]", "-") + "/s1.jsonl");
        String rendered = renderAndFollow("claude", file,
                line("{'type':'user','message':{'content':'List the files'},'timestamp':'" + now + "'}")
                + line("{'type':'assistant','message':{'model':'claude-x','content':[{'type':'text','text':'Looking.'},"
                        + "{'type':'tool_use','name':'Bash','input':{'command':'ls'}}],"
                        + "'usage':{'input_tokens':10,'cache_read_input_tokens':900,'cache_creation_input_tokens':90,"
                        + "'output_tokens':5}}}")
                + line("{'type':'user','message':{'content':[{'type':'tool_result','content':[{'type':'text','text':'a.txt'}]}]}}"),
                line("{'type':'assistant','message':{'content':[{'type':'text','text':'One file.'}],"
                        + "'usage':{'input_tokens':1,'output_tokens':2}}}"),
                "One file.");
        assertTrue(rendered.contains("YOU\nList the files"), rendered);
        assertTrue(rendered.contains("CLAUDE\nLooking."), rendered);
        assertTrue(rendered.contains(">> Bash {\"command\":\"ls\"}"), rendered);
        assertTrue(rendered.contains("<< a.txt"), rendered);

        TokenUsage.Totals t = usage("claude");
        assertEquals(1001, t.input);
        assertEquals(900, t.cached);
        assertEquals(7, t.output);
    }

    @Test
    void codexSessionIsRenderedFollowedAndSummed() throws Exception {
        Path file = home.resolve(".codex/sessions/2025/01/02/rollout-1.jsonl");
        String rendered = renderAndFollow("codex", file,
                line("{'timestamp':'" + now + "','type':'session_meta','payload':{'timestamp':'" + now + "','cwd':'"
                        + workJson + "/'}}")
                + line("{'type':'response_item','payload':{'type':'message','role':'user','content':"
                        + "[{'type':'input_text','text':'<environment_context>x</environment_context>'}]}}")
                + line("{'type':'response_item','payload':{'type':'message','role':'user','content':"
                        + "[{'type':'input_text','text':'Run the tests'}]}}")
                + line("{'type':'response_item','payload':{'type':'function_call','name':'shell',"
                        + "'arguments':'{\\\"command\\\":[\\\"mvn\\\",\\\"test\\\"]}'}}")
                + line("{'type':'response_item','payload':{'type':'function_call_output',"
                        + "'output':'{\\\"output\\\":\\\"BUILD SUCCESS\\\"}'}}")
                + line("{'timestamp':'" + now + "','type':'token_usage_record','payload':{'usage':{'input_tokens':100,"
                        + "'cached_input_tokens':40,'output_tokens':20,'reasoning_output_tokens':5}}}"),
                line("{'type':'response_item','payload':{'type':'message','role':'assistant','content':"
                        + "[{'type':'output_text','text':'All green.'}]}}"),
                "All green.");
        assertTrue(rendered.contains("YOU\nRun the tests"), rendered);
        assertFalse(rendered.contains("environment_context"), rendered);
        assertTrue(rendered.contains(">> shell {\"command\":[\"mvn\",\"test\"]}"), rendered);
        assertTrue(rendered.contains("<< BUILD SUCCESS"), rendered);

        TokenUsage.Totals t = usage("codex");
        assertEquals(100, t.input);
        assertEquals(40, t.cached);
        assertEquals(25, t.output);
    }

    @Test
    void copilotSessionIsRenderedAndFollowed() throws Exception {
        Path file = home.resolve(".copilot/session-state/abc/events.jsonl");
        String rendered = renderAndFollow("copilot", file,
                line("{'type':'session.start','data':{'startTime':'" + now + "','context':{'cwd':'" + workJson + "'}}}")
                + line("{'type':'user.message','data':{'content':'Open the process'},'timestamp':'" + now + "'}")
                + line("{'type':'assistant.message','data':{'content':'','toolRequests':"
                        + "[{'name':'open_process','arguments':{'path':'//Local/p'}}]}}")
                + line("{'type':'tool.execution_complete','data':{'success':true,'result':{'content':'opened'}}}"),
                line("{'type':'assistant.message','data':{'content':'It is open.'}}"),
                "It is open.");
        assertTrue(rendered.contains("YOU\nOpen the process"), rendered);
        assertTrue(rendered.contains(">> open_process {\"path\":\"//Local/p\"}"), rendered);
        assertTrue(rendered.contains("<< opened"), rendered);
    }

    @Test
    void antigravitySessionIsRenderedAndFollowed() throws Exception {
        Path file = home.resolve(".gemini/tmp/" + GeminiTranscriptSource.sha256Hex(work) + "/chats/session-1.jsonl");
        String rendered = renderAndFollow("antigravity", file,
                line("{'id':'m1','type':'user','content':[{'text':'Build it'}]}")
                + line("{'id':'m2','type':'gemini','content':'Built.','toolCalls':"
                        + "[{'name':'run_shell_command','args':{'command':'make'},'resultDisplay':'ok'}]}"),
                line("{'id':'m3','type':'user','content':[{'text':'Thanks'}]}"),
                "Thanks");
        assertTrue(rendered.contains("YOU\nBuild it"), rendered);
        assertTrue(rendered.contains("ANTIGRAVITY\nBuilt."), rendered);
        assertTrue(rendered.contains(">> run_shell_command {\"command\":\"make\"}"), rendered);
    }

    @Test
    void codexSessionsOfOtherFoldersOrStartedBeforeTheLaunchAreNotTaken() throws Exception {
        Path dir = Files.createDirectories(home.resolve(".codex/sessions/2025/01/02"));
        Files.writeString(dir.resolve("rollout-other.jsonl"), line("{'type':'session_meta','payload':{'timestamp':'"
                + now + "','cwd':'" + workJson + "2'}}"));
        Files.writeString(dir.resolve("rollout-old.jsonl"), line("{'type':'session_meta','payload':{'timestamp':'"
                + Instant.ofEpochMilli(launch - 1000) + "','cwd':'" + workJson + "'}}"));
        TranscriptService.setSession(new TranscriptSession("codex", "Codex", work, launch, 0));

        assertTrue(TranscriptService.render(20, false).startsWith("No session found yet"));
    }

    /** Renders the session file, then checks that a line appended later shows at the next poll. */
    private String renderAndFollow(String provider, Path file, String lines, String appended, String lastText)
            throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, lines);
        TranscriptSession session = new TranscriptSession(provider, provider, work, launch, 0);
        TranscriptService.setSession(session);
        String rendered = TranscriptService.render(20, true);

        TranscriptSource source = TranscriptService.sourceFor(provider);
        int before = source.poll(session).entries.size();
        Files.writeString(file, appended, StandardOpenOption.APPEND);
        List<TranscriptEntry> after = source.poll(session).entries;
        assertEquals(before + 1, after.size());
        assertEquals(lastText, after.get(before).text);
        return rendered;
    }

    private TokenUsage.Totals usage(String provider) {
        UsageIndex index = new UsageIndex();
        assertTrue(index.refresh(new TranscriptSession(provider, provider, work, launch, 0)));
        return index.total();
    }

    private static String line(String singleQuoted) {
        return singleQuoted.replace('\'', '"') + "\n";
    }
}
