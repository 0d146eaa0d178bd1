// Stand-in for the host program RapidMiner Studio
// (com.rapidminer.deployment.client.wsimport.PackageDescriptor).
package com.rapidminer.deployment.client.wsimport;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * One Marketplace extension. The Marketplace is a server that the stand-in cannot reach, so the
 * extensions come from a small catalogue shipped beside this class, {@code catalogue.properties}:
 * {@code <id>.name}, {@code .version}, {@code .description}, {@code .license},
 * {@code .min_studio}, {@code .size} (bytes) and {@code .prefix} (operator key prefix).
 */
public class PackageDescriptor {

    private final String packageId;
    private final Properties p;

    private PackageDescriptor(String packageId, Properties p) {
        this.packageId = packageId;
        this.p = p;
    }

    /** The extensions of the catalogue, by id. */
    public static List<PackageDescriptor> catalogue() throws IOException {
        Properties p = new Properties();
        try (InputStream in = PackageDescriptor.class.getResourceAsStream("catalogue.properties")) {
            if (in == null) {
                throw new IOException("Marketplace catalogue not found");
            }
            p.load(in);
        }
        TreeSet<String> ids = new TreeSet<>();
        for (String key : p.stringPropertyNames()) {
            ids.add(key.substring(0, key.indexOf('.')));
        }
        List<PackageDescriptor> out = new ArrayList<>();
        for (String id : ids) {
            out.add(new PackageDescriptor(id, p));
        }
        return out;
    }

    private String get(String field) {
        return p.getProperty(packageId + "." + field);
    }

    public String getPackageId() {
        return packageId;
    }

    public String getName() {
        return get("name");
    }

    public String getVersion() {
        return get("version");
    }

    public String getDescription() {
        return get("description");
    }

    public String getLicenseName() {
        return get("license");
    }

    public String getMinimalCompatibleRapidMinerVersion() {
        return get("min_studio");
    }

    /** The download size in bytes. */
    public int getSize() {
        String s = get("size");
        return s == null ? 0 : Integer.parseInt(s.trim());
    }

    /** The prefix of the extension's operator keys. */
    public String getOperatorPrefix() {
        return get("prefix");
    }
}
