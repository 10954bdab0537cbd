/*
 * Keeps the local language files in step with two sources: the plugin's built-in English text and
 * the translated files in the repository. Every file change runs inside the owner's Committer,
 * every write is also passed to the write listener, and changed translations are handed to the
 * Applier. Network work runs on one thread, so queued checkAsync and installAsync calls never
 * overlap. check merges English first, then fetches each locale found both in the manifest and on
 * disk at a single revision, records the outcome in the store, and reports merges and failures per
 * locale.
 */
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
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/** Merges upstream and built-in English text into the language files, keeping local edits. */
public final class LanguageUpstreamSync {
    public static final Duration MINIMUM_CHECK_INTERVAL = Duration.ofMinutes(10);

    private final Options options;
    private final Duration minimumCheckInterval;
    private final ExecutorService executor;

    public LanguageUpstreamSync(Options options, Duration minimumCheckInterval) {
        this.options = options;
        this.minimumCheckInterval = minimumCheckInterval;
        // One thread, so tasks run in submission order; as a daemon it doesn't keep the JVM alive
        // at shutdown.
        this.executor = Executors.newSingleThreadExecutor(
                Thread.ofPlatform().name(options.plugin() + "-language-sync").daemon().factory());
    }

    /** Writes the English reference when the file is missing, else merges it; a result only on a change. */
    public Optional<MergeResult> mergeEnglish() throws IOException {
        String locale = options.catalog().englishLocale();
        String reference = options.englishReference().get();
        Path file = options.directory().languageFile(locale);
        return options.committer().commit(() -> {
            Optional<String> base = options.store().base(locale);
            Optional<MergeResult> result = Optional.empty();
            // A missing file gets the full reference and yields no result, since nothing was
            // merged.
            if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
                write(file, reference);
            } else {
                // A merge that only kept local edits, or found nothing new, writes nothing.
                result = Optional.of(merge(file, base, reference)).filter(MergeResult::changed);
                if (result.isPresent()) {
                    write(file, result.get().content());
                }
            }
            // The base is refreshed even when the file didn't change, so the next merge compares
            // against this reference; when it already matches, the write is skipped.
            if (!base.equals(Optional.of(reference))) {
                options.store().saveBase(locale, reference);
            }
            return result;
        });
    }

    public CompletableFuture<SyncReport> checkAsync() {
        return submit(this::check);
    }

    /** Downloads, validates and installs a manifest locale (callers check it is one); gives its text. */
    public String install(String requested) throws IOException {
        // canonical throws IllegalArgumentException for a locale outside the manifest; its
        // spelling then decides both the URL and the file name.
        String locale = options.manifest().canonical(requested);
        String revision = options.source().latestRevision();
        String content = options.source().fetch(revision, locale);
        // Validation and parsing happen before the commit, so rejected content never reaches the
        // lock or the folder.
        options.validator().validate(locale, content);
        Path file = options.directory().languageFile(locale);
        Map<String, String> values = TomlLanguageParser.parseValidText(content, options.catalog());
        // The number of catalog keys the download provides, reported as 'added' because the whole
        // file is new.
        int keys = (int) options.catalog().keys().stream().filter(key -> values.containsKey(key.id())).count();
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
        // Saved even when an existing local file won, because the revision was still fetched.
        saveState(new Status(Optional.of(revision), System.currentTimeMillis(), Optional.empty()));
        return installed;
    }

    public CompletableFuture<String> installAsync(String locale) {
        return submit(() -> install(locale));
    }

    public Status status() {
        return options.store().state();
    }

    public void close() {
        // shutdownNow interrupts a running task, which get turns into an IOException.
        executor.shutdownNow();
    }

    private SyncReport check() {
        Status previous = options.store().state();
        long now = System.currentTimeMillis();
        long interval = minimumCheckInterval.toMillis();
        // A check time in the future blocks for one interval at most.
        long remaining = Math.min(previous.checkedMillis() + interval - now, interval);
        if (remaining > 0) {
            // A cooling-down check touches neither files nor state, so repeated calls don't extend
            // the wait.
            return new SyncReport(Optional.empty(), List.of(), Map.of(), true, Duration.ofMillis(remaining),
                    Optional.empty(), Map.of());
        }
        Map<String, MergeResult> merged = new LinkedHashMap<>();
        Map<String, String> failures = new LinkedHashMap<>();
        String revision;
        try {
            // English comes from the built-in reference and is merged before any network call, so
            // it is updated and reported even when the source is unreachable.
            mergeEnglish().ifPresent(result -> merged.put(options.catalog().englishLocale(), result));
            revision = options.source().latestRevision();
        } catch (IOException | RuntimeException exception) {
            String failure = message(exception);
            options.logger().warning(
                    "Could not check " + options.plugin() + " languages at " + source() + ": " + failure);
            // The old revision is kept with the new time and the error, so a failed check also
            // starts the interval.
            saveState(new Status(previous.revision(), now, Optional.of(failure)));
            return report(Optional.empty(), merged, Optional.of(failure), failures);
        }
        for (String locale : options.manifest().locales()) {
            Path file = options.directory().languageFile(locale);
            // English was handled above. A manifest locale without a regular local file is left
            // alone here; it arrives only through install.
            if (locale.equals(options.catalog().englishLocale())
                    || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                continue;
            }
            try {
                String upstream = options.source().fetch(revision, locale);
                // Rejected content throws before the commit, so the file and its base stay as they
                // were.
                options.validator().validate(locale, upstream);
                // Read and merged under the committer, so a concurrent local edit is never lost.
                MergeResult result = options.committer().commit(() -> {
                    MergeResult merge = merge(file, options.store().base(locale), upstream);
                    if (merge.changed()) {
                        write(file, merge.content());
                        options.applier().apply(locale, merge.content(), merge);
                    }
                    // The base becomes this upstream even when every difference was kept as a
                    // local edit, so later merges only see newer upstream changes.
                    options.store().saveBase(locale, upstream);
                    return merge;
                });
                if (result.changed()) {
                    merged.put(locale, result);
                }
            } catch (IOException | RuntimeException exception) {
                // One locale failing doesn't stop the others.
                failures.put(locale, message(exception));
                options.logger().warning("Could not update " + options.plugin() + " language " + locale
                        + " from " + source() + ": " + message(exception));
            }
        }
        // Example: two failures give 'de_DE: <message>; fr_FR: <message>' as the stored error.
        Optional<String> lastError = failures.isEmpty() ? Optional.empty()
                : Optional.of(failures.entrySet().stream()
                        .map(entry -> entry.getKey() + ": " + entry.getValue())
                        .collect(Collectors.joining("; ")));
        // The new revision is recorded even when some locales failed; those are retried at the
        // next check after the interval.
        saveState(new Status(Optional.of(revision), now, lastError));
        return report(Optional.of(revision), merged, Optional.empty(), failures);
    }

    private MergeResult merge(Path file, Optional<String> base, String upstream) throws IOException {
        return LanguageCatalogMerge.merge(options.catalog(), LanguageDirectory.readContent(file),
                base.orElse(null), upstream);
    }

    private void write(Path file, String content) throws IOException {
        AtomicFileIO.writeString(file, content);
        // The listener runs after the file is in place, on the same thread and inside the commit
        // that called write.
        options.writeListener().accept(file, content);
    }

    /**
     * A failed state save is logged, not thrown, so it can't turn a finished check or install into
     * an error.
     */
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
        // Falls back to toString when an exception has no message, which gives its class name.
        return Objects.requireNonNullElse(exception.getMessage(), exception.toString());
    }

    private static SyncReport report(Optional<String> revision, Map<String, MergeResult> merged,
            Optional<String> failure, Map<String, String> failures) {
        // changedLocales follows insertion order, so English, when merged, comes first.
        return new SyncReport(revision, List.copyOf(merged.keySet()), Collections.unmodifiableMap(merged), false,
                Duration.ZERO, failure, Collections.unmodifiableMap(failures));
    }

    private <T> CompletableFuture<T> submit(Callable<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        // Throwable is caught so every task that runs completes its future. After close, execute
        // throws RejectedExecutionException to the caller instead.
        executor.execute(() -> {
            try {
                future.complete(task.call());
            } catch (Throwable failure) {
                future.completeExceptionally(failure);
            }
        });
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

    @FunctionalInterface
    public interface Applier {
        void apply(String locale, String content, MergeResult result) throws IOException;
    }

    /** The last check: revision, time (0 when never) and error. */
    public record Status(Optional<String> revision, long checkedMillis, Optional<String> lastError) {}

    /**
     * coolingDown with cooldownRemaining means nothing ran. failure is an error for the whole
     * check, and failures lists per-locale errors.
     */
    public record SyncReport(
            Optional<String> revision,
            List<String> changedLocales,
            Map<String, MergeResult> merged,
            boolean coolingDown,
            Duration cooldownRemaining,
            Optional<String> failure,
            Map<String, String> failures) {
        /**
         * For when no sync can be attempted: not cooling down, no revision, and one failure naming
         * the source.
         */
        public static SyncReport failed(String source, long millis) {
            return new SyncReport(Optional.empty(), List.of(), Map.of(), false, Duration.ZERO,
                    Optional.of("Language source " + source + " is unavailable"), Map.of());
        }
    }
}
