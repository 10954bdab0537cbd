/*
 * Boots the plugin: onEnable checks the server and Java versions, then builds the services in a
 * fixed order. The language service needs the loaded config's language, and its selection hook
 * writes back through the config service. The config service therefore holds the current language:
 * choosing a locale saves it to config.yml, reloads the config and then reloads the language
 * service with it. onDisable shuts down metrics and closes the language service. The getters hand
 * the services to the rest of the plugin and return null before onEnable has set them.
 */
package com.beldezo.gsw;

import com.beldezo.gsw.config.ConfigService;
import com.beldezo.gsw.localization.LanguageService;
import com.beldezo.gsw.metrics.MetricsService;
import com.beldezo.gsw.switching.SwitchService;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class GamemodeSwitcherPlugin extends JavaPlugin {
    private ConfigService configService;
    private LanguageService languageService;
    private SwitchService switchService;
    private MetricsService metricsService;

    @Override
    public void onEnable() {
        // Checked first, before any service creates files in the data folder.
        SupportedRuntime.requireSupported(Bukkit.getBukkitVersion(), Runtime.version().feature());
        configService = new ConfigService(this);
        languageService = new LanguageService(getDataFolder(), getLogger());
        try {
            // The initial locale comes from the config loaded just above. The checked IOException
            // is rethrown unchecked so it can propagate out of onEnable, which can't declare it.
            languageService.initialize(configService.runtime().language());
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not load the GamemodeSwitcher language files", exception);
        }
        // The server language is stored in config.yml, then the language service reloads it.
        languageService.initializeSelections(() -> configService.runtime().language(), locale -> {
            // Saved before the reload, so runtime() already reports the new locale when the
            // language service reloads.
            configService.setLanguage(locale);
            languageService.reload(locale);
        });
        switchService = new SwitchService();
        // The metrics flag is read once here; later config reloads don't recreate the metrics
        // service.
        metricsService = new MetricsService(this, configService.runtime().metricsEnabled());
    }

    @Override
    public void onDisable() {
        // Each guard covers an enable that threw part way and left later fields null, so disabling
        // doesn't throw again.
        if (metricsService != null) metricsService.shutdown();
        if (languageService != null) languageService.close();
    }

    public LanguageService getLanguageService() {
        return languageService;
    }

    public ConfigService getConfigService() {
        return configService;
    }

    public SwitchService getSwitchService() {
        return switchService;
    }

    public MetricsService getMetricsService() {
        return metricsService;
    }

    /** "Folia" when the regionised server class exists, else "Bukkit". */
    public String schedulerName() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return "Folia";
        } catch (ClassNotFoundException exception) {
            return "Bukkit";
        }
    }
}
