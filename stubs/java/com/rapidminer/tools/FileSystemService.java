// Stand-in for the host program RapidMiner Studio (com.rapidminer.tools.FileSystemService).
package com.rapidminer.tools;

import java.io.File;

/**
 * The per-user Studio folder.
 *
 * <p>The folder is taken from the system property {@value #PROPERTY_USER_HOME} when it is set
 * (tests and tries point it at a temporary folder); otherwise it is {@code ~/.RapidMiner}.</p>
 */
public final class FileSystemService {

    /** System property naming the user folder. */
    public static final String PROPERTY_USER_HOME = "rapidminer.user-home";

    private FileSystemService() {
    }

    /** The user folder; created when missing. */
    public static File getUserRapidMinerDir() {
        String dir = System.getProperty(PROPERTY_USER_HOME);
        File f = dir != null && !dir.isBlank() ? new File(dir)
                : new File(System.getProperty("user.home"), ".RapidMiner");
        f.mkdirs();
        return f;
    }
}
