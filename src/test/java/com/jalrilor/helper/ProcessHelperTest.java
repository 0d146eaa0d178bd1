/*
 * Before each test, the Studio user home is pointed at a temporary folder, and a three-row Golf
 * CSV is stored in its local repository, so repository reads see known data. The tests then
 * preview that data and run a retrieve process two ways: in the open Studio frame and through the
 * batch script. They check the SUCCESS or ERROR strings that ProcessHelper returns, whose fields
 * are split by "|". A failing run must name the exception class and the failing operator. After
 * each test the properties are cleared and any main frame is disposed, so every test builds its
 * own.
 */
package com.jalrilor.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrilor.bridge.ProcessXml;
import com.rapidminer.Process;
import com.rapidminer.gui.MainFrame;
import com.rapidminer.gui.RapidMinerGUI;
import com.rapidminer.gui.StudioLauncher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reading repository data and running the open process, in Studio and through the batch script. */
class ProcessHelperTest {

    @TempDir
    Path user;
    Path localRepository;

    @BeforeEach
    void userFolderWithData() throws Exception {
        // This must be set before any repository read, so that the local repository is found under
        // the temporary folder.
        System.setProperty("rapidminer.user-home", user.toString());
        localRepository = user.resolve("repositories/Local Repository");
        storeGolf(localRepository);
    }

    @AfterEach
    void clearProperties() {
        System.clearProperty("rapidminer.user-home");
        System.clearProperty("rapidminer.home");
    }

    /** Stores //Local Repository/data/Golf as a local repository keeps data: CSV. */
    static void storeGolf(Path localRepository) throws Exception {
        Files.createDirectories(localRepository.resolve("data"));
        // Three rows and three columns. The value 70.5 makes Temperature real, and the first two
        // rows are the ones a preview limit of 2 shows.
        Files.writeString(localRepository.resolve("data/Golf.csv"),
                "Outlook,Temperature,Play\nsunny,85,no\novercast,83,yes\nrain,70.5,yes\n");
    }

    /** Builds the main frame and opens the process in it. */
    static void openInStudio(String xml) throws Exception {
        Process process = new Process(xml);
        // The frame is built on the event thread. invokeAndWait returns only after the process is
        // set, so the run that follows sees it.
        SwingUtilities.invokeAndWait(() -> new MainFrame().setProcess(process, true));
    }

    @Test
    void readRepositoryDataPreviewsAStoredDataEntry() {
        // The 2 limits only the sample rows; the header still counts all 3 rows.
        String preview = ProcessHelper.readRepositoryData("//Local Repository/data/Golf", 2);

        assertTrue(preview.startsWith("Dataset: Golf\nRows: 3 | Columns: 3"), preview);
        assertTrue(preview.contains("| 1 | Outlook | nominal | regular |"), preview);
        assertTrue(preview.contains("| 2 | Temperature | real | regular |"), preview);
        assertTrue(preview.contains("Sample (first 2 rows):\n| Outlook | Temperature | Play |\n|---|---|---|\n"
                + "| sunny | 85 | no |\n| overcast | 83 | yes |\n"), preview);
    }

    @Test
    void runCurrentProcessReportsOutputsOrTheFailingOperator() throws Exception {
        openInStudio(ProcessXml.RETRIEVE_SELECT.formatted("//Local Repository/data/Golf"));

        String ok = ProcessHelper.runCurrentProcess(30);

        assertTrue(ok.startsWith("SUCCESS|Process executed successfully. 1 output(s)."), ok);
        assertTrue(ok.contains("- output:1: ExampleSet, 3 rows x 3 columns"), ok);

        // Retrieving an entry that does not exist makes the Retrieve operator fail, and the result
        // reports that operator by name.
        openInStudio(ProcessXml.RETRIEVE_SELECT.formatted("//Local Repository/data/Missing"));

        String failed = ProcessHelper.runCurrentProcess(30);

        assertTrue(failed.startsWith("ERROR|OperatorException|Retrieve Golf|"), failed);
        assertTrue(failed.contains("//Local Repository/data/Missing does not exist"), failed);
    }

    @Test
    void runProcessBatchRunsTheOpenProcessThroughTheBatchScript(@TempDir Path home) throws Exception {
        // Installs a Studio home whose batch script can run against this user folder.
        StudioLauncher.installStudioHome(home, user);
        // A saved process next to the batch run's temporary entries, used to show that the cleanup
        // removes only what the run added.
        Path kept = localRepository.resolve("processes/Kept.rmp");
        Files.createDirectories(kept.getParent());
        Files.writeString(kept, ProcessXml.RETRIEVE_SELECT.formatted("//Local Repository/data/Golf"));
        openInStudio(ProcessXml.RETRIEVE_SELECT.formatted("//Local Repository/data/Golf"));

        // The batch run places its temporary entries in this repository folder; the assertion at
        // the end checks what is left there.
        String ok = ProcessHelper.runProcessBatch(localRepository.toString(), 60);

        assertTrue(ok.startsWith("SUCCESS|Batch execution completed successfully."), ok);
        assertTrue(ok.contains("output:1 ExampleSet (3 examples, 3 attributes)"), ok);

        openInStudio(ProcessXml.RETRIEVE_SELECT.formatted("//Local Repository/data/Missing"));

        String failed = ProcessHelper.runProcessBatch(localRepository.toString(), 60);

        assertTrue(failed.startsWith("ERROR|OperatorException|Retrieve Golf|"), failed);
        // The temporary entries are gone; the folder and the processes beside them are kept.
        try (Stream<Path> left = Files.list(kept.getParent())) {
            assertEquals(List.of(kept), left.toList());
        }
    }

    @AfterEach
    void noFrameLeft() {
        // getMainFrame is null when no test built a frame, so the frame is disposed only if one
        // exists.
        if (RapidMinerGUI.getMainFrame() != null) {
            RapidMinerGUI.getMainFrame().dispose();
        }
    }
}
