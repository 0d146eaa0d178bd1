/*
 * Gives callers access to a running AI Studio desktop instance. It launches child processes
 * (pseudo-terminal or plain), finds executables and files, runs the process open in the editor
 * either in-process or through the installed batch script, and renders repository data as markdown
 * previews. AI Studio classes are never linked at compile time: each one is found by name and
 * called through reflection, with fallbacks when a method or class is absent. Run results come
 * back as pipe-delimited strings that start with SUCCESS or ERROR, while repository previews use
 * plain text with an "ERROR: " prefix. Previews flow loadRepositoryObject → previewIOObject → an
 * ExampleSet or Belt-table formatter → per-column value readers, and no state is kept besides the
 * logger.
 */
package com.jalrilor.helper;

import com.pty4j.PtyProcess;
import com.pty4j.PtyProcessBuilder;
import com.jalrilor.cli.CommandLine;
import com.jalrilor.cli.PathScan;
import com.jalrilor.terminal.PtyBackend;
import com.jalrilor.tools.LastRunHolder;
import com.jalrilor.tools.SecretScrubber;
import com.jalrilor.tools.TableProfiling;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

/**
 * Reflection-heavy interactions with AI Studio's Process, IOContainer,
 * ExampleSet, and Repository APIs, plus process launching and filesystem
 * access. AI Studio classes are reached via {@link Class#forName(String)} and
 * {@link java.lang.reflect.Method} invocation; privileged operations run inside
 * {@link java.security.AccessController#doPrivileged} blocks.
 */
public final class ProcessHelper {

    /**
     * Launches and run milestones are logged at INFO. Failures that end a call or abandon a main
     * strategy go to WARNING, and swallowed fallbacks go to FINE, so raising this logger to FINE
     * shows why a reflection path was skipped.
     */
    private static final Logger LOG = Logger.getLogger(ProcessHelper.class.getName());

    /**
     * Only static methods are offered; the private constructor prevents instances.
     */
    private ProcessHelper() {}

    /**
     * Launches a PTY (pseudo-terminal) process, with the whole
     * {@code PtyProcessBuilder} chain executed inside an
     * {@link java.security.AccessController#doPrivileged(PrivilegedExceptionAction)}
     * block.
     */
    public static PtyProcess startPtyProcess(String[] command, Map<String, String> env,
            String workDir, int columns, int rows) throws Exception {
        // os.name defaults to an empty string, so a missing property reaches PtyBackend as text
        // rather than null. Whether ConPTY is requested comes only from that call's answer for the
        // environment map and that name.
        boolean conPty = PtyBackend.useConPty(env, System.getProperty("os.name", ""));
        // The log text is built before launch, so an exception from either redaction helper ends
        // the call before any process exists.
        LOG.info("ProcessHelper.startPtyProcess: "
                + launchLogLine(command) + (conPty ? " [ConPTY requested]" : ""));
        // The whole builder chain runs in the privileged action, so permission checks made while
        // spawning stop at this frame. Console mode is off, and the terminal starts with the given
        // column and row counts. A checked exception from start() reaches the caller wrapped in
        // PrivilegedActionException; unchecked ones pass through unchanged.
        PtyProcess process = AccessController.doPrivileged(
                (PrivilegedExceptionAction<PtyProcess>) () -> new PtyProcessBuilder()
                        .setCommand(command)
                        .setEnvironment(env)
                        .setDirectory(workDir)
                        .setConsole(false)
                        .setUseWinConPty(conPty)
                        .setInitialColumns(columns)
                        .setInitialRows(rows)
                        .start());
        // Records the concrete class pty4j returned, which can be read next to the earlier
        // "[ConPTY requested]" marker when checking which backend actually ran.
        LOG.info("PTY backend in use: " + process.getClass().getSimpleName());
        return process;
    }

    /**
     * Launch-log projection honoring both redaction layers: the structural
     * {@link CommandLine#redactForLog}, then the value-level
     * {@link SecretScrubber}. The scrubbed projection is used ONLY for this
     * diagnostics string: {@code startPtyProcess} / {@code startProcess}
     * receive the original command array.
     */
    private static String launchLogLine(String[] command) {
        return SecretScrubber.scrub(CommandLine.redactForLog(command));
    }

    /**
     * Starts a standard (non-PTY) process with stderr merged into stdout.
     */
    public static Process startProcess(String[] command, Map<String, String> env,
            String workDir) throws Exception {
        LOG.info("ProcessHelper.startProcess: "
                + launchLogLine(command));
        return AccessController.doPrivileged(
                (PrivilegedExceptionAction<Process>) () -> {
                    ProcessBuilder pb = new ProcessBuilder(command);
                    // ProcessBuilder starts from a copy of this JVM's environment, so a non-null
                    // map adds or overrides variables rather than replacing the set; a null map
                    // leaves the inherited environment as is.
                    if (env != null) {
                        pb.environment().putAll(env);
                    }
                    // With a null workDir the child inherits the JVM's current working directory.
                    if (workDir != null) {
                        pb.directory(new File(workDir));
                    }
                    // With stderr merged, the caller reads everything from getInputStream() alone;
                    // if that stream is not drained, a child producing much output can block on a
                    // full pipe.
                    pb.redirectErrorStream(true);
                    return pb.start();
                });
    }

    /**
     * Returns whether a file exists at the given path, checked inside an
     * {@code AccessController.doPrivileged} block.
     */
    public static boolean fileExists(String path) {
        // The check runs in the privileged action so the read permission is judged for this class.
        // A null path throws NullPointerException from the File constructor, which is not caught
        // here.
        return AccessController.doPrivileged(
                (PrivilegedAction<Boolean>) () -> new File(path).exists());
    }

    /**
     * Looks for an executable on the OS PATH. Delegates to the shared
     * {@link PathScan} (PATH+PATHEXT search) inside a privileged block.
     */
    public static String findOnPath(String command) {
        try {
            // The platform flag is a lower-cased substring test on os.name, e.g. "windows 11"
            // matches. It is handed to PathScan together with the raw PATH and PATHEXT values,
            // either of which is null when that variable is unset.
            final boolean windows = System.getProperty("os.name", "")
                    .toLowerCase().contains("win");
            return AccessController.doPrivileged(
                    (PrivilegedAction<String>) () -> PathScan.find(command,
                            System.getenv("PATH"), System.getenv("PATHEXT"),
                            windows, p -> {
                        // The predicate accepts a candidate only when it is a regular file the JVM
                        // may execute; directories and non-executable files are rejected.
                        File f = new File(p);
                        return f.isFile() && f.canExecute();
                    }));
        } catch (Exception e) {
            // Any exception, whether from PathScan, a permission check or the environment lookup,
            // is logged at FINE only and reported to the caller as null.
            LOG.fine("findOnPath failed for " + command + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Runs the currently open process in AI Studio by calling
     * {@code Process.run()} on a background thread, waiting up to the given
     * timeout, and pushing the results to AI Studio's Results tab.
     *
     * @param timeoutSeconds max seconds to wait
     * @return "SUCCESS|message" or "ERROR|exceptionClass|operator|message\n\ntrace"
     */
    public static String runCurrentProcess(int timeoutSeconds) {
        try {
            // Everything from locating the editor's process to waiting on the run happens inside
            // this privileged action. Early problems return ERROR strings directly. A checked
            // exception that escapes the action, such as ClassNotFoundException, reaches the outer
            // catch wrapped in PrivilegedActionException, so that wrapper's simple name becomes
            // the reported class.
            return AccessController.doPrivileged(
                    (PrivilegedExceptionAction<String>) () -> {

                LOG.info("runCurrentProcess: starting (timeout="
                        + timeoutSeconds + "s)");

                // Grab MainFrame and process
                Class<?> guiClass = Class.forName(
                        "com.rapidminer.gui.RapidMinerGUI");
                // getMainFrame is static, hence the null receiver. A null frame, like a null
                // process below, is reported in the same four-field layout with the operator field
                // left empty.
                Object mainFrame = guiClass.getMethod("getMainFrame").invoke(null);
                if (mainFrame == null) {
                    return "ERROR|RuntimeError||AI Studio MainFrame not available";
                }

                // This one reference is used by the worker thread, the timeout handler and the
                // Results-tab push, even if the editor opens another process while the run is
                // going.
                Object process = mainFrame.getClass().getMethod("getProcess")
                        .invoke(mainFrame);
                if (process == null) {
                    return "ERROR|RuntimeError||No process is currently open in AI Studio";
                }

                // Run Process.run() on a background thread with timeout.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                // A fresh single-thread executor per call lets future.get impose the timeout while
                // run() blocks on its own thread. The finally block shuts it down on every path
                // out of this try.
                try {
                    Future<String> future = executor.submit(() -> {
                        try {
                            // Process.run() returns IOContainer containing the results.
                            Method runMethod = process.getClass().getMethod("run");
                            // run() is looked up on the runtime class and called with no
                            // arguments. An exception thrown during the run arrives as
                            // InvocationTargetException and is unwrapped further down so the real
                            // cause is reported.
                            Object ioContainer = runMethod.invoke(process);

                            // Extract the outputs from the IOContainer and store them
                            // so that read_data (and other introspection tools) can
                            // preview the data immediately after a run.
                            List<Object> outputs = new ArrayList<>();
                            if (ioContainer != null) {
                                try {
                                    Method asList = ioContainer.getClass()
                                            .getMethod("asList");
                                    outputs.addAll((List<?>) asList.invoke(ioContainer));
                                } catch (Exception ignored) {
                                    // asList() not available — outputs stay empty
                                }
                            }
                            // The holder is updated on every run that returns normally, even with
                            // an empty list, so an earlier run's outputs are replaced. A run that
                            // throws never gets here and leaves the previous outputs in place.
                            LastRunHolder.set(outputs);

                            // Summarize output so the LLM sees what was actually
                            // produced and can choose the next tool call.
                            String outputInfo = outputs.size() + " output(s)."
                                    + TableProfiling.outputsSection(outputs);

                            // Push results to AI Studio's built-in Results tab
                            // via ResultDisplay.showData(ioContainer, processName).
                            if (ioContainer != null) {
                                try {
                                    // Get the process name from the root operator
                                    String processName = "MCP Process";
                                    // The title shown in the Results tab is the root operator's
                                    // name when it can be read. Any reflection failure or a null
                                    // name keeps the fixed default.
                                    try {
                                        Method getRootOp = process.getClass()
                                                .getMethod("getRootOperator");
                                        Object rootOp = getRootOp.invoke(process);
                                        if (rootOp != null) {
                                            Method getName = rootOp.getClass()
                                                    .getMethod("getName");
                                            Object name = getName.invoke(rootOp);
                                            if (name != null) processName = name.toString();
                                        }
                                    } catch (Exception ignored) {
                                        // Fall back to default name
                                    }

                                    // Get ResultDisplay from MainFrame and call showData
                                    Method getResultDisplay = mainFrame.getClass()
                                            .getMethod("getResultDisplay");
                                    Object resultDisplay = getResultDisplay
                                            .invoke(mainFrame);
                                    // A null result display simply skips the UI push; the run
                                    // still reports SUCCESS.
                                    if (resultDisplay != null) {
                                        // Must be on EDT — wrap in SwingUtilities.invokeLater
                                        final String pName = processName;
                                        // showData is queued and runs later, possibly after this
                                        // worker has already returned its result. Its failures are
                                        // only logged at FINE and never change the returned
                                        // string.
                                        SwingUtilities.invokeLater(() -> {
                                            try {
                                                // The exact lookup uses the container's runtime
                                                // class as the first parameter type, so it matches
                                                // only if showData declares that same class. When it
                                                // declares a supertype, the NoSuchMethodException
                                                // leads to the looser search below.
                                                Method showData = resultDisplay.getClass()
                                                        .getMethod("showData",
                                                                ioContainer.getClass(),
                                                                String.class);
                                                showData.invoke(resultDisplay, ioContainer, pName);
                                                LOG.info("Results pushed to AI Studio Results tab");
                                            } catch (NoSuchMethodException nsme) {
                                                // Exact signature not found — fall back to
                                                // any two-argument showData
                                                try {
                                                    // getMethods() order is unspecified, so among
                                                    // several public two-argument showData methods the
                                                    // first one listed is used. If invoking it throws,
                                                    // the inner catch ends the search; the remaining
                                                    // candidates are not tried.
                                                    for (Method m : resultDisplay.getClass().getMethods()) {
                                                        if (m.getName().equals("showData")
                                                                && m.getParameterCount() == 2) {
                                                            m.invoke(resultDisplay, ioContainer, pName);
                                                            LOG.info("Results pushed to AI Studio Results tab (fallback)");
                                                            return;
                                                        }
                                                    }
                                                } catch (Exception inner) {
                                                    LOG.fine("Could not call showData: " + inner.getMessage());
                                                }
                                            } catch (Exception e) {
                                                LOG.fine("Failed to show results in UI: " + e.getMessage());
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    LOG.fine("Could not push results to ResultDisplay: " + e.getMessage());
                                }
                            }

                            return "SUCCESS|Process executed successfully. " + outputInfo;
                        } catch (InvocationTargetException ite) {
                            // The cause is formatted so the error names the process's own
                            // exception and, when that exception has getOperator(), the failing
                            // operator. A wrapper without a cause is formatted itself.
                            Throwable cause = ite.getCause() != null ? ite.getCause() : ite;
                            return formatExecutionError(cause);
                        } catch (Exception e) {
                            return formatExecutionError(e);
                        }
                    });

                    // Waits at most timeoutSeconds; zero or less makes get() throw
                    // TimeoutException at once unless the task has already finished.
                    // InterruptedException and ExecutionException are not caught here and leave
                    // through the privileged action.
                    return future.get(timeoutSeconds, TimeUnit.SECONDS);

                } catch (TimeoutException te) {
                    // Try to stop the process
                    try {
                        // stop() is requested from this thread while run() may still be executing
                        // on the worker. A missing method or any failure is ignored, and the
                        // timeout error is returned either way, whether or not the run has ended
                        // yet.
                        Method stopMethod = process.getClass().getMethod("stop");
                        stopMethod.invoke(process);
                    } catch (Exception ignored) {}
                    return "ERROR|TimeoutError||Process timed out after " +
                            timeoutSeconds + " seconds";
                } finally {
                    // shutdownNow interrupts the worker if it is still busy. This happens on the
                    // normal, error and timeout paths alike, and the executor is never reused.
                    executor.shutdownNow();
                }
            });
        } catch (Exception e) {
            // The stack is logged at WARNING and the same pipe shape is returned with an empty
            // operator field. A null message appears as the text "null".
            LOG.log(Level.WARNING, "runCurrentProcess failed", e);
            return "ERROR|" + e.getClass().getSimpleName() + "||" + e.getMessage();
        }
    }

    /**
     * Runs the currently open process via a CLI batch subprocess.
     * The process is saved to a temp location in the local repository, the
     * batch script is invoked to run it, and the temp entry is cleaned up
     * afterwards.
     */
    public static String runProcessBatch(String localRepoPath, int timeoutSeconds) {
        try {
            // The steps run in order, and each failure returns at once. Every error return placed
            // after the temp file has been written calls cleanupTemp first; a failed write returns
            // without it.
            return AccessController.doPrivileged(
                    (PrivilegedExceptionAction<String>) () -> {

                LOG.info("runProcessBatch: starting (timeout="
                        + timeoutSeconds + "s)");

                // Step 1: Get the current process XML from AI Studio
                String processXml;
                try {
                    // Access the current process via reflection
                    Class<?> guiClass = Class.forName(
                            "com.rapidminer.gui.RapidMinerGUI");
                    // Same lookup as in runCurrentProcess: static getMainFrame, then getProcess on
                    // the frame, with each null reported as its own error.
                    Object mainFrame = guiClass.getMethod("getMainFrame").invoke(null);
                    if (mainFrame == null) {
                        return "ERROR|RuntimeError||AI Studio MainFrame not available";
                    }
                    Object process = mainFrame.getClass().getMethod("getProcess")
                            .invoke(mainFrame);
                    if (process == null) {
                        return "ERROR|RuntimeError||No process is currently open in AI Studio";
                    }

                    // Get process XML via getXML(false)
                    Method getRootOp = process.getClass().getMethod("getRootOperator");
                    // A null root operator causes a NullPointerException on the next call, which
                    // the catch below reports with the "Failed to get process XML" text. An
                    // exception thrown by getXML itself arrives as InvocationTargetException, so
                    // that wrapper's name is the one shown.
                    Object rootOp = getRootOp.invoke(process);
                    Method getXmlMethod = rootOp.getClass()
                            .getMethod("getXML", boolean.class);
                    processXml = (String) getXmlMethod.invoke(rootOp, Boolean.FALSE);
                } catch (Exception e) {
                    return "ERROR|" + e.getClass().getSimpleName()
                            + "||Failed to get process XML: " + e.getMessage();
                }

                // Null or empty XML is rejected before anything is written to disk.
                if (processXml == null || processXml.isEmpty()) {
                    return "ERROR|RuntimeError||Process XML is empty";
                }

                // Step 2: Write the process to a temporary local repository entry
                String tempEntryName = "__jalrilor_batch_temp_" + System.currentTimeMillis();
                // If localRepoPath is null, File(String, String) uses the child alone, giving a
                // path relative to the working directory. A local repository keeps a process as
                // <name>.rmp in its folder.
                File tempProcessDir = new File(localRepoPath, "processes");
                // Example: with localRepoPath "/data/repo" and a timestamp of 123, the file is
                // /data/repo/processes/__jalrilor_batch_temp_123.rmp. The script is later given
                // "//Local Repository/processes/__jalrilor_batch_temp_123" without the extension.
                // Both name the same entry only when localRepoPath is the folder of the repository
                // called "Local Repository".
                File tempProcessFile = new File(tempProcessDir, tempEntryName + ".rmp");

                try {
                    // The result of mkdirs is not checked. If the folder cannot be created,
                    // writeString fails and the catch below reports that instead.
                    tempProcessDir.mkdirs();
                    // Prepend an XML declaration if missing
                    String fullXml = processXml;
                    // A declaration is added only when the text does not already start with
                    // "<?xml". The added one names UTF-8, which matches the charset used to write
                    // the file.
                    if (!fullXml.startsWith("<?xml")) {
                        fullXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + fullXml;
                    }
                    Files.writeString(tempProcessFile.toPath(), fullXml, StandardCharsets.UTF_8);
                    LOG.info("Saved temp process to: " + tempProcessFile.getAbsolutePath());
                } catch (Exception e) {
                    return "ERROR|" + e.getClass().getSimpleName()
                            + "||Failed to save temp process: " + e.getMessage();
                }

                // Step 3: Find the AI Studio installation directory
                String studioHome = System.getProperty("rapidminer.home");
                // An unset or empty rapidminer.home property falls back to scanning fixed install
                // folders. Only a null from that scan ends the run, and the temp file is deleted
                // before returning.
                if (studioHome == null || studioHome.isEmpty()) {
                    // Try common install locations
                    studioHome = findStudioHome();
                }
                if (studioHome == null) {
                    cleanupTemp(tempProcessFile);
                    return "ERROR|RuntimeError||Cannot find AI Studio installation (rapidminer.home not set)";
                }

                // Step 4: Build the batch command (platform-aware)
                boolean isWindows = System.getProperty("os.name", "")
                        .toLowerCase().contains("win");
                String scriptPath;
                // Both script paths sit under the same scripts folder; only the extension differs:
                // .bat on Windows, .sh elsewhere.
                if (isWindows) {
                    scriptPath = studioHome + File.separator + "scripts"
                            + File.separator + "ai-studio-batch.bat";
                } else {
                    scriptPath = studioHome + File.separator + "scripts"
                            + File.separator + "ai-studio-batch.sh";
                }
                File scriptFile = new File(scriptPath);
                // The script is checked even when the home came from the system property, because
                // findStudioHome verifies the script but the property is taken as given.
                if (!scriptFile.exists()) {
                    cleanupTemp(tempProcessFile);
                    return "ERROR|RuntimeError||Batch script not found: " + scriptPath;
                }

                // The entry is given in repository notation, not as a filesystem path, and without
                // the .rmp extension.
                String repoEntry = "//Local Repository/processes/" + tempEntryName;
                String rawOutput;
                LOG.info("Running batch with repo entry: " + repoEntry);

                // Step 5: Run the batch process and capture output
                try {
                    String[] cmd;
                    // On Windows the .bat runs through cmd.exe /c. Elsewhere the .sh is passed to
                    // /bin/sh, so it needs no execute permission. The repository entry is the
                    // script's only argument.
                    if (isWindows) {
                        cmd = new String[]{ "cmd.exe", "/c", scriptPath, repoEntry };
                    } else {
                        cmd = new String[]{ "/bin/sh", scriptPath, repoEntry };
                    }
                    ProcessBuilder pb = new ProcessBuilder(cmd);
                    pb.redirectErrorStream(true);
                    // The child gets this JVM's environment plus RAPIDMINER_HOME set to the
                    // resolved install folder, with stderr merged into the one stream read below.
                    pb.environment().put("RAPIDMINER_HOME", studioHome);
                    var proc = pb.start();

                    StringBuilder output = new StringBuilder();
                    // Read output on a background thread while waiting
                    Thread reader = new Thread(() -> {
                        // Output is drained concurrently so the child does not block on a full
                        // pipe while waitFor is pending. Lines are decoded with the platform
                        // default charset and rejoined with "\n", and any read error just ends the
                        // loop.
                        try (InputStream is = proc.getInputStream();
                             BufferedReader br = new BufferedReader(
                                     new InputStreamReader(is))) {
                            String line;
                            while ((line = br.readLine()) != null) {
                                output.append(line).append("\n");
                            }
                        } catch (Exception ignored) {}
                    });
                    reader.start();

                    // waitFor returns false when the timeout expires first. The child is then
                    // killed, the reader gets up to five seconds to finish, and whatever output
                    // was collected is appended to the timeout error.
                    boolean finished = proc.waitFor(timeoutSeconds, TimeUnit.SECONDS);
                    if (!finished) {
                        proc.destroyForcibly();
                        reader.join(5000);
                        cleanupTemp(tempProcessFile);
                        return "ERROR|TimeoutError||Batch process timed out after "
                                + timeoutSeconds + " seconds\n\nPartial output:\n" + output;
                    }
                    // On a normal exit the reader gets up to five seconds to reach end of stream
                    // before the buffer is read. exitValue cannot throw here because waitFor
                    // reported the child as finished.
                    reader.join(5000);

                    int exitCode = proc.exitValue();
                    rawOutput = output.toString();
                    // The temp file is deleted before parsing, so it is gone however the output is
                    // classified.
                    cleanupTemp(tempProcessFile);

                    return parseBatchOutput(exitCode, rawOutput);

                } catch (Exception e) {
                    // This catch covers a script that fails to start and an interruption while
                    // waiting. The temp file is removed, and the message carries the exception's
                    // simple name.
                    cleanupTemp(tempProcessFile);
                    return "ERROR|" + e.getClass().getSimpleName()
                            + "||Batch execution failed: " + e.getMessage();
                }
        });
        } catch (Exception e) {
            LOG.log(Level.WARNING, "runProcessBatch failed", e);
            return "ERROR|" + e.getClass().getSimpleName() + "||" + e.getMessage();
        }
    }

    /** Finds the AI Studio installation directory. */
    private static String findStudioHome() {
        boolean isWindows = System.getProperty("os.name", "")
                .toLowerCase().contains("win");
        // Roots are checked in order. Within a root, the first subfolder whose name starts with
        // "AI Studio" and that holds scripts/<batch script> wins. listFiles() order is
        // unspecified, so with several such installs under one root, which one is chosen is not
        // defined.
        String[] searchDirs;
        if (isWindows) {
            searchDirs = new String[]{
                "C:\\Program Files\\Altair\\RapidMiner",
                "C:\\Program Files (x86)\\Altair\\RapidMiner"
            };
        } else {
            // user.home falls back to "/root" only when the property is missing.
            String home = System.getProperty("user.home", "/root");
            searchDirs = new String[]{
                "/opt/Altair/RapidMiner",
                "/usr/local/Altair/RapidMiner",
                home + "/Altair/RapidMiner",
                "/Applications/Altair/RapidMiner"
            };
        }
        for (String dir : searchDirs) {
            File root = new File(dir);
            if (root.isDirectory()) {
                File[] subs = root.listFiles();
                if (subs != null) {
                    for (File sub : subs) {
                        if (sub.isDirectory() && sub.getName().startsWith("AI Studio")) {
                            String scriptName = isWindows ? "ai-studio-batch.bat"
                                    : "ai-studio-batch.sh";
                            File script = new File(sub,
                                    "scripts" + File.separator + scriptName);
                            // Requiring the script means a matching folder without it is skipped
                            // and the search goes on.
                            if (script.exists()) {
                                LOG.info("Found AI Studio at: " + sub.getAbsolutePath());
                                return sub.getAbsolutePath();
                            }
                        }
                    }
                }
            }
        }
        // null when no root exists or none holds a matching install; runProcessBatch turns that
        // into an error.
        return null;
    }

    /** Parses batch subprocess output into the standard pipe-delimited format. */
    private static String parseBatchOutput(int exitCode, String rawOutput) {
        // Null output is treated as empty. That yields SUCCESS only with exit code 0; any other
        // code gives the BatchError default.
        if (rawOutput == null) rawOutput = "";

        // Filter out noise lines (banner, licensing) and extract useful info.
        String[] lines = rawOutput.split("\\R");
        StringBuilder filtered = new StringBuilder();
        // Error details are gathered across lines by different rules: the operator name is
        // overwritten by each later match, while the exception class and the message keep the
        // first value found.
        boolean foundError = false;
        String errorOp = "";
        String errorClass = "";
        String errorMsg = "";

        for (String line : lines) {
            String trimmed = line.trim();
            // Blank lines, banner and licensing lines, logging-setup lines and JVM
            // reflective-access warnings are dropped by prefix. They neither appear in the output
            // nor count as errors.
            if (trimmed.isEmpty()) continue;
            if (trimmed.startsWith("Altair RapidMiner")) continue;
            if (trimmed.startsWith("Licensed to")) continue;
            if (trimmed.startsWith("Loading")) continue;
            if (trimmed.startsWith("Initializing")) continue;
            if (trimmed.startsWith("SLF4J")) continue;
            if (trimmed.startsWith("log4j")) continue;
            if (trimmed.contains("WARNING:") && trimmed.contains("reflective access")) continue;
            if (trimmed.startsWith("WARNING: An illegal")) continue;
            if (trimmed.startsWith("WARNING: All illegal")) continue;
            if (trimmed.startsWith("WARNING: Please consider")) continue;

            // Detect errors in log/output lines
            if (trimmed.contains("ERROR") || trimmed.contains("Exception")
                    || trimmed.contains("SEVERE") || trimmed.contains("error")) {
                // Matching is case-sensitive: "ERROR", "SEVERE", "Exception" or lowercase "error"
                // mark a line. So "0 errors" counts, while a line reading only "Error: bad input"
                // does not. One marked line is enough to report failure even when the exit code is
                // 0.
                foundError = true;
                // Try to extract operator name
                Matcher opMatcher = Pattern
                        .compile("operator '([^']+)'").matcher(trimmed);
                // Example: "Process failed: operator 'Read CSV' threw UserError" yields the
                // operator name Read CSV, and the class pattern below yields UserError.
                if (opMatcher.find()) errorOp = opMatcher.group(1);
                // Try to extract exception class
                Matcher exMatcher = Pattern
                        .compile("(\\w+(?:Error|Exception))")
                        .matcher(trimmed);
                // The class pattern needs at least one word character before "Error" or
                // "Exception" and stops at dots. So "java.io.IOException" yields "IOException",
                // while a bare "Error" yields nothing.
                if (exMatcher.find() && errorClass.isEmpty()) {
                    errorClass = exMatcher.group(1);
                }
                if (errorMsg.isEmpty()) errorMsg = trimmed;
            }

            // Marked lines stay in the output along with every other line that passes the filters,
            // each one trimmed.
            filtered.append(trimmed).append("\n");
        }

        String filteredOutput = filtered.toString().trim();

        // Success needs both a zero exit code and no marked line. Otherwise missing fields get
        // defaults: exit code 1 with no marked lines gives "ERROR|BatchError||Process exited with
        // code 1" followed by the output.
        if (exitCode == 0 && !foundError) {
            return "SUCCESS|Batch execution completed successfully.\n\nOutput:\n" + filteredOutput;
        } else {
            if (errorClass.isEmpty()) errorClass = "BatchError";
            if (errorMsg.isEmpty()) errorMsg = "Process exited with code " + exitCode;
            return "ERROR|" + errorClass + "|" + errorOp + "|" + errorMsg
                    + "\n\nFull output:\n" + filteredOutput;
        }
    }

    /** Deletes the temporary process entry (a file, or a directory with its files). */
    private static void cleanupTemp(File dir) {
        try {
            // Every caller here passes the .rmp file. listFiles() returns null for a regular file,
            // so only the final delete() runs. For a directory, only direct children are removed,
            // and delete() results are not checked, so a non-empty subfolder would keep the
            // directory in place.
            if (dir != null && dir.exists()) {
                // Delete all files in directory first
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        f.delete();
                    }
                }
                dir.delete();
                // This line is logged whenever the path existed, even if delete() returned false.
                LOG.info("Cleaned up temp directory: " + dir.getAbsolutePath());
            }
        } catch (Exception e) {
            LOG.fine("Failed to clean up temp dir: " + e.getMessage());
        }
    }

    /**
     * Reads data from an AI Studio repository entry and returns a preview.
     */
    public static String readRepositoryData(String repoPath, int maxRows) {
        try {
            LOG.info("readRepositoryData: " + repoPath + " (maxRows=" + maxRows + ")");
            Object ioObject = loadRepositoryObject(repoPath);
            return previewIOObject(ioObject, repoPath, maxRows);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "readRepositoryData failed", e);
            // Only one level of cause is unwrapped. The IllegalStateException from
            // loadRepositoryObject has no cause and is reported itself, e.g. "ERROR:
            // IllegalStateException: Data not found at path: //Local Repository/data/X". A checked
            // exception arrives wrapped by doPrivileged, and its inner exception is reported. The
            // colon format differs from the pipe layout of the run methods.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            return "ERROR: " + cause.getClass().getSimpleName() + ": " + cause.getMessage();
        }
    }

    /**
     * Loads the repository entry at the given path into an IOObject.
     *
     * @param repoPath full repository path, e.g. {@code //Local Repository/data/Golf_Data}
     * @return the IOObject (never null when no exception is thrown)
     */
    public static Object loadRepositoryObject(String repoPath) throws Exception {
        // Every step runs inside the privileged action. Runtime exceptions such as the
        // IllegalStateException below pass through unchanged, while checked ones (class not found,
        // InvocationTargetException) reach the caller wrapped in PrivilegedActionException.
        return AccessController.doPrivileged(
                (PrivilegedExceptionAction<Object>) () -> {
            // Navigate: RepositoryLocation(path) → locateData() → retrieveData(null)
            Class<?> repoLocClass = Class.forName("com.rapidminer.repository.RepositoryLocation");
            // The path string goes straight to the RepositoryLocation constructor. If that
            // constructor throws, newInstance wraps the exception in InvocationTargetException.
            Object location = repoLocClass.getConstructor(String.class).newInstance(repoPath);

            // locateData(); locateEntry() as fallback
            Object dataEntry;
            // Only NoSuchMethodException switches to locateEntry; an exception thrown inside
            // locateData propagates instead.
            try {
                Method locateData = repoLocClass.getMethod("locateData");
                dataEntry = locateData.invoke(location);
            } catch (NoSuchMethodException e) {
                Method locateEntry = repoLocClass.getMethod("locateEntry");
                dataEntry = locateEntry.invoke(location);
            }
            if (dataEntry == null) {
                throw new IllegalStateException("Data not found at path: " + repoPath);
            }

            // IOObjectEntry.retrieveData(ProgressListener) — try with null first
            Object ioObject;
            // Only a missing retrieveData(ProgressListener) signature reaches the fallbacks. If
            // the ProgressListener class cannot be loaded, or retrieveData itself throws, that
            // exception propagates without trying them.
            try {
                Method retrieveData = dataEntry.getClass()
                        .getMethod("retrieveData", Class.forName("com.rapidminer.tools.ProgressListener"));
                ioObject = retrieveData.invoke(dataEntry, (Object) null);
            } catch (NoSuchMethodException e) {
                // Try alternate method names/signatures
                try {
                    // The fallback takes the first public method named retrieveData and passes
                    // null for every parameter. A primitive parameter makes invoke throw
                    // IllegalArgumentException, which moves on to getData, as does an exception
                    // from the method itself.
                    Method retrieveData = findMethodByName(dataEntry.getClass(), "retrieveData");
                    ioObject = retrieveData.invoke(dataEntry, getNullArgs(retrieveData));
                } catch (Exception e2) {
                    try {
                        Method getData = findMethodByName(dataEntry.getClass(), "getData");
                        ioObject = getData.invoke(dataEntry, getNullArgs(getData));
                    } catch (Exception e3) {
                        // When both fallbacks fail, the message lists the entry's class and its
                        // get/retrieve/load/read methods with parameter counts, e.g.
                        // "retrieveData(1), getName(0)".
                        throw new IllegalStateException(
                                "Cannot retrieve data from " + repoPath
                                        + ". Entry type: " + dataEntry.getClass().getSimpleName()
                                        + ". Available methods: " + listDataMethods(dataEntry));
                    }
                }
            }

            // A null from any retrieval path becomes an exception, which is why a normal return is
            // never null.
            if (ioObject == null) {
                throw new IllegalStateException("Retrieved null data from " + repoPath);
            }

            return ioObject;
        });
    }

    /**
     * Produces a markdown-table preview of an IOObject. Dispatches by class:
     * ExampleSet, IOTable, or fallback String for everything else.
     *
     * @param ioObject the IOObject to preview; null yields an error string
     * @param title    display label used in the output header
     */
    public static String previewIOObject(Object ioObject, String title, int maxRows)
            throws Exception {
        if (ioObject == null) {
            return "ERROR: no data object to preview for " + title;
        }
        // Check if it's an ExampleSet (classic tabular data API)
        Class<?> exampleSetIface = null;
        // Each AI Studio type is probed by name. If the class is not on the classpath, that branch
        // is skipped rather than failing.
        try { exampleSetIface = Class.forName("com.rapidminer.example.ExampleSet"); }
        catch (ClassNotFoundException ignored) {}

        if (exampleSetIface != null && exampleSetIface.isInstance(ioObject)) {
            return formatExampleSetPreview(ioObject, title, maxRows);
        }

        // Check if it's an IOTable (Belt table wrapper)
        Class<?> ioTableClass = null;
        try { ioTableClass = Class.forName("com.rapidminer.adaption.belt.IOTable"); }
        catch (ClassNotFoundException ignored) {}

        if (ioTableClass != null && ioTableClass.isInstance(ioObject)) {
            // Try converting IOTable to ExampleSet via BeltConverter —
            // this preserves role information (label, id, weight).
            try {
                // The conversion and the ExampleSet formatting share this try, so a failure in
                // either one falls back to the native Belt formatter. convertSequentially is
                // called as a static method with the IOTable as its only argument.
                Class<?> converterClass = Class.forName(
                        "com.rapidminer.belt.table.BeltConverter");
                Method convertMethod = converterClass.getMethod(
                        "convertSequentially", ioTableClass);
                Object exampleSet = convertMethod.invoke(null, ioObject);
                LOG.info("read_data: converted IOTable to ExampleSet via BeltConverter");
                return formatExampleSetPreview(exampleSet, title, maxRows);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "read_data: BeltConverter failed, "
                        + "trying native Belt API", e);
                // Fall through to native Belt Table API
            }
            // Exceptions from the native formatter are not caught here and reach the caller.
            return formatIOTablePreview(ioObject, title, maxRows);
        }

        // Fallback: report the class name
        return "Data at " + title + " is a " + ioObject.getClass().getSimpleName()
                + " (not a tabular dataset). Cannot preview.";
    }

    /**
     * Formats an ExampleSet as a column summary + sample rows table.
     * Includes column roles and uses per-row example.getValueAsString() access.
     */
    private static String formatExampleSetPreview(Object exampleSet, String repoPath,
            int maxRows) throws Exception {
        StringBuilder sb = new StringBuilder();

        // Get size
        Method size = exampleSet.getClass().getMethod("size");
        // size() is cast straight to int. Together with maxRows it bounds the number of sample
        // rows.
        int rowCount = (int) size.invoke(exampleSet);

        // Get attributes — use allAttributes() for complete list including special attrs
        Method getAttr = exampleSet.getClass().getMethod("getAttributes");
        Object attributes = getAttr.invoke(exampleSet);

        LOG.info("read_data: attributes class = " + attributes.getClass().getName());

        // The four lists stay index-aligned. Every path that adds a column appends to all four,
        // and getAttributeType and getAttributeRole catch their own errors, so a failure on one
        // column cannot shift later ones.
        int colCount = 0;
        List<String> colNames = new ArrayList<>();
        List<String> colTypes = new ArrayList<>();
        List<Object> colAttrs = new ArrayList<>(); // raw attribute objects for example access
        List<String> colRoles = new ArrayList<>();

        // Strategy: allAttributes() first (includes regular + special)
        try {
            Method allAttrs = attributes.getClass().getMethod("allAttributes");
            // The iterator is driven through reflected hasNext/next. An exception partway through
            // keeps the columns gathered so far, and because the list is then non-empty, the
            // fallbacks below do not run.
            Object iter = allAttrs.invoke(attributes);
            LOG.info("read_data: allAttributes() iterator class = "
                    + iter.getClass().getName());
            Method hasNext = iter.getClass().getMethod("hasNext");
            Method next = iter.getClass().getMethod("next");
            while ((boolean) hasNext.invoke(iter)) {
                Object attr = next.invoke(iter);
                Method getName = attr.getClass().getMethod("getName");
                String name = (String) getName.invoke(attr);
                colNames.add(name);
                String type = getAttributeType(attr);
                colTypes.add(type);
                // Get role via attributes.getRole(attr)
                String role = getAttributeRole(attributes, attr);
                colRoles.add(role);
                colAttrs.add(attr);
            }
            colCount = colNames.size();
            LOG.info("read_data: allAttributes() yielded " + colCount + " attributes");
        } catch (Exception e) {
            LOG.log(Level.WARNING, "read_data: allAttributes() iteration failed", e);
        }

        // Fallback 1: iterator() for regular attributes only
        if (colNames.isEmpty()) {
            // The fallbacks run only when allAttributes() produced no column at all.
            LOG.warning("read_data: allAttributes() returned 0 attributes, "
                    + "trying iterator() fallback");
            try {
                // Every column found through iterator() gets the role "regular" without asking
                // getRole.
                Method iterator = attributes.getClass().getMethod("iterator");
                Object iter = iterator.invoke(attributes);
                Method hasNext = iter.getClass().getMethod("hasNext");
                Method next = iter.getClass().getMethod("next");
                while ((boolean) hasNext.invoke(iter)) {
                    Object attr = next.invoke(iter);
                    Method getName = attr.getClass().getMethod("getName");
                    String name = (String) getName.invoke(attr);
                    colNames.add(name);
                    colTypes.add(getAttributeType(attr));
                    colRoles.add("regular");
                    colAttrs.add(attr);
                }
                colCount = colNames.size();
                LOG.info("read_data: iterator() fallback yielded "
                        + colCount + " regular attributes");
            } catch (Exception e) {
                LOG.log(Level.WARNING, "read_data: iterator() fallback also failed", e);
            }

            // Fallback 2: explicitly get special attributes (label, id, etc.)
            for (String specialMethod : new String[]{"getLabel", "getId", "getWeight",
                    "getPredictedLabel"}) {
                // A special attribute is added only if its name is not yet listed. Its role is the
                // getter name without "get", lower-cased: getPredictedLabel → "predictedlabel",
                // getId → "id".
                try {
                    Method getSpecial = attributes.getClass().getMethod(specialMethod);
                    Object specialAttr = getSpecial.invoke(attributes);
                    if (specialAttr != null) {
                        Method getName = specialAttr.getClass().getMethod("getName");
                        String name = (String) getName.invoke(specialAttr);
                        if (!colNames.contains(name)) {
                            colNames.add(name);
                            colTypes.add(getAttributeType(specialAttr));
                            String role = specialMethod.substring(3).toLowerCase();
                            colRoles.add(role);
                            colAttrs.add(specialAttr);
                        }
                    }
                } catch (Exception e) {
                    LOG.log(Level.FINE, "read_data: " + specialMethod
                            + " not available", e);
                }
            }

            // Recounted because the special-attribute pass may have added columns.
            colCount = colNames.size();
        }

        // Header
        String displayName = repoPath;
        // The header shows only the last path segment, e.g. "//Local Repository/data/Golf_Data" →
        // "Golf_Data"; a title without '/' is shown whole.
        int slash = repoPath.lastIndexOf('/');
        if (slash >= 0) displayName = repoPath.substring(slash + 1);

        sb.append("Dataset: ").append(displayName).append("\n");
        sb.append("Rows: ").append(rowCount)
          .append(" | Columns: ").append(colCount).append("\n\n");

        // Column table — include roles
        if (colCount == 0) {
            // With no columns the result is a diagnostic instead of a table. It names the
            // attribute and example-set classes and lists the attributes'
            // get/all/iterator/size/has methods with parameter counts, with no sample rows.
            sb.append("WARNING: Could not enumerate columns.\n");
            sb.append("Attributes class: ").append(attributes.getClass().getName()).append("\n");
            sb.append("ExampleSet class: ").append(exampleSet.getClass().getName()).append("\n");
            // List available methods for debugging
            sb.append("Available attribute methods: ");
            StringBuilder methods = new StringBuilder();
            for (Method m : attributes.getClass().getMethods()) {
                String name = m.getName();
                if (name.startsWith("get") || name.startsWith("all")
                        || name.startsWith("iterator") || name.startsWith("size")
                        || name.startsWith("has")) {
                    if (methods.length() > 0) methods.append(", ");
                    methods.append(name).append("(").append(m.getParameterCount()).append(")");
                }
            }
            sb.append(methods).append("\n");
            return sb.toString();
        }

        sb.append("Columns:\n");
        sb.append("| # | Name | Type | Role |\n");
        sb.append("|---|------|------|------|\n");
        for (int i = 0; i < colCount; i++) {
            sb.append("| ").append(i + 1).append(" | ").append(colNames.get(i))
              .append(" | ").append(colTypes.get(i))
              .append(" | ").append(colRoles.get(i)).append(" |\n");
        }

        // Sample rows
        int previewCount = Math.min(maxRows, rowCount);
        // previewCount is min(maxRows, rowCount), so a maxRows of zero or less, or an empty set,
        // prints the column table only; maxRows 10 with 4 rows shows 4.
        if (previewCount > 0) {
            sb.append("\nSample (first ").append(previewCount).append(" rows):\n");

            // Header
            sb.append("|");
            for (String name : colNames) {
                sb.append(" ").append(name).append(" |");
            }
            sb.append("\n|");
            for (int i = 0; i < colCount; i++) {
                sb.append("---|");
            }
            sb.append("\n");

            // Use example.getValueAsString(attribute) — per-row access
            Method getExample = exampleSet.getClass().getMethod("getExample", int.class);
            // Rows are fetched by index with getExample(int). Cells are read through the attribute
            // objects kept in colAttrs, so the cell order matches the header.
            for (int row = 0; row < previewCount; row++) {
                Object example = getExample.invoke(exampleSet, row);
                sb.append("|");
                for (int col = 0; col < colCount; col++) {
                    String val = "?";
                    Object attrObj = colAttrs.get(col);
                    // Determine the interface class for the attribute parameter;
                    // the attribute's concrete runtime class won't match the
                    // interface-typed parameter in getMethod().
                    // It is named, as the runtime class may inherit it from a superclass.
                    Class<?> paramType = Class.forName("com.rapidminer.example.Attribute");
                    // The Attribute interface is loaded outside this try, so if it is missing the
                    // whole preview throws rather than printing "?". Each cell tries three lookups
                    // in turn, and a cell where all three fail stays "?".
                    try {
                        // Try getValueAsString(attribute)
                        Method getVal = example.getClass().getMethod(
                                "getValueAsString", paramType);
                        Object result = getVal.invoke(example, attrObj);
                        val = result != null ? result.toString() : "?";
                    } catch (Exception e) {
                        LOG.log(Level.FINE, "read_data: getValueAsString failed for col "
                                + col, e);
                        // Fallback: getNominalValue(attribute)
                        try {
                            Method getNominalVal = example.getClass().getMethod(
                                    "getNominalValue", paramType);
                            Object nomResult = getNominalVal.invoke(example, attrObj);
                            val = nomResult != null ? nomResult.toString() : "?";
                        } catch (Exception e2) {
                            LOG.log(Level.FINE, "read_data: getNominalValue fallback failed for col "
                                    + col, e2);
                            // Fallback: any getValueAsString found by name with one parameter
                            try {
                                Method getVal2 = findMethodByName(example.getClass(), "getValueAsString");
                                // findMethodByName throws rather than returning null when the name
                                // is absent, and that lands in the catch below. The one-parameter
                                // check avoids calling an overload of another arity.
                                if (getVal2 != null && getVal2.getParameterCount() == 1) {
                                    Object result = getVal2.invoke(example, attrObj);
                                    val = result != null ? result.toString() : "?";
                                }
                            } catch (Exception e3) {
                                LOG.log(Level.FINE, "read_data: all value extraction failed for col " + col, e3);
                            }
                        }
                    }
                    // Long values are cut to 50 characters: 47 kept plus "...". A 60-character
                    // text therefore shows its first 47 characters followed by the dots.
                    if (val.length() > 50) val = val.substring(0, 47) + "...";
                    sb.append(" ").append(val).append(" |");
                }
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * Maps an AI Studio Attribute's value-type code to a human-readable name.
     */
    private static String getAttributeType(Object attr) {
        try {
            // getValueType() is cast to int and used as an index into Ontology.VALUE_TYPE_NAMES.
            // An index outside the array falls through to the nominal/numerical checks, as does a
            // missing field.
            Method getType = attr.getClass().getMethod("getValueType");
            int type = (int) getType.invoke(attr);
            // Ontology.VALUE_TYPE_NAMES maps int → String
            Class<?> ontoClass = Class.forName("com.rapidminer.tools.Ontology");
            Field typeMap = ontoClass.getField("VALUE_TYPE_NAMES");
            String[] typeNames = (String[]) typeMap.get(null);
            if (type >= 0 && type < typeNames.length) {
                return typeNames[type];
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "read_data: Ontology type lookup failed", e);
        }

        // Fallback: check isNominal / isNumerical
        try {
            Method isNom = attr.getClass().getMethod("isNominal");
            // isNominal is asked first, so an attribute reporting both gives "nominal". If
            // isNominal is missing, the exception skips isNumerical too and the result is
            // "unknown".
            if ((boolean) isNom.invoke(attr)) return "nominal";
            Method isNum = attr.getClass().getMethod("isNumerical");
            if ((boolean) isNum.invoke(attr)) return "numeric";
        } catch (Exception e) {
            LOG.log(Level.FINE, "read_data: isNominal/isNumerical fallback failed", e);
        }
        return "unknown";
    }

    /**
     * Gets the role name of an attribute (regular, label, id, prediction, etc.).
     *
     * @param attributes the Attributes collection
     * @param attr       the attribute to look up
     * @return role string (e.g. "regular", "label", "id") or "regular" if not found
     */
    private static String getAttributeRole(Object attributes, Object attr) {
        try {
            // getRole is looked up with the attribute's interface type rather
            // than its concrete class.
            Class<?> paramType = Class.forName("com.rapidminer.example.Attribute");
            // getRole is resolved against the Attribute interface. A null role or a null special
            // name both map to "regular"; otherwise the special name's text is the role.
            Method getRole = attributes.getClass().getMethod("getRole", paramType);
            Object role = getRole.invoke(attributes, attr);
            if (role == null) return "regular";
            Method getSpecialName = role.getClass().getMethod("getSpecialName");
            Object specialName = getSpecialName.invoke(role);
            return specialName != null ? specialName.toString() : "regular";
        } catch (Exception e) {
            LOG.log(Level.FINE, "read_data: getRole() failed", e);
            // Fallback: check if attr is the label
            try {
                // Without getRole, only label and id can be recognised, by equals() against
                // getLabel() and getId(). Any other special attribute is then reported as
                // "regular".
                Method getLabel = attributes.getClass().getMethod("getLabel");
                Object label = getLabel.invoke(attributes);
                if (label != null && label.equals(attr)) return "label";
            } catch (Exception e2) {
                LOG.log(Level.FINE, "read_data: getLabel() fallback failed", e2);
            }
            try {
                Method getId = attributes.getClass().getMethod("getId");
                Object id = getId.invoke(attributes);
                if (id != null && id.equals(attr)) return "id";
            } catch (Exception e2) {
                LOG.log(Level.FINE, "read_data: getId() fallback failed", e2);
            }
            return "regular";
        }
    }

    /**
     * Formats an IOTable (Belt table wrapper) as a column summary + sample rows.
     * Uses {@code table.height()} for row count, Belt readers for column data,
     * and {@code table.getFirstMetaData(name, ColumnRole.class)} for role
     * information.
     */
    private static String formatIOTablePreview(Object ioTable, String repoPath,
            int maxRows) throws Exception {
        StringBuilder sb = new StringBuilder();

        // Get the internal Belt Table
        Method getTable = ioTable.getClass().getMethod("getTable");
        // The Belt table inside the IOTable supplies height() as the row count and labels() as the
        // ordered column names. Failures in these calls are not caught and reach the caller.
        Object table = getTable.invoke(ioTable);

        LOG.info("read_data: Belt Table class = " + table.getClass().getName());

        // Get row count: table.height()
        Method height = table.getClass().getMethod("height");
        int rowCount = (int) height.invoke(table);

        // Get column labels: table.labels() → List<String>
        Method labels = table.getClass().getMethod("labels");
        @SuppressWarnings("unchecked")
        List<String> colNames = (List<String>) labels.invoke(table);
        int colCount = colNames.size();

        // Header
        String displayName = repoPath;
        int slash = repoPath.lastIndexOf('/');
        if (slash >= 0) displayName = repoPath.substring(slash + 1);

        sb.append("Dataset: ").append(displayName).append("\n");
        sb.append("Rows: ").append(rowCount)
          .append(" | Columns: ").append(colCount).append("\n\n");

        // A table with no columns returns only the header and a warning naming the table's class.
        if (colCount == 0) {
            sb.append("WARNING: Table has 0 columns.\n");
            sb.append("Table class: ").append(table.getClass().getName()).append("\n");
            return sb.toString();
        }

        // Without the Belt Column class only column names can be listed
        Class<?> columnBaseClass;
        // The readers are looked up by the Column parameter type, so when that class cannot be
        // loaded only a numbered list of names is returned, without types, roles or samples.
        try {
            columnBaseClass = Class.forName("com.rapidminer.belt.column.Column");
        } catch (ClassNotFoundException e) {
            sb.append("Columns:\n| # | Name |\n|---|------|\n");
            for (int i = 0; i < colCount; i++) {
                sb.append("| ").append(i + 1).append(" | ").append(colNames.get(i)).append(" |\n");
            }
            sb.append("\n(Column types and sample rows unavailable \u2014 Belt Column class not found)\n");
            return sb.toString();
        }

        // Get column type info and roles
        Method columnMethod = table.getClass().getMethod("column", String.class);
        List<Object> columns = new ArrayList<>();
        List<String> colTypes = new ArrayList<>();
        List<String> colRoles = new ArrayList<>();

        Class<?> columnRoleClass = null;
        Method getFirstMetaData = null;
        // Role lookup needs both ColumnRole and getFirstMetaData(String, Class). If either one is
        // missing, every column's role stays "regular".
        try {
            columnRoleClass = Class.forName("com.rapidminer.belt.util.ColumnRole");
            getFirstMetaData = table.getClass().getMethod("getFirstMetaData",
                    String.class, Class.class);
        } catch (Exception e) {
            LOG.log(Level.FINE, "read_data: ColumnRole class not available for role detection", e);
        }

        // Columns are fetched by name in label order, and their objects are kept for the value
        // readers below. A failure while fetching any column is not caught.
        for (int i = 0; i < colCount; i++) {
            String name = colNames.get(i);
            Object col = columnMethod.invoke(table, name);
            columns.add(col);

            // Get column type
            String typeName = "unknown";
            try {
                Method typeMethod = col.getClass().getMethod("type");
                Object colType = typeMethod.invoke(col);
                // ColumnType has an id() method returning ColumnTypeId
                Method idMethod = colType.getClass().getMethod("id");
                Object typeId = idMethod.invoke(colType);
                // The type id's text is lower-cased, with underscores turned into spaces, so an id
                // printed as "A_B" becomes "a b". readBeltColumnValues later checks this text for
                // "integer" to decide how to print whole numbers.
                typeName = typeId.toString().toLowerCase().replace("_", " ");
            } catch (Exception e) {
                LOG.log(Level.FINE, "read_data: Belt column type lookup failed for " + name, e);
            }
            colTypes.add(typeName);

            // Get column role via table.getFirstMetaData(name, ColumnRole.class)
            String roleName = "regular";
            if (getFirstMetaData != null && columnRoleClass != null) {
                try {
                    Object role = getFirstMetaData.invoke(table, name, columnRoleClass);
                    if (role != null) {
                        // The role object's toString() is only lower-cased. A null result keeps
                        // "regular".
                        roleName = role.toString().toLowerCase();
                    }
                } catch (Exception e) {
                    LOG.log(Level.FINE, "read_data: Belt role lookup failed for " + name, e);
                }
            }
            colRoles.add(roleName);
        }

        // Column summary
        sb.append("Columns:\n");
        sb.append("| # | Name | Type | Role |\n");
        sb.append("|---|------|------|------|\n");
        for (int i = 0; i < colCount; i++) {
            sb.append("| ").append(i + 1).append(" | ").append(colNames.get(i))
              .append(" | ").append(colTypes.get(i))
              .append(" | ").append(colRoles.get(i)).append(" |\n");
        }

        // Sample rows
        int previewCount = Math.min(maxRows, rowCount);
        if (previewCount > 0) {
            sb.append("\nSample (first ").append(previewCount).append(" rows):\n");

            sb.append("|");
            for (String name : colNames) sb.append(" ").append(name).append(" |");
            sb.append("\n|");
            for (int i = 0; i < colCount; i++) sb.append("---|");
            sb.append("\n");

            // Pre-read column data using type-aware readers
            String[][] cellValues = new String[previewCount][colCount];
            // Values are read one column at a time, since each reader takes a single column, and
            // are then transposed into cellValues for printing by row. Each column array has
            // exactly previewCount entries and defaults to "?", so no cell is null.
            for (int col = 0; col < colCount; col++) {
                String[] colValues = readBeltColumnValues(
                        columns.get(col), columnBaseClass,
                        previewCount, colTypes.get(col));
                for (int row = 0; row < previewCount; row++) {
                    cellValues[row][col] = colValues[row];
                }
            }

            for (int row = 0; row < previewCount; row++) {
                sb.append("|");
                for (int col = 0; col < colCount; col++) {
                    String val = cellValues[row][col];
                    // Same 50-character cut as the ExampleSet preview: 47 characters plus "...".
                    if (val.length() > 50) val = val.substring(0, 47) + "...";
                    sb.append(" ").append(val).append(" |");
                }
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * Reads column values from a Belt column for preview purposes.
     * Uses type-aware readers when available, falling back to the generic
     * {@code fill(Object[], int)} method.
     */
    private static String[] readBeltColumnValues(Object column, Class<?> columnBaseClass,
            int maxRows, String colType) {
        // The result always has maxRows entries, pre-filled with "?". Rows a reader does not
        // reach, or a strategy that fails, still leave printable text.
        String[] values = new String[maxRows];
        Arrays.fill(values, "?");

        // Determine column category from the column's type
        String category = "";
        // The category is the text of type().category(). If that lookup fails it stays empty,
        // which sends the column to the numeric reader first.
        try {
            Method typeMethod = column.getClass().getMethod("type");
            Object type = typeMethod.invoke(column);
            Method categoryMethod = type.getClass().getMethod("category");
            Object cat = categoryMethod.invoke(type);
            category = cat.toString();
        } catch (Exception e) {
            LOG.log(Level.FINE, "read_data: could not determine Belt column category", e);
        }

        // Try type-aware reader
        if ("CATEGORICAL".equals(category)) {
            // Categorical cells are read as int indices and mapped through the column's
            // dictionary; a null dictionary entry prints "?". If anything here throws, values
            // already written remain, and the object reader below rewrites from row 0; the numeric
            // branch is skipped for CATEGORICAL.
            try {
                // The categorical reader yields dictionary indices
                Method getDictionary = column.getClass().getMethod("getDictionary");
                Object dict = getDictionary.invoke(column);
                Method dictGet = dict.getClass().getMethod("get", int.class);

                Class<?> readersClass = Class.forName("com.rapidminer.belt.reader.Readers");
                Method catReader = readersClass.getMethod("categoricalReader", columnBaseClass);
                Object reader = catReader.invoke(null, column);

                Method hasRemaining = reader.getClass().getMethod("hasRemaining");
                Method read = reader.getClass().getMethod("read");
                for (int i = 0; i < maxRows && (boolean) hasRemaining.invoke(reader); i++) {
                    int catIdx = (int) read.invoke(reader);
                    Object val = dictGet.invoke(dict, catIdx);
                    values[i] = val != null ? val.toString() : "?";
                }
                return values;
            } catch (Exception e) {
                LOG.log(Level.FINE, "read_data: CategoricalReader failed", e);
            }
        }

        // Try numeric reader
        if ("NUMERIC".equals(category) || category.isEmpty()) {
            try {
                Class<?> readersClass = Class.forName("com.rapidminer.belt.reader.Readers");
                Method numReader = readersClass.getMethod("numericReader", columnBaseClass);
                Object reader = numReader.invoke(null, column);

                Method hasRemaining = reader.getClass().getMethod("hasRemaining");
                Method read = reader.getClass().getMethod("read");
                // isInt relies on the lower-cased type text built in formatIOTablePreview.
                boolean isInt = colType.contains("integer");
                for (int i = 0; i < maxRows && (boolean) hasRemaining.invoke(reader); i++) {
                    double val = (double) read.invoke(reader);
                    // NaN prints "?". Integer columns print the value cast to long. Other finite
                    // whole values drop the decimal, so 3.0 → "3" while 2.5 stays "2.5".
                    // Infinities in non-integer columns print "Infinity" or "-Infinity".
                    if (Double.isNaN(val)) {
                        values[i] = "?";
                    } else if (isInt) {
                        values[i] = String.valueOf((long) val);
                    } else if (val == Math.floor(val) && !Double.isInfinite(val)) {
                        // Integer-valued double → drop decimal
                        values[i] = String.valueOf((long) val);
                    } else {
                        values[i] = String.valueOf(val);
                    }
                }
                return values;
            } catch (Exception e) {
                LOG.log(Level.FINE, "read_data: NumericReader failed", e);
            }
        }

        // Try object reader as last resort
        try {
            // The object reader is reached for categories other than CATEGORICAL and NUMERIC, or
            // after the matching reader failed. It uses each value's toString(), and null prints
            // "?".
            Class<?> readersClass = Class.forName("com.rapidminer.belt.reader.Readers");
            Method objReader = readersClass.getMethod("objectReader", columnBaseClass, Class.class);
            Object reader = objReader.invoke(null, column, Object.class);

            Method hasRemaining = reader.getClass().getMethod("hasRemaining");
            Method read = reader.getClass().getMethod("read");
            for (int i = 0; i < maxRows && (boolean) hasRemaining.invoke(reader); i++) {
                Object val = read.invoke(reader);
                values[i] = val != null ? val.toString() : "?";
            }
            return values;
        } catch (Exception e) {
            LOG.log(Level.FINE, "read_data: ObjectReader failed", e);
        }

        // Fallback: try column.fill(Object[]) on the column itself
        try {
            // The last resort calls fill(Object[], int) on the column with 0 as the int argument.
            // If it fails, the "?" defaults or earlier partial values stay in place.
            Object[] buf = new Object[maxRows];
            Method doFill = column.getClass().getMethod("fill", Object[].class, int.class);
            doFill.invoke(column, buf, 0);
            for (int i = 0; i < maxRows; i++) {
                values[i] = buf[i] != null ? buf[i].toString() : "?";
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "read_data: column.fill(Object[]) also failed", e);
        }
        return values;
    }

    // ---- Reflection helpers ------------------------------------------------

    /** Finds a method by name, ignoring parameters. */
    private static Method findMethodByName(Class<?> clazz, String name)
            throws NoSuchMethodException {
        // Returns the first public method with that name in getMethods() order, which is
        // unspecified, so among overloads the choice is arbitrary. It never returns null and
        // throws NoSuchMethodException instead.
        for (Method m : clazz.getMethods()) {
            if (m.getName().equals(name)) return m;
        }
        throw new NoSuchMethodException(name + " on " + clazz.getName());
    }

    /** Returns an Object[] of nulls matching the method's parameter count. */
    private static Object[] getNullArgs(Method method) {
        // A zero-parameter method gets an empty array and is invoked with no arguments. Object
        // parameters receive null, while a primitive parameter makes invoke fail with
        // IllegalArgumentException.
        return new Object[method.getParameterCount()];
    }

    /** Lists available getter/retriever methods of an object for debugging. */
    private static String listDataMethods(Object obj) {
        StringBuilder sb = new StringBuilder();
        // Each match is written as name(parameterCount), comma-separated, in getMethods() order;
        // overloads appear once per signature.
        for (Method m : obj.getClass().getMethods()) {
            String name = m.getName();
            if (name.startsWith("get") || name.startsWith("retrieve")
                    || name.startsWith("load") || name.startsWith("read")) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(name).append("(").append(m.getParameterCount()).append(")");
            }
        }
        return sb.toString();
    }

    /**
     * Formats an exception as a pipe-delimited error string:
     * ERROR|exceptionClass|operatorName|message\n\nstackTrace.
     */
    private static String formatExecutionError(Throwable ex) {
        String exClass = ex.getClass().getSimpleName();

        // Try to find the operator name via a getOperator() method, if present
        String operatorName = "";
        try {
            // getOperator() is looked up on the exception's own class, so only exceptions exposing
            // it supply an operator name. Otherwise the field stays empty, leaving
            // "ERROR|Class||message".
            Method getOp = ex.getClass().getMethod("getOperator");
            Object op = getOp.invoke(ex);
            if (op != null) {
                Method getName = op.getClass().getMethod("getName");
                Object name = getName.invoke(op);
                if (name != null) {
                    operatorName = name.toString();
                }
            }
        } catch (Exception ignored) {
            // No getOperator() method — fine
        }

        // A null message falls back to toString(), which at least carries the class name.
        String message = ex.getMessage() != null ? ex.getMessage() : ex.toString();

        // Generate stack trace
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        String fullStack = sw.toString();
        // Keep only the first few lines
        String[] stackLines = fullStack.split("\\R");
        StringBuilder shortStack = new StringBuilder();
        // The first printed line is the exception's toString(), so five lines are that header plus
        // up to four stack frames.
        for (int i = 0; i < Math.min(5, stackLines.length); i++) {
            if (i > 0) shortStack.append("\n");
            shortStack.append(stackLines[i]);
        }

        return "ERROR|" + exClass + "|" + operatorName + "|" + message
                + "\n\nStack trace (first 5 lines):\n" + shortStack;
    }
}
