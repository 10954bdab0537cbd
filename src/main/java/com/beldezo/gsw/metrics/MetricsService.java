/*
 * Creates bStats metrics at construction when enabled is true. Separately, it reads the
 * server-wide bStats config file to report whether the server allows reporting.
 */
package com.beldezo.gsw.metrics;

import java.io.File;

import org.bstats.bukkit.Metrics;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Starts bStats only when config.yml enables metrics. */
public final class MetricsService {
    /** The bStats service id: 0 until the plug-in has one of its own. */
    private static final int SERVICE_ID = 0;

    private final File serverConfig;
    private final Metrics metrics;

    public MetricsService(JavaPlugin plugin, boolean enabled) {
        // The data folder's parent is the plugins directory, so this path is
        // plugins/bStats/config.yml.
        this.serverConfig = new File(plugin.getDataFolder().getParentFile(), "bStats/config.yml");
        // Null when disabled; initialized and shutdown both test for this.
        this.metrics = enabled ? new Metrics(plugin, SERVICE_ID) : null;
    }

    public boolean initialized() {
        return metrics != null;
    }

    /** The server-wide bStats setting, which bStats itself treats as enabled until it is written. */
    public boolean reportingEnabled() {
        // The file is read on every call, so edits show up without a restart, and a missing key
        // reads as true.
        return YamlConfiguration.loadConfiguration(serverConfig).getBoolean("enabled", true);
    }

    public void shutdown() {
        // Does nothing when metrics were never created.
        if (metrics != null) metrics.shutdown();
    }
}
