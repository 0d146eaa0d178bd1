// Stand-in for the host program RapidMiner Studio (com.rapidminer.tools.LogService).
package com.rapidminer.tools;

import java.util.logging.Logger;

/** The host's root logger. */
public final class LogService {

    private static final Logger ROOT = Logger.getLogger("com.rapidminer");

    private LogService() {
    }

    public static Logger getRoot() {
        return ROOT;
    }
}
