/*
 * Starts the plug-in twice in one temporary server folder. The first start must write config.yml
 * and an English file that matches the built-in catalog. After config.yml is edited to fr_CA, the
 * second start must create fr_CA.toml based on en_US. A start on 1.19.4 must be refused before any
 * file is written.
 */
package com.beldezo.gsw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldezo.gsw.libs.volmlib.util.localization.TomlLanguageParser;
import com.beldezo.gsw.localization.SwitcherMessages;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginStartTest {
    @TempDir
    Path server;

    @Test
    void startWritesConfigAndEnglishThenACustomServerLanguageOnRestart() throws Exception {
        Path data = server.resolve("plugins/GamemodeSwitcher");
        try (PluginRun run = PluginRun.start(server)) {
            assertTrue(run.enabled());
            assertTrue(Files.isRegularFile(data.resolve("config.yml")));
            String english = Files.readString(data.resolve("languages/en_US.toml"));
            assertTrue(english.startsWith("# "));
            // Parsing yields exactly the two catalog keys, so the file's leading comment adds no
            // entry.
            assertEquals(Map.of("runtime.prefix", "&8[&bGamemodeSwitcher&8] &7",
                    "language.selected", "{prefix}Language set to {locale}."),
                TomlLanguageParser.parseValidText(english, SwitcherMessages.catalog()));
            // Stopping inside the block checks that stop disables the plug-in; close then stops
            // the server a second time.
            run.server().stop();
            assertFalse(run.plugin().isEnabled());
        }
        Path config = data.resolve("config.yml");
        // This is a plain text swap: if config.yml does not hold exactly "language: en_US",
        // nothing changes and the fr_CA checks fail.
        Files.writeString(config, Files.readString(config).replace("language: en_US", "language: fr_CA"));
        try (PluginRun run = PluginRun.start(server)) {
            assertTrue(run.enabled());
            String custom = Files.readString(data.resolve("languages/fr_CA.toml"));
            assertTrue(custom.contains("meta.base = \"en_US\""));
            assertTrue(custom.contains("language.selected = \"{prefix}Language set to {locale}.\""));
        }
    }

    @Test
    void unsupportedMinecraftIsRefusedAndThePluginStaysDisabled() {
        try (PluginRun run = PluginRun.start(server, "1.19.4-R0.1-SNAPSHOT")) {
            assertFalse(run.enabled());
            assertFalse(run.plugin().isEnabled());
            assertFalse(Files.exists(server.resolve("plugins/GamemodeSwitcher/config.yml")));
        }
    }
}
