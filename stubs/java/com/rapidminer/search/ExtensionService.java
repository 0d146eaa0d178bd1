// Stand-in for the host program RapidMiner Studio (com.rapidminer.search.ExtensionService).
package com.rapidminer.search;

import com.rapidminer.deployment.client.wsimport.PackageDescriptor;
import com.rapidminer.tools.LogService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

/**
 * Keyword search over the Marketplace's extensions, answered from the shipped catalogue
 * ({@link PackageDescriptor#catalogue()}).
 */
public final class ExtensionService {

    public static final ExtensionService INSTANCE = new ExtensionService();

    private volatile List<PackageDescriptor> index;

    private ExtensionService() {
    }

    /** True when the catalogue can be read. */
    public boolean isMarketplaceReachable() {
        fetchExtensions();
        return index != null;
    }

    /** True once the index is loaded. */
    public boolean isReady() {
        return index != null;
    }

    /** Loads the index. */
    public void fetchExtensions() {
        if (index == null) {
            try {
                index = PackageDescriptor.catalogue();
            } catch (IOException e) {
                LogService.getRoot().log(Level.WARNING, "Marketplace catalogue unavailable", e);
            }
        }
    }

    /** The extensions whose id, name or description holds every word of the keyword. */
    public List<Hit> find(String keyword) {
        fetchExtensions();
        List<Hit> out = new ArrayList<>();
        if (index == null || keyword == null) {
            return out;
        }
        String[] words = keyword.toLowerCase(Locale.ROOT).trim().split("\\s+");
        for (PackageDescriptor d : index) {
            String text = (d.getPackageId() + " " + d.getName() + " " + d.getDescription())
                    .toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) {
                all &= text.contains(w);
            }
            if (all) {
                out.add(new Hit(d.getPackageId(), d.getName(), d.getDescription()));
            }
        }
        return out;
    }

    /** One search hit. */
    public static final class Hit {
        private final String id;
        private final String name;
        private final String description;

        Hit(String id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }
    }
}
