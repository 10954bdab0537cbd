/*
 * Starts the plug-in from target/classes on a StandInServer and keeps whether enabling succeeded,
 * so tests can check refused starts too. Closing stops the server, so try-with-resources ends each
 * run.
 */
package com.beldezo.gsw;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

import standin.StandInServer;

/** The plug-in started from target/classes on the stand-in server, as the server starts it. */
public record PluginRun(StandInServer server, GamemodeSwitcherPlugin plugin, boolean enabled) implements AutoCloseable {
    public static PluginRun start(Path serverFolder) {
        // This default passes SupportedRuntime's check, so a run started this way enables.
        return start(serverFolder, "1.21.4-R0.1-SNAPSHOT");
    }

    public static PluginRun start(Path serverFolder, String minecraftVersion) {
        StandInServer server = new StandInServer(serverFolder, minecraftVersion);
        GamemodeSwitcherPlugin plugin = (GamemodeSwitcherPlugin) server.load(Path.of("target/classes"));
        // On a refused start enabled is false, but the loaded plug-in is still kept so its state
        // can be asserted.
        return new PluginRun(server, plugin, server.enable(plugin));
    }

    /** Records the level and message of everything the logger logs from now on. */
    public static List<String> record(Logger logger) {
        List<String> lines = new ArrayList<>();
        logger.addHandler(new Handler() {
            @Override
            public synchronized void publish(LogRecord record) {
                // Entries read like "WARNING text": the level name, a space and the raw message,
                // with no parameters filled in.
                lines.add(record.getLevel() + " " + record.getMessage());
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        // The handler is never removed, so the list keeps growing as long as the logger lives.
        return lines;
    }

    @Override
    public void close() {
        server.stop();
    }

    /** A player that keeps the messages sent to it. */
    public static final class Recipient implements Player {
        /**
         * A random id per instance keeps two recipients' language selections apart, since all of
         * them share the name tester.
         */
        private final UUID id = UUID.randomUUID();
        public final List<String> messages = new ArrayList<>();

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public void sendMessage(String message) {
            messages.add(message);
        }

        @Override
        public String getName() {
            return "tester";
        }
    }
}
