package com.beldezo.gsw.libs.volmlib.util.localization;

import com.beldezo.gsw.libs.volmlib.util.io.AtomicFileIO;
import com.beldezo.gsw.libs.volmlib.util.localization.LanguageCatalogMerge.MergeResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Keeps installed language files in step with the manifest's repository, and the English file with
 * the built-in reference, by three-way merges that keep local edits. Every file write goes through
 * the committer. Asynchronous work runs on one daemon thread.
 */
public final class LanguageUpstreamSync {
    public static final Duration MINIMUM_CHECK_INTERVAL = Duration.ofMinutes(10);

    private final Options options;
    private final Duration minimumCheckInterval;
    private final ExecutorService executor;
    private final Set<CompletableFuture<?>> pending = ConcurrentHashMap.newKeySet();

    public LanguageUpstreamSync(Options options, Duration minimumCheckInterval) {
        this.options = Objects.requireNonNull(options, "options");
        if (minimumCheckInterval.isNegative()) {
            throw new IllegalArgumentException("Negative check interval: " + minimumCheckInterval);
        }
        this.minimumCheckInterval = minimumCheckInterval;
        this.executor = Executors.newSingleThreadExecutor(
                Thread.ofPlatform().name(options.plugin() + "-language-sync").daemon().factory());
    }

    /**
     * Writes the English reference when the English file is missing, else merges the reference
     * into it. Gives a result only when the file changed.
     */
    public Optional<MergeResult> mergeEnglish() throws IOException {
        String locale = options.catalog().englishLocale();
        String reference = options.englishReference().get();
        Path file = options.directory().languageFile(locale);
        // The committer is taken only for a write, and the merge is repeated under it.
        if (Files.exists(file, LinkOption.NOFOLLOW_LINKS) && !merge(locale, file, reference).changed()) {
            if (!options.store().base(locale).equals(Optional.of(reference))) {
                options.store().saveBase(locale, reference);
            }
            return Optional.empty();
        }
        return options.committer().commit(() -> {
            Optional<MergeResult> result = Files.exists(file, LinkOption.NOFOLLOW_LINKS)
                    ? Optional.of(merge(locale, file, reference)) : Optional.empty();
            if (result.isEmpty() || result.get().changed()) {
                write(file, result.map(MergeResult::content).orElse(reference));
            }
            options.store().saveBase(locale, reference);
            return result.filter(MergeResult::changed);
        });
    }

    /** Source failures are reported, never thrown. */
    public CompletableFuture<SyncReport> checkAsync() {
        return submit(this::check);
    }

    /** Downloads a manifest locale at the branch head, validates it and installs it; gives its text. */
    public String install(String requested) throws IOException {
        if (!options.manifest().contains(requested)) {
            throw new IOException("Language " + requested + " is not available from " + source());
        }
        String locale = options.manifest().canonical(requested);
        String revision = options.source().latestRevision();
        String content = options.source().fetch(revision, locale);
        options.validator().validate(locale, content);
        Path file = options.directory().languageFile(locale);
        int keys = (int) TomlLanguageParser.parseValidText(content, options.catalog()).keySet().stream()
                .filter(id -> options.catalog().key(id) != null)
                .count();
        String installed = options.committer().commit(() -> {
            // A file that appeared meanwhile is local and wins.
            if (Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
                return LanguageDirectory.readContent(file);
            }
            write(file, content);
            options.store().saveBase(locale, content);
            options.applier().apply(locale, content, new MergeResult(content, keys, 0, 0));
            return content;
        });
        saveState(new Status(Optional.of(revision), System.currentTimeMillis(), Optional.empty()));
        return installed;
    }

    public CompletableFuture<String> installAsync(String locale) {
        return submit(() -> install(locale));
    }

    public Status status() {
        return options.store().state();
    }

    /** Stops the thread; unfinished futures complete exceptionally. */
    public void close() {
        executor.shutdownNow();
        IOException closed = new IOException("Language sync is closed");
        pending.forEach(future -> future.completeExceptionally(closed));
    }

    private SyncReport check() {
        Status previous = options.store().state();
        long now = System.currentTimeMillis();
        long interval = minimumCheckInterval.toMillis();
        long remaining = Math.min(previous.checkedMillis() + interval - now, interval);
        if (remaining > 0) {
            return new SyncReport(Optional.empty(), List.of(), Map.of(), true, Duration.ofMillis(remaining),
                    Optional.empty(), Map.of());
        }
        Map<String, MergeResult> merged = new LinkedHashMap<>();
        Map<String, String> failures = new LinkedHashMap<>();
        String revision;
        try {
            mergeEnglish().ifPresent(result -> merged.put(options.catalog().englishLocale(), result));
            revision = options.source().latestRevision();
        } catch (IOException | RuntimeException exception) {
            String failure = message(exception);
            options.logger().warning(
                    "Could not check " + options.plugin() + " languages at " + source() + ": " + failure);
            saveState(new Status(previous.revision(), now, Optional.of(failure)));
            return report(Optional.empty(), merged, Optional.of(failure), failures);
        }
        for (String locale : options.manifest().locales()) {
            Path file = options.directory().languageFile(locale);
            if (locale.equals(options.catalog().englishLocale())
                    || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                continue;
            }
            try {
                String upstream = options.source().fetch(revision, locale);
                options.validator().validate(locale, upstream);
                // Read and merged under the committer, so a concurrent local edit is never lost.
                MergeResult result = options.committer().commit(() -> {
                    MergeResult merge = merge(locale, file, upstream);
                    if (merge.changed()) {
                        write(file, merge.content());
                        options.applier().apply(locale, merge.content(), merge);
                    }
                    options.store().saveBase(locale, upstream);
                    return merge;
                });
                if (result.changed()) {
                    merged.put(locale, result);
                }
            } catch (IOException | RuntimeException exception) {
                failures.put(locale, message(exception));
                options.logger().warning("Could not update " + options.plugin() + " language " + locale
                        + " from " + source() + ": " + message(exception));
            }
        }
        saveState(new Status(Optional.of(revision), now, failures.isEmpty() ? Optional.empty()
                : Optional.of(failures.entrySet().stream()
                        .map(entry -> entry.getKey() + ": " + entry.getValue())
                        .collect(Collectors.joining("; ")))));
        return report(Optional.of(revision), merged, Optional.empty(), failures);
    }

    private MergeResult merge(String locale, Path file, String upstream) throws IOException {
        return LanguageCatalogMerge.merge(options.catalog(), LanguageDirectory.readContent(file),
                options.store().base(locale).orElse(null), upstream);
    }

    private void write(Path file, String content) throws IOException {
        AtomicFileIO.writeString(file, content);
        options.writeListener().accept(file, content);
    }

    private void saveState(Status state) {
        try {
            options.store().saveState(state);
        } catch (IOException exception) {
            options.logger().log(Level.WARNING, "Could not save the language source state", exception);
        }
    }

    private String source() {
        return options.manifest().repository() + "@" + options.manifest().branch();
    }

    private static String message(Exception exception) {
        return Objects.requireNonNullElse(exception.getMessage(), exception.toString());
    }

    private static SyncReport report(Optional<String> revision, Map<String, MergeResult> merged,
            Optional<String> failure, Map<String, String> failures) {
        return new SyncReport(revision, List.copyOf(merged.keySet()), Collections.unmodifiableMap(merged), false,
                Duration.ZERO, failure, Collections.unmodifiableMap(failures));
    }

    private <T> CompletableFuture<T> submit(Callable<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        pending.add(future);
        future.whenComplete((value, failure) -> pending.remove(future));
        try {
            executor.execute(() -> {
                try {
                    future.complete(task.call());
                } catch (Throwable failure) {
                    future.completeExceptionally(failure);
                }
            });
        } catch (RejectedExecutionException exception) {
            future.completeExceptionally(new IOException("Language sync is closed", exception));
        }
        return future;
    }

    public record Options(
            String plugin,
            MessageCatalog catalog,
            LanguageDirectory directory,
            LanguageSourceManifest manifest,
            GitHubLanguageSource source,
            LanguageUpstreamStore store,
            Supplier<String> englishReference,
            Validator validator,
            Committer committer,
            BiConsumer<Path, String> writeListener,
            Applier applier,
            Logger logger) {}

    /** Throws when upstream content must not be installed. */
    @FunctionalInterface
    public interface Validator {
        void validate(String locale, String content) throws IOException;
    }

    /** Runs a file change under the owner's update lock. */
    @FunctionalInterface
    public interface Committer {
        <T> T commit(CommitAction<T> action) throws IOException;
    }

    @FunctionalInterface
    public interface CommitAction<T> {
        T apply() throws IOException;
    }

    /** Takes freshly written content into use. */
    @FunctionalInterface
    public interface Applier {
        void apply(String locale, String content, MergeResult result) throws IOException;
    }

    /** The last check: revision, time (0 when never) and error. */
    public record Status(Optional<String> revision, long checkedMillis, Optional<String> lastError) {}

    public record SyncReport(
            Optional<String> revision,
            List<String> changedLocales,
            Map<String, MergeResult> merged,
            boolean coolingDown,
            Duration cooldownRemaining,
            Optional<String> failure,
            Map<String, String> failures) {
        /** A report for a source that could not be set up. */
        public static SyncReport failed(String source, long millis) {
            return new SyncReport(Optional.empty(), List.of(), Map.of(), false, Duration.ZERO,
                    Optional.of("Language source " + source + " is unavailable"), Map.of());
        }
    }
}
