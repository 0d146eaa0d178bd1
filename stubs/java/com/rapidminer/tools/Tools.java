// Stand-in for the host program RapidMiner Studio (com.rapidminer.tools.Tools).
package com.rapidminer.tools;

import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Resource lookup over the registered {@link ResourceSource}s. */
public final class Tools {

    private static final List<ResourceSource> SOURCES = new CopyOnWriteArrayList<>(
            List.of(new ResourceSource(Tools.class.getClassLoader(), "com/rapidminer/resources/")));

    private Tools() {
    }

    public static void addResourceSource(ResourceSource source) {
        SOURCES.add(source);
    }

    /** The first source holding {@code name} (relative to the sources' prefixes), or null. */
    public static URL getResource(String name) {
        for (ResourceSource s : SOURCES) {
            URL url = s.getResource(name);
            if (url != null) {
                return url;
            }
        }
        return null;
    }
}
