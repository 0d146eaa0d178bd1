// Stand-in for the host program RapidMiner Studio: its start-up, reduced to the host's part in
// loading the jalriLor extension.
package com.rapidminer.gui;

import com.jalrilor.PluginInitChat;
import com.rapidminer.repository.RepositoryManager;
import com.rapidminer.tools.FileSystemService;
import com.vlsolutions.swing.docking.DockingConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Starts the stand-in Studio with the extension: sets the user folder and the Studio home, mounts
 * the repositories, opens the main frame with an empty process, calls the extension's
 * {@code initPlugin()}, {@code initGui(MainFrame)} and {@code initFinalChecks()} in Studio's
 * order, and shows the frame with the AI Terminal docked.
 *
 * <p>The user folder is the system property {@value FileSystemService#PROPERTY_USER_HOME}
 * (default {@code ~/.RapidMiner}); the Studio home is the system property
 * {@code rapidminer.home} (default {@code studio-home} in the user folder, laid out from the
 * shipped batch script).</p>
 */
public final class StudioLauncher {

    private StudioLauncher() {
    }

    public static void main(String[] args) throws Exception {
        Path user = FileSystemService.getUserRapidMinerDir().toPath();
        String home = System.getProperty("rapidminer.home");
        installStudioHome(home != null ? Path.of(home) : user.resolve("studio-home"), user);
        RepositoryManager.getInstance(null).getRepositories();

        PluginInitChat.initPlugin();
        MainFrame[] frame = new MainFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new MainFrame();
            frame[0].setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            PluginInitChat.initGui(frame[0]);
            frame[0].getDockingDesktop().split(frame[0].getProcessPanel(),
                    PluginInitChat.getTerminalPanel(), DockingConstants.SPLIT_RIGHT);
            frame[0].setVisible(true);
        });
        PluginInitChat.initFinalChecks();
    }

    /**
     * Lays out a Studio home: the shipped batch script, and {@code etc/studio.env} naming this
     * JVM's class path, java and the user folder, so that batch runs use the same engine and
     * repositories. Sets {@code rapidminer.home} to it.
     */
    public static void installStudioHome(Path home, Path user) throws IOException {
        Path script = home.resolve("scripts").resolve("ai-studio-batch.sh");
        Files.createDirectories(script.getParent());
        try (InputStream in = StudioLauncher.class.getResourceAsStream("/studio-home/scripts/ai-studio-batch.sh")) {
            Files.copy(in, script, StandardCopyOption.REPLACE_EXISTING);
        }
        Files.createDirectories(home.resolve("etc"));
        Files.writeString(home.resolve("etc").resolve("studio.env"),
                "STUDIO_CLASSPATH=" + quoted(System.getProperty("java.class.path")) + "\n"
                + "JAVA=" + quoted(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java") + "\n"
                + "RAPIDMINER_USER_HOME=" + quoted(user.toString()) + "\n");
        System.setProperty("rapidminer.home", home.toString());
    }

    private static String quoted(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }
}
