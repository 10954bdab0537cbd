/*
 * Stores each player's chosen locale in a properties file and returns a snapshot per player.
 * Snapshots for locales other than the default are loaded on demand and cached by locale string.
 * snapshot falls back to the server snapshot when the player has chosen nothing, has chosen the
 * default, or the load fails. select and selectDefault run through commitUpdate. select loads the
 * locale before writing anything, and it writes the file before changing memory, so a failed load
 * or a failed write leaves both the stored choice and the in-memory choice unchanged.
 */
package com.beldezo.gsw.libs.volmlib.util.localization;

import com.beldezo.gsw.libs.volmlib.util.io.AtomicFileIO;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Personal and server-wide language selections. Every update runs under one re-entrant lock, taken
 * before any lock the loader or the default selection takes.
 */
public final class PluginLanguageService {
    private final Options options;
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Keys are player UUID strings and values are locale names as select stores them. The file is
     * read into this object only in the constructor.
     */
    private final Properties preferences = new Properties();
    /**
     * Snapshots keyed by locale string, filled by snapshot, select and cache. A ConcurrentHashMap
     * lets snapshot read it without taking the lock.
     */
    private final Map<String, LocalizationSnapshot> cache = new ConcurrentHashMap<>();

    public PluginLanguageService(Options options) {
        this.options = options;
        // A missing file only means no player has chosen yet, so preferences stay empty.
        if (!Files.exists(options.preferenceFile())) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(options.preferenceFile(), StandardCharsets.UTF_8)) {
            preferences.load(reader);
        } catch (IOException | RuntimeException exception) {
            // A read failure is logged rather than thrown, so a bad file does not stop
            // construction.
            options.logger().log(Level.WARNING,
                    "Could not read language preferences " + options.preferenceFile(), exception);
        }
    }

    public Optional<String> playerLocale(UUID player) {
        // Looks up the UUID's string form, the same key select stores under. A null player counts
        // as having no choice.
        return player == null ? Optional.empty() : Optional.ofNullable(preferences.getProperty(player.toString()));
    }

    public String defaultLocale() {
        return options.defaultLocale().get();
    }

    /** The server snapshot object itself whenever the player has no personal language of their own. */
    public LocalizationSnapshot snapshot(UUID player) {
        String locale = playerLocale(player).orElse(null);
        // A choice that LanguageDirectory.sameLocale matches with the default gets the server's
        // current snapshot itself, never a cached copy.
        if (locale == null || LanguageDirectory.sameLocale(locale, defaultLocale())) {
            return options.serverSnapshot().get();
        }
        // The first check runs without the lock, so a cache hit costs no locking.
        LocalizationSnapshot cached = cache.get(locale);
        if (cached != null) {
            return cached;
        }
        lock.lock();
        try {
            // A second check under the lock means two threads that miss together load the locale
            // only once.
            cached = cache.get(locale);
            if (cached == null) {
                cached = options.loader().load(locale);
                cache.put(locale, cached);
            }
            return cached;
        } catch (IOException | RuntimeException exception) {
            options.logger().log(Level.WARNING, "Could not load language " + locale + " for " + player, exception);
            // A failed load is not cached, so the next call tries again. Until then the player
            // gets the server snapshot.
            return options.serverSnapshot().get();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Stores the snapshot without the lock, replacing any snapshot already cached for that locale.
     */
    public void cache(String locale, LocalizationSnapshot snapshot) {
        cache.put(locale, snapshot);
    }

    /**
     * Because the lock is re-entrant, an update may call snapshot or commitUpdate again on the
     * same thread. Exceptions from the update pass through after the lock is released.
     */
    public <T> T commitUpdate(CommitUpdate<T> update) throws IOException {
        lock.lock();
        try {
            return update.apply();
        } finally {
            lock.unlock();
        }
    }

    public void close() {
        // Only drops cached snapshots; preferences stay in memory and the file is left untouched.
        cache.clear();
    }

    public void select(UUID player, String locale) throws IOException {
        commitUpdate(() -> {
            // Resolves the request to the available list's own spelling, which is what gets
            // stored. A locale that is not available throws IllegalArgumentException before
            // anything changes.
            String available = available(locale);
            // Loading first means a locale whose snapshot cannot load is never saved as a choice.
            cache.put(available, options.loader().load(available));
            // The file is written from a copy, so if the write throws, the in-memory preferences
            // still hold the old choice.
            Properties stored = (Properties) preferences.clone();
            stored.setProperty(player.toString(), available);
            StringWriter text = new StringWriter();
            stored.store(text, "Personal language selections: player UUID = locale");
            AtomicFileIO.writeString(options.preferenceFile(), text.toString());
            // Memory changes only after the file write has returned.
            preferences.setProperty(player.toString(), available);
            return null;
        });
    }

    public void selectDefault(String locale) throws IOException {
        commitUpdate(() -> {
            // The locale is checked against the available list before DefaultSelection is called.
            options.defaultSelection().select(available(locale));
            return null;
        });
    }

    private String available(String locale) {
        // The first entry that sameLocale matches wins, in list order.
        for (String available : options.availableLocales().get()) {
            if (LanguageDirectory.sameLocale(available, locale)) {
                return available;
            }
        }
        throw new IllegalArgumentException("Language " + locale + " is not available");
    }

    /**
     * The suppliers are read on each call, so the available locales, the default locale and the
     * server snapshot can change between calls.
     */
    public record Options(
            Path preferenceFile,
            Supplier<List<String>> availableLocales,
            Supplier<String> defaultLocale,
            Supplier<LocalizationSnapshot> serverSnapshot,
            SnapshotLoader loader,
            DefaultSelection defaultSelection,
            Logger logger) {}

    public interface SnapshotLoader {
        LocalizationSnapshot load(String locale) throws IOException;
    }

    public interface DefaultSelection {
        void select(String locale) throws IOException;
    }

    public interface CommitUpdate<T> {
        T apply() throws IOException;
    }
}
