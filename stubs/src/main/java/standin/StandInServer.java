// Stand-in for a Bukkit server: loads plug-in jars, enables them, waits for "stop" and disables them.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Formatter;
import java.util.logging.Handler;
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

/**
 * {@code java -jar bukkit-stand-in-1.0.jar plugin.jar ...} in a server folder; tests use the same
 * API. The constructor registers the server with {@link Bukkit#setServer}. Log lines go to standard
 * output as "[HH:mm:ss LEVEL]: message".
 */
public final class StandInServer implements Server {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final Path folder;
    private final String minecraftVersion;
    private final Logger logger = Logger.getAnonymousLogger();
    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
        Thread server = new Thread(task, "StandIn server thread");
        server.setDaemon(true);
        return server;
    });
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();
    private final BukkitScheduler scheduler = (plugin, task) -> {
        Future<?> future = thread.submit(() -> {
            if (plugin.isEnabled()) {
                try {
                    task.run();
                } catch (Throwable e) {
                    logger.log(Level.WARNING, "A task of " + plugin.getName() + " threw", e);
                }
            }
        });
        return () -> future.cancel(false);
    };

    /**
     * @param folder           the server folder; plug-in data folders are folder/plugins/name
     * @param minecraftVersion what getBukkitVersion() reports, like "1.21.4-R0.1-SNAPSHOT"
     */
    public StandInServer(Path folder, String minecraftVersion) {
        this.folder = folder;
        this.minecraftVersion = minecraftVersion;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Console());
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Path.of(""),
                System.getProperty("standin.minecraftVersion", "1.21.4-R0.1-SNAPSHOT"));
        List<Plugin> loaded = new ArrayList<>();
        for (String jar : args) {
            try {
                loaded.add(server.load(Path.of(jar)));
            } catch (RuntimeException e) {
                server.logger.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        loaded.forEach(server::enable);
        server.logger.info("Done; type stop to shut down");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) {
            if (!line.isBlank()) {
                server.logger.info("Unknown command; type stop to shut down");
            }
        }
        server.stop();
        System.exit(0);
    }

    /**
     * Reads plugin.yml of the jar (or classes folder) through a class loader of its own (parent-first,
     * parent = this server's loader), creates the main class and initialises it; does not enable it.
     *
     * @throws IllegalArgumentException when it cannot be loaded
     */
    public Plugin load(Path jarOrClassesDirectory) {
        URLClassLoader loader = null;
        try {
            if (!Files.exists(jarOrClassesDirectory)) {
                throw new IllegalArgumentException("no such file");
            }
            loader = new URLClassLoader(new URL[] {jarOrClassesDirectory.toUri().toURL()},
                    StandInServer.class.getClassLoader());
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) {
                throw new IllegalArgumentException("no plugin.yml");
            }
            URLConnection connection = yml.openConnection();
            connection.setUseCaches(false);
            PluginDescriptionFile description;
            try (InputStream in = connection.getInputStream()) {
                description = new PluginDescriptionFile(in);
            }
            JavaPlugin plugin = Class.forName(description.getMain(), true, loader)
                    .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
            plugin.init(description, folder.resolve("plugins").resolve(description.getName()).toFile(),
                    new PluginLogger(description.getName(), logger), loader);
            synchronized (this) {
                plugins.add(plugin);
                loaders.add(loader);
            }
            return plugin;
        } catch (Exception | LinkageError e) {
            close(loader);
            throw new IllegalArgumentException("Could not load " + jarOrClassesDirectory + ": " + e.getMessage(), e);
        }
    }

    /**
     * Enables a loaded plug-in, as a real server does: a throw from onEnable is logged and the
     * plug-in disabled again (onDisable runs too).
     *
     * @return whether it is enabled afterwards
     */
    public boolean enable(Plugin plugin) {
        JavaPlugin java = (JavaPlugin) plugin;
        if (!java.isEnabled()) {
            plugin.getLogger().info("Enabling " + fullName(plugin));
            try {
                java.setEnabled(true);
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Error occurred while enabling " + fullName(plugin), e);
                disable(plugin);
            }
        }
        return java.isEnabled();
    }

    /** Disables an enabled plug-in: isEnabled() becomes false, then onDisable runs (a throw is logged). */
    public void disable(Plugin plugin) {
        JavaPlugin java = (JavaPlugin) plugin;
        if (java.isEnabled()) {
            plugin.getLogger().info("Disabling " + fullName(plugin));
            try {
                java.setEnabled(false);
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Error occurred while disabling " + fullName(plugin), e);
            }
        }
    }

    /** Disables every plug-in (last loaded first), lets the server thread finish and closes the class loaders. */
    public void stop() {
        List<JavaPlugin> all;
        synchronized (this) {
            all = new ArrayList<>(plugins);
        }
        all.reversed().forEach(this::disable);
        thread.shutdown();
        try {
            if (!thread.awaitTermination(10, TimeUnit.SECONDS)) {
                logger.warning("The server thread did not finish within 10 seconds");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            loaders.forEach(StandInServer::close);
            loaders.clear();
        }
    }

    private static String fullName(Plugin plugin) {
        return plugin.getName() + " v" + plugin.getDescription().getVersion();
    }

    private static void close(URLClassLoader loader) {
        try {
            if (loader != null) {
                loader.close();
            }
        } catch (IOException ignored) {
            // nothing left to release
        }
    }

    @Override
    public String getBukkitVersion() {
        return minecraftVersion;
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "StandIn (MC: " + minecraftVersion.split("-", 2)[0] + ")";
    }

    @Override
    public boolean getOnlineMode() {
        return true;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.of();
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** A plug-in's logger: named after it, its records printed by the server as "[Name] message". */
    private static final class PluginLogger extends Logger {
        private final String prefix;

        PluginLogger(String name, Logger server) {
            super(name, null);
            prefix = "[" + name + "] ";
            setParent(server);
        }

        @Override
        public void log(LogRecord record) {
            record.setMessage(prefix + record.getMessage());
            super.log(record);
        }
    }

    /** Prints records to the current standard output. */
    private static final class Console extends Handler {
        private final Formatter formatter = new Formatter() {
            @Override
            public String format(LogRecord record) {
                StringBuilder line = new StringBuilder("[")
                        .append(TIME.format(LocalTime.ofInstant(record.getInstant(), ZoneId.systemDefault())))
                        .append(' ').append(record.getLevel().getName()).append("]: ")
                        .append(formatMessage(record)).append(System.lineSeparator());
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line.append(trace);
                }
                return line.toString();
            }
        };

        @Override
        public synchronized void publish(LogRecord record) {
            if (isLoggable(record)) {
                System.out.print(formatter.format(record));
                System.out.flush();
            }
        }

        @Override
        public void flush() {
            System.out.flush();
        }

        @Override
        public void close() {
        }
    }
}
