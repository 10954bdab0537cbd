// Stand-in for the Bukkit API: only the members GamemodeSwitcher and bStats call.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private ClassLoader loader;
    private volatile boolean enabled;

    public void onEnable() {
    }

    public void onDisable() {
    }

    /**
     * Stand-in hook, not Bukkit API: standin.StandInServer calls it once, before onEnable.
     *
     * @param logger the plug-in's logger (named after it, printing "[Name] message")
     * @param loader the class loader made for the plug-in's jar, where saveResource looks first
     */
    public final void init(PluginDescriptionFile description, File dataFolder, Logger logger, ClassLoader loader) {
        if (this.description != null) {
            throw new IllegalStateException(description.getName() + " is already initialised");
        }
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.loader = loader;
    }

    /**
     * Stand-in hook, not Bukkit API: standin.StandInServer calls it. When the state changes, sets
     * isEnabled() first, then calls onEnable or onDisable (letting their throws through).
     */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    /** Copies a resource of the plug-in's jar into the data folder; an existing file is kept unless replace. */
    public void saveResource(String path, boolean replace) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Resource path must not be empty");
        }
        path = path.replace('\\', '/');
        URL url = loader instanceof URLClassLoader own ? own.findResource(path) : null;
        if (url == null) {
            url = loader.getResource(path);
        }
        if (url == null) {
            throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
        }
        Path target = dataFolder.toPath().resolve(path);
        if (!replace && Files.exists(target)) {
            return;
        }
        try {
            Files.createDirectories(target.toAbsolutePath().getParent());
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + path + " to " + target, e);
        }
    }
}
