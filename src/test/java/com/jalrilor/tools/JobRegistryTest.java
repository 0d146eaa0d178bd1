package com.jalrilor.tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrilor.bridge.ProcessXml;
import com.rapidminer.Process;
import com.rapidminer.gui.MainFrame;
import com.rapidminer.gui.RapidMinerGUI;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A background run of the open process, polled with check. */
class JobRegistryTest {

    @AfterEach
    void cleanUp() {
        System.clearProperty("rapidminer.user-home");
        Workspace.setWorkingDir(null);
        if (RapidMinerGUI.getMainFrame() != null) {
            RapidMinerGUI.getMainFrame().dispose();
        }
    }

    /** Stores //Local Repository/data/Golf, works in {@code work} and opens the process retrieving {@code entry}. */
    private static void openProcess(Path user, Path work, String entry) throws Exception {
        System.setProperty("rapidminer.user-home", user.toString());
        Path data = user.resolve("repositories/Local Repository/data/Golf.csv");
        Files.createDirectories(data.getParent());
        Files.writeString(data, "Outlook,Play\nsunny,no\nrain,yes\n");
        Workspace.setWorkingDir(work.toString());
        Process process = new Process(ProcessXml.RETRIEVE_SELECT.formatted("//Local Repository/data/" + entry));
        SwingUtilities.invokeAndWait(() -> new MainFrame().setProcess(process, true));
    }

    /** Checks the job until it no longer runs. */
    private static String checkUntilDone(String jobId) throws InterruptedException {
        String report = JobRegistry.check(jobId);
        for (int i = 0; i < 100 && report.contains("is RUNNING"); i++) {
            Thread.sleep(100);
            report = JobRegistry.check(jobId);
        }
        return report;
    }

    @Test
    void startRunsTheOpenProcessInTheBackgroundAndCheckReportsItFinished(@TempDir Path user,
            @TempDir Path work) throws Exception {
        openProcess(user, work, "Golf");

        String started = JobRegistry.start(30);

        assertTrue(started.startsWith("Started job j1 through Studio's background execution."), started);
        String report = checkUntilDone("j1");
        assertTrue(report.startsWith("Job j1 finished SUCCESS after "), report);
        assertTrue(report.endsWith("SUCCESS - 1 output"), report);
    }

    @Test
    void aFailedBackgroundRunIsReportedWithItsExceptionAndLog(@TempDir Path user, @TempDir Path work)
            throws Exception {
        openProcess(user, work, "Missing");

        JobRegistry.start(30);

        String report = checkUntilDone("j1");
        assertTrue(report.startsWith("Job j1 finished ERROR after "), report);
        assertTrue(report.contains("ERROR: OperatorException: The repository entry //Local Repository/data/Missing"
                + " does not exist."), report);
        assertTrue(report.contains("SEVERE: Process Process failed:"), report);
    }
}
