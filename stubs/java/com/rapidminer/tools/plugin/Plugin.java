// Stand-in for the host program RapidMiner Studio (com.rapidminer.tools.plugin.Plugin).
package com.rapidminer.tools.plugin;

import com.rapidminer.tools.FileSystemService;
import com.rapidminer.tools.LogService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.logging.Level;

/**
 * An installed extension. The installed extensions are the jars in {@code extensions/} of the
 * user folder whose manifest names an {@code Extension-ID}; name, version and operator prefix come
 * from {@code Implementation-Title}, {@code Implementation-Version} and {@code Namespace}.
 */
public class Plugin {

    private final String extensionId;
    private final String name;
    private final String version;
    private final String prefix;

    private Plugin(String extensionId, String name, String version, String prefix) {
        this.extensionId = extensionId;
        this.name = name;
        this.version = version;
        this.prefix = prefix;
    }

    /** The installed extensions, read from the extension folder on each call. */
    public static List<Plugin> getAllPlugins() {
        // The folder is scanned again on every call, unlike RapidMiner Studio, which returns the
        // extensions it registered when it started.
        List<Plugin> out = new ArrayList<>();
        File[] jars = new File(FileSystemService.getUserRapidMinerDir(), "extensions")
                .listFiles((dir, n) -> n.endsWith(".jar"));
        if (jars == null) {
            return out;
        }
        Arrays.sort(jars);
        for (File jar : jars) {
            try (JarFile jf = new JarFile(jar)) {
                Attributes a = jf.getManifest() == null ? null : jf.getManifest().getMainAttributes();
                String id = a == null ? null : a.getValue("Extension-ID");
                if (id != null) {
                    String title = a.getValue("Implementation-Title");
                    out.add(new Plugin(id, title != null ? title : id,
                            a.getValue("Implementation-Version"), a.getValue("Namespace")));
                }
            } catch (IOException e) {
                LogService.getRoot().log(Level.WARNING, "Cannot read extension " + jar, e);
            }
        }
        return out;
    }

    public String getExtensionId() {
        return extensionId;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    /** The prefix of the extension's operator keys ({@code text} for {@code text:tokenize}). */
    public String getPrefix() {
        return prefix;
    }
}
