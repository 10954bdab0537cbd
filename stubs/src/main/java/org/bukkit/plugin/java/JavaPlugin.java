// Stand-in for the Bukkit API: only the members GamemodeSwitcher and bStats call.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private ClassLoader loader;
    private volatile boolean enabled;

    public void onEnable() {}
    public void onDisable() {}

    /** Stand-in hook: the server calls it once, before onEnable. */
    public final void init(PluginDescriptionFile description, File dataFolder, Logger logger, ClassLoader loader) {
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.loader = loader;
    }

    /** Stand-in hook: on a change, sets isEnabled(), then runs onEnable or onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    public File getDataFolder() { return dataFolder; }
    public PluginDescriptionFile getDescription() { return description; }
    public Logger getLogger() { return logger; }
    public boolean isEnabled() { return enabled; }
    public String getName() { return description.getName(); }

    public void saveResource(String path, boolean replace) {
        Path target = dataFolder.toPath().resolve(path);
        // An existing file is kept silently here, where Bukkit logs a warning that it could not
        // save the resource.
        if (!replace && Files.exists(target)) return;
        // A resource missing from the jar makes findResource return null and throws
        // NullPointerException, where Bukkit throws IllegalArgumentException.
        try (var in = ((URLClassLoader) loader).findResource(path).openStream()) {
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
