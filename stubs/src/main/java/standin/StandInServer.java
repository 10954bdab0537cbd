// Stand-in for a Bukkit server: loads plug-in jars, enables them, waits for "stop" and disables them.
package standin;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInServer implements Server, BukkitScheduler {
    private final Path folder;
    private final String version;
    private final Logger logger = logger(null);
    private final ExecutorService thread = Executors.newSingleThreadExecutor(Thread.ofVirtual().factory());
    private final List<Plugin> plugins = new ArrayList<>();

    public StandInServer(Path serverFolder, String minecraftVersion) {
        folder = serverFolder;
        version = minecraftVersion;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) {
        var server = new StandInServer(Path.of(""), System.getProperty("standin.minecraftVersion", "1.21.4-R0.1-SNAPSHOT"));
        for (String jar : args) server.load(Path.of(jar));
        server.plugins.forEach(server::enable);
        server.logger.info("Done; type stop to shut down");
        String line;
        // Any console line other than stop is ignored here, unlike a Bukkit console, which runs it
        // as a command.
        while ((line = IO.readln()) != null && !line.strip().equals("stop")) {}
        server.stop();
        System.exit(0);
    }

    public Plugin load(Path jar) {
        try {
            var loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, getClass().getClassLoader());
            PluginDescriptionFile description;
            try (var in = loader.findResource("plugin.yml").openStream()) {
                description = new PluginDescriptionFile(in);
            }
            var plugin = (JavaPlugin) loader.loadClass(description.getMain()).getConstructor().newInstance();
            var name = description.getName();
            plugin.init(description, folder.resolve("plugins/" + name).toFile(), logger(name), loader);
            plugins.add(plugin);
            return plugin;
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not load " + jar, e);
        }
    }

    public boolean enable(Plugin plugin) {
        if (!turn(plugin, true)) disable(plugin);
        return plugin.isEnabled();
    }

    public void disable(Plugin plugin) { turn(plugin, false); }

    private boolean turn(Plugin plugin, boolean on) {
        if (plugin.isEnabled() == on) return true;
        var name = plugin.getName() + " v" + plugin.getDescription().getVersion();
        plugin.getLogger().info((on ? "Enabling " : "Disabling ") + name);
        try {
            ((JavaPlugin) plugin).setEnabled(on);
            return true;
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error occurred while " + (on ? "enabling " : "disabling ") + name, e);
            return false;
        }
    }

    public void stop() {
        plugins.reversed().forEach(this::disable);
        thread.close();
    }

    /**
     * Tasks run on one virtual thread rather than on the server's main thread at the next tick. A
     * disabled plugin's task is accepted and then silently skipped, where Bukkit throws
     * IllegalPluginAccessException when it is scheduled.
     */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        Future<?> future = thread.submit(() -> {
            if (plugin.isEnabled()) task.run();
        });
        return () -> future.cancel(false);
    }

    public String getBukkitVersion() { return version; }
    public Collection<? extends Player> getOnlinePlayers() { return List.of(); }
    public BukkitScheduler getScheduler() { return this; }

    private static Logger logger(String name) {
        return new Logger(name, null) {
            @Override
            public void log(LogRecord r) {
                System.out.printf("[%tT %s]: %s%s%n", r.getMillis(), r.getLevel(), name == null ? "" : "[" + name + "] ",
                        r.getMessage());
                if (r.getThrown() != null) r.getThrown().printStackTrace(System.out);
                super.log(r);
            }
        };
    }
}
