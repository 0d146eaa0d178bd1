/*
 * Points the rapidminer.user-home property at a temporary folder holding one manifest-only
 * extension jar. The tests check that Marketplace search reports that extension as installed, with
 * its local version, and other extensions as not installed. They also check that operator-prefix
 * lookup tries local extensions before the Marketplace.
 */
package com.jalrilor.bridge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Marketplace search against the installed extensions of the user folder. */
class MarketplaceCatalogTest {

    @TempDir
    Path user;

    @BeforeEach
    void installTextProcessing() throws Exception {
        // The property is set before each test and cleared after it, so the catalog sees only this
        // temporary user folder.
        System.setProperty("rapidminer.user-home", user.toString());
        Manifest manifest = new Manifest();
        Attributes a = manifest.getMainAttributes();
        a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        a.putValue("Extension-ID", "rmx_text");
        a.putValue("Implementation-Title", "Text Processing");
        a.putValue("Implementation-Version", "9.4.0");
        a.putValue("Namespace", "text");
        // The jar goes in the user folder's extensions subfolder, and its manifest alone carries
        // the ID, title, version and namespace that the assertions expect.
        Path jar = user.resolve("extensions/rmx_text-9.4.0.jar");
        Files.createDirectories(jar.getParent());
        // No entries are written, so the manifest is the jar's only content.
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream j = new JarOutputStream(out, manifest)) {
            j.flush();
        }
    }

    @AfterEach
    void clearUserFolder() {
        System.clearProperty("rapidminer.user-home");
    }

    @Test
    void searchMarksInstalledAndNotInstalledExtensions() {
        // Two matches are expected: the local 9.4.0 jar, reported with the Marketplace's newer
        // version, and Web Mining, reported as not installed.
        String report = MarketplaceCatalog.search("text", 5, null);

        assertTrue(report.startsWith("Marketplace extensions matching 'text' (2 of 2):"), report);
        assertTrue(report.contains("INSTALLED  Text Processing (rmx_text) v9.4.0 - Marketplace has v10.0.1"), report);
        assertTrue(report.contains("NOT INSTALLED  Web Mining (rmx_web) v10.0.0"), report);
    }

    @Test
    void operatorPrefixIsResolvedLocallyFirstThenOnTheMarketplace() {
        // Text: matches the installed jar's text namespace and is answered locally, web resolves
        // only on the Marketplace, and nosuch matches neither.
        String installed = MarketplaceCatalog.search(null, 0, "Text:");
        String missing = MarketplaceCatalog.search(null, 0, "web");
        String unknown = MarketplaceCatalog.search(null, 0, "nosuch");

        assertTrue(installed.startsWith("Operator prefix 'Text:' is provided by Text Processing (rmx_text) 9.4.0,"
                + " which is INSTALLED"), installed);
        assertTrue(missing.startsWith("Operator prefix 'web' is provided by\nNOT INSTALLED  Web Mining (rmx_web)"),
                missing);
        assertTrue(unknown.startsWith("No Marketplace extension claims the operator prefix 'nosuch'."), unknown);
    }
}
