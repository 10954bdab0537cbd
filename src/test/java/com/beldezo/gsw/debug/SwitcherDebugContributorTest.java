/*
 * Writes three config keys before start, then checks that a captured debug report lists them, the
 * defaults for the rest, and the scheduler, language source and bStats state.
 */
package com.beldezo.gsw.debug;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldezo.gsw.PluginRun;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SwitcherDebugContributorTest {
    @TempDir
    Path server;

    @Test
    void reportShowsConfigLanguageSourceAndBStatsAsCaptured() throws Exception {
        Path config = server.resolve("plugins/GamemodeSwitcher/config.yml");
        Files.createDirectories(config.getParent());
        // Only three keys are set, so the expected 300 ms double tap and the false spectator line
        // must come from defaults.
        Files.writeString(config, "cooldown-millis: 1234\ndisabled-worlds: [nether, end]\nnormal-modes: [CREATIVE]\n");
        try (PluginRun run = PluginRun.start(server)) {
            var report = new SwitcherDebugContributor(run.plugin()).capture();
            // The language changes after capture, yet the report must still read en_US, so render
            // works from a snapshot.
            run.plugin().getConfigService().setLanguage("fr_CA");
            String text = report.render();
            // Matching each line with its trailing newline stops a value from passing as the
            // prefix of a longer one.
            for (String line : new String[] {"Scheduler: Bukkit", "Enabled: true", "Language: en_US",
                    "Available languages: [de_DE, en_US, es_ES, fr_FR]",
                    "Language source: beldezo/gamemodeswitcher-languages@main",
                    "Language source state: not checked", "bStats enabled: true", "bStats initialized: true",
                    "bStats reporting enabled: true", "Transient gesture/cooldown entries: 0",
                    "Switch cooldown (ms): 1234", "Double tap interval (ms): 300", "Disabled worlds count: 2",
                    "Normal transitions: [CREATIVE]", "Spectator unsafe returns allowed: false"})
                assertTrue(text.contains(line + "\n"), line + " in\n" + text);
        }
    }
}
