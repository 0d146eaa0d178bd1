/*
 * Checks that registering the plugin's settings makes their defaults readable, and that setting a
 * provider index and a default repository changes what read() returns and writes both into the
 * settings file under the user home. The user home is pointed at a JUnit temporary folder through
 * the rapidminer.user-home property for the test's length, and the finally block puts the property
 * and both parameter values back.
 */
package com.jalrilor.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrilor.cli.CliProviders;
import com.rapidminer.tools.ParameterService;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JalriLorSettingsTest {

    @Test
    void registeredDefaultsReadBackAndChoicesAreSavedInTheUserFolder(@TempDir Path home) throws Exception {
        // System.setProperty returns the earlier value, or null if there was none, so the finally
        // block can tell whether to restore the property or clear it.
        String previous = System.setProperty("rapidminer.user-home", home.toString());
        try {
            check(home);
        } finally {
            // The values stay in the service for the whole JVM: unset them for the other tests.
            ParameterService.setParameterValue(JalriLorSettings.KEY_PROVIDER, null);
            ParameterService.setParameterValue(JalriLorSettings.KEY_DEFAULT_REPOSITORY, null);
            if (previous == null) {
                System.clearProperty("rapidminer.user-home");
            } else {
                System.setProperty("rapidminer.user-home", previous);
            }
        }
    }

    private static void check(Path home) throws Exception {
        // register() must run first: the default values checked next only exist after it.
        JalriLorSettings.register();

        assertEquals(90, JalriLorSettings.statsRetentionDays());
        assertEquals("Local Repository", JalriLorSettings.read().defaultRepository);

        JalriLorSettings.setProviderIndex(2);
        // The spaces around the name let the file check below show they are trimmed: the file must
        // hold default_repository=Team followed directly by a line feed.
        JalriLorSettings.setDefaultRepository(" Team ");

        // The settings file keeps the index itself, as the next check shows, and read() maps it to
        // the id of the provider at that position in CliProviders.all().
        assertEquals(CliProviders.all().get(2).id(), JalriLorSettings.read().providerId);
        String saved = Files.readString(home.resolve("rapidminer-studio-settings.cfg"));
        assertTrue(saved.contains("rapidminer.jalrilor.cli_provider=2") && saved.contains("default_repository=Team\n"), saved);
    }
}
