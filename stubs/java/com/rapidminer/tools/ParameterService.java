// Stand-in for the host program RapidMiner Studio (com.rapidminer.tools.ParameterService).
package com.rapidminer.tools;

import com.rapidminer.parameter.ParameterType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * The host's preference parameters: registered types with their defaults, and values kept in
 * the settings file {@code rapidminer-studio-settings.cfg} in the user folder
 * ({@link FileSystemService#getUserRapidMinerDir()}), read at first use.
 */
public final class ParameterService {

    private static final String FILE_NAME = "rapidminer-studio-settings.cfg";
    private static final Map<String, ParameterType> TYPES = new ConcurrentHashMap<>();
    private static Properties values;

    private ParameterService() {
    }

    private static File settingsFile() {
        return new File(FileSystemService.getUserRapidMinerDir(), FILE_NAME);
    }

    private static synchronized Properties values() {
        if (values == null) {
            values = new Properties();
            File f = settingsFile();
            if (f.isFile()) {
                try (InputStream in = Files.newInputStream(f.toPath())) {
                    values.load(in);
                } catch (IOException e) {
                    LogService.getRoot().log(Level.WARNING, "Cannot read settings " + f, e);
                }
            }
        }
        return values;
    }

    public static void registerParameter(ParameterType type) {
        TYPES.put(type.getKey(), type);
    }

    /** The stored value, else the registered default, else null. */
    public static synchronized String getParameterValue(String key) {
        String v = values().getProperty(key);
        if (v == null && TYPES.containsKey(key)) {
            v = TYPES.get(key).getDefaultValueAsString();
        }
        return v;
    }

    public static synchronized void setParameterValue(String key, String value) {
        if (value == null) {
            values().remove(key);
        } else {
            values().setProperty(key, value);
        }
    }

    /** Writes the stored values to the settings file. */
    public static synchronized void saveParameters() {
        File f = settingsFile();
        try (OutputStream out = Files.newOutputStream(f.toPath())) {
            values().store(out, "Studio settings");
        } catch (IOException e) {
            LogService.getRoot().log(Level.WARNING, "Cannot write settings " + f, e);
        }
    }
}
