/*
 * Checks the shared operator catalog: details text for parameters, ports, subprocess ports and
 * deprecation replacements; all-word search that includes deprecated operators only on request;
 * and closest-key matching that returns null when nothing is near.
 */
package com.jalrilor.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class OperatorCatalogTest {

    /**
     * getInstance gives the shared catalog, and these tests only read from it.
     */
    private final OperatorCatalog catalog = OperatorCatalog.getInstance();

    @Test
    void detailsGiveParametersPortsAndSubprocessPorts() {
        String d = catalog.details("concurrency:cross_validation");

        assertTrue(d.contains("  - number_of_folds (int), default: 10\n"), d);
        assertTrue(d.contains("Output ports: model, example set, test result set, performance 1, performance 2, ...\n"), d);
        assertTrue(d.contains("Subprocess 1 \"Testing\":\n  inner sources (from_port inside): model, test set, through 1"), d);
        assertTrue(catalog.details("retrieve").contains("  - repository_entry (repository_location), REQUIRED\n"));
        // The details of a deprecated key name its replacement.
        assertTrue(catalog.details("x_validation").contains("Replacement key: concurrency:cross_validation."));
    }

    @Test
    void searchMatchesAllWordsAndLeavesDeprecatedOut() {
        // With the flag false, deprecated operators are left out, so x_validation is absent; with
        // it true, x_validation is the second result.
        assertEquals(List.of("`concurrency:cross_validation` - Cross Validation (Validation)",
                "`performance_classification` - Performance (Classification) (Validation/Performance/Predictive)"),
                catalog.search("validation", 15, false).stream().map(OperatorCatalog.Entry::toLine).toList());
        assertEquals("`x_validation` - X-Validation (Validation) DEPRECATED, use `concurrency:cross_validation`",
                catalog.search("validation", 15, true).get(1).toLine());
        assertEquals("`concurrency:parallel_decision_tree` - Decision Tree (Modeling/Predictive/Trees)",
                catalog.search("decision tree", 15, false).get(0).toLine());
    }

    @Test
    void closestKeysAndNames() {
        // Both the bare suffix and a spelling without the underscore resolve to the namespaced
        // key.
        assertEquals("concurrency:k_means", catalog.findClosestKey("k_means"));
        assertEquals("concurrency:k_means", catalog.findClosestKey("kmeans"));
        assertEquals(null, catalog.findClosestKey("brew_coffee"));
        // closestOf picks from the given set, so the misspelled input resolves to the longer,
        // nearer name rather than to its prefix attribute.
        assertEquals("attribute_filter_type", OperatorCatalog.closestOf("atribute_filter_typ", Set.of("attribute", "attribute_filter_type")));
    }
}
