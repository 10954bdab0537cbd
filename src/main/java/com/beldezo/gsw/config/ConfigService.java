/*
 * Keeps the parsed settings of config.yml in an immutable RuntimeConfig snapshot that callers read
 * through runtime(). The constructor copies the bundled file into the data folder only when none
 * exists, then loads it. setLanguage rewrites the language key on disk and reloads, replacing the
 * whole snapshot.
 */
package com.beldezo.gsw.config;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads config.yml, writing the bundled defaults first when the file is missing. */
public final class ConfigService {
    private final File file;
    /**
     * volatile so a snapshot swapped in by load on one thread is seen by readers on others. Each
     * load builds a new record, so a reader never sees a half-filled one.
     */
    private volatile RuntimeConfig runtime;

    public ConfigService(JavaPlugin plugin) {
        this.file = new File(plugin.getDataFolder(), "config.yml");
        if (!file.exists()) plugin.saveResource("config.yml", false);
        load();
    }

    public RuntimeConfig runtime() {
        return runtime;
    }

    /**
     * synchronized so two language changes can't interleave their read-modify-write of the file.
     * The snapshot is rebuilt from disk, so other keys edited there since the last load are picked
     * up too.
     */
    public synchronized void setLanguage(String language) throws IOException {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        yaml.set("language", language);
        yaml.save(file);
        load();
    }

    private void load() {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // Each missing key falls back to the default shown; for example, no double-tap-millis
        // gives 300. A missing list becomes empty, and the copies make the record's collections
        // unmodifiable.
        runtime = new RuntimeConfig(
            yaml.getBoolean("enabled", true),
            yaml.getString("language", "en_US"),
            yaml.getBoolean("debug-upload", false),
            yaml.getBoolean("metrics", true),
            yaml.getLong("double-tap-millis", 300L),
            yaml.getLong("sneak-tap-millis", 400L),
            yaml.getLong("cooldown-millis", 1000L),
            yaml.getBoolean("require-empty-hands", false),
            yaml.getBoolean("auto-fly-creative", true),
            yaml.getString("feedback", "ACTION_BAR"),
            Set.copyOf(yaml.getStringList("disabled-worlds")),
            List.copyOf(yaml.getStringList("normal-modes")),
            List.copyOf(yaml.getStringList("sneaking-modes")),
            yaml.getString("spectator-exit", "PREVIOUS"),
            yaml.getBoolean("restore-previous-mode", true),
            yaml.getBoolean("return-to-origin", true),
            yaml.getBoolean("allow-unsafe-return", false));
    }
}
