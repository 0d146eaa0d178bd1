// Stand-in for the host program RapidMiner Studio (com.rapidminer.tools.ResourceSource).
package com.rapidminer.tools;

import java.net.URL;

/** A class loader and a path prefix that resource lookups search. */
public class ResourceSource {

    private final ClassLoader loader;
    private final String prefix;

    public ResourceSource(ClassLoader loader, String prefix) {
        this.loader = loader;
        this.prefix = prefix;
    }

    /** The resource {@code prefix + name} of this source, or null. */
    public URL getResource(String name) {
        return loader.getResource(prefix + name);
    }
}
