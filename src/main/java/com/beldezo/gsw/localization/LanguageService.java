/*
 * Loads, checks and serves the plugin's localized chat messages from TOML files in a "languages"
 * folder under the data folder, with built-in English filling missing or invalid entries. To
 * prepare a locale, the code reads its file and any chain of base locales, turns each into an
 * overlay of checked templates, and builds a snapshot that install hands to the shared
 * LocalizationManager. Per-player selections, the in-game editor and upstream sync all write
 * through commitLanguageUpdate, and selections read through loadSelectionSnapshot. Rendering picks
 * a snapshot for the sender, injects the managed {prefix} argument and expands {name} placeholders
 * into MiniMessage markup. Mutable state is guarded by the instance monitor or held in volatile
 * fields that are replaced whole.
 */
package com.beldezo.gsw.localization;

import net.kyori.adventure.text.minimessage.MiniMessage;
import com.beldezo.gsw.libs.volmlib.util.director.DirectorTextResolver;
import com.beldezo.gsw.libs.volmlib.util.io.AtomicFileIO;
import com.beldezo.gsw.libs.volmlib.util.localization.BukkitLanguageSwitcher;
import com.beldezo.gsw.libs.volmlib.util.localization.GitHubLanguageSource;
import com.beldezo.gsw.libs.volmlib.util.localization.LanguageAudience;
import com.beldezo.gsw.libs.volmlib.util.localization.LanguageCatalogMerge;
import com.beldezo.gsw.libs.volmlib.util.localization.LanguageDirectory;
import com.beldezo.gsw.libs.volmlib.util.localization.LanguageFileHeader;
import com.beldezo.gsw.libs.volmlib.util.localization.LanguageMeta;
import com.beldezo.gsw.libs.volmlib.util.localization.LanguageReferenceRenderer;
import com.beldezo.gsw.libs.volmlib.util.localization.LanguageSourceManifest;
import com.beldezo.gsw.libs.volmlib.util.localization.LanguageUpstreamStore;
import com.beldezo.gsw.libs.volmlib.util.localization.LanguageUpstreamSync;
import com.beldezo.gsw.libs.volmlib.util.localization.LocaleOverlay;
import com.beldezo.gsw.libs.volmlib.util.localization.LocalizationCandidate;
import com.beldezo.gsw.libs.volmlib.util.localization.LocalizationManager;
import com.beldezo.gsw.libs.volmlib.util.localization.LocalizationSnapshot;
import com.beldezo.gsw.libs.volmlib.util.localization.MessageArgs;
import com.beldezo.gsw.libs.volmlib.util.localization.MessageArgument;
import com.beldezo.gsw.libs.volmlib.util.localization.MessageArgumentKind;
import com.beldezo.gsw.libs.volmlib.util.localization.MessageCatalog;
import com.beldezo.gsw.libs.volmlib.util.localization.MessageKey;
import com.beldezo.gsw.libs.volmlib.util.localization.MessageValue;
import com.beldezo.gsw.libs.volmlib.util.localization.PluginLanguageEditor;
import com.beldezo.gsw.libs.volmlib.util.localization.PluginLanguageService;
import com.beldezo.gsw.libs.volmlib.util.localization.PluralSelector;
import com.beldezo.gsw.libs.volmlib.util.localization.TextKey;
import com.beldezo.gsw.libs.volmlib.util.localization.TextValue;
import com.beldezo.gsw.libs.volmlib.util.localization.TomlLanguageEditor;
import com.beldezo.gsw.libs.volmlib.util.localization.TomlLanguageParser;
import com.beldezo.gsw.libs.volmlib.util.plugin.ComponentMessenger;
import com.beldezo.gsw.libs.volmlib.util.plugin.ComponentText;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Rendering works even before initialize, because the manager is seeded with the English catalog
 * candidate in the constructor.
 */
public final class LanguageService {
    /**
     * Lenient parser, used for the second validation pass and for escaping tags in untrusted
     * argument values.
     */
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    /**
     * In strict mode MiniMessage throws on markup it would otherwise tolerate, such as unclosed
     * tags, so validateTemplate rejects such templates.
     */
    private static final MiniMessage STRICT_MINI_MESSAGE = MiniMessage.builder().strict(true).build();
    /**
     * Used for every locale built here: exactly 1 selects "one", and any other number, such as 0,
     * 1.5 or 2, selects "other".
     */
    private static final PluralSelector ENGLISH_PLURALS =
            (locale, number) -> number.doubleValue() == 1.0D ? "one" : "other";
    /**
     * The single catalog of keys and built-in English values that every overlay, snapshot and
     * rendered reference file is checked against.
     */
    private static final MessageCatalog CATALOG = SwitcherMessages.catalog();

    private final LanguageDirectory directory;
    private final File languageDirectory;
    private final Logger logger;
    private final LocalizationManager manager;
    private final LocalizationSnapshot englishSnapshot;
    /**
     * File of the server-default language currently installed in the manager; its name without
     * ".toml" serves as the active locale in reloadInstalledLocales and mutateMessage.
     */
    private final AtomicReference<File> activeFile;
    private final LanguageSourceManifest manifest;
    private final LanguageUpstreamSync sync;
    /**
     * Error caught while building the manifest or sync in the constructor, or null. The manifest
     * can still be set when a later step failed, leaving sync null.
     */
    private final Throwable sourceFailure;
    /**
     * Locales seen by directory scans or by selection loads; hot reload revisits all of them.
     * Guarded by this and emptied only by close.
     */
    private final Set<String> observedLocales = new HashSet<>();
    /**
     * Last failure text per locale, so an identical hot-reload failure is logged once until it
     * changes or the locale reloads cleanly.
     */
    private final Map<String, String> reloadFailures = new HashMap<>();
    private final Path preferenceFile;
    /**
     * Sorted, immutable list replaced as a whole by refreshAvailableLocales; canonicalLocale also
     * searches it for a matching spelling.
     */
    private volatile List<String> availableLocales = List.of();
    /**
     * Metadata for installed locales whose metadata is non-empty, read by displayNames.
     */
    private volatile Map<String, LanguageMeta> metas = Map.of();
    /**
     * Told about each file this service writes itself, with the written content.
     */
    private volatile BiConsumer<File, String> selfWriteListener;
    /**
     * Null until initializeSelections runs and null again after close; readers copy it to a local
     * once before use.
     */
    private volatile PluginLanguageService selections;

    public LanguageService(File dataFolder, Logger logger) {
        this(dataFolder, logger, GitHubLanguageSource.API_ROOT, GitHubLanguageSource.RAW_ROOT);
    }

    /**
     * Lets callers in this package point the language source at other API and raw-content roots.
     */
    LanguageService(File dataFolder, Logger logger, URI apiRoot, URI rawRoot) {
        this(dataFolder, logger, apiRoot, rawRoot, LanguageUpstreamSync.MINIMUM_CHECK_INTERVAL);
    }

    LanguageService(
            File dataFolder,
            Logger logger,
            URI apiRoot,
            URI rawRoot,
            Duration minimumCheckInterval) {
        // validateCatalogTemplates runs before the manager exists, so a bad built-in English
        // template makes the constructor throw IllegalArgumentException.
        this.languageDirectory = new File(dataFolder, "languages");
        this.directory = new LanguageDirectory(this.languageDirectory);
        this.preferenceFile = directory.root().resolve("language-preferences.properties");
        this.logger = Objects.requireNonNull(logger, "logger");
        validateCatalogTemplates();
        this.manager = new LocalizationManager(LocalizationCandidate.english(CATALOG, ENGLISH_PLURALS));
        this.englishSnapshot = manager.snapshot();
        // Starts at the English file's path even when that file is not yet on disk.
        this.activeFile = new AtomicReference<>(directory.languageFile(CATALOG.englishLocale()).toFile());

        // Manifest, source, store and sync are built in one try. A RuntimeException or
        // LinkageError is kept in sourceFailure instead of failing construction, and the service
        // then works from local files and built-in English.
        LanguageSourceManifest sourceManifest = null;
        LanguageUpstreamSync upstream = null;
        Throwable failure = null;
        try {
            sourceManifest = LanguageSourceManifest.load(
                    LanguageService.class.getClassLoader(), "gamemodeswitcher-language-source.properties");
            GitHubLanguageSource source = new GitHubLanguageSource(
                    sourceManifest, "GamemodeSwitcher", apiRoot, rawRoot);
            LanguageUpstreamStore store = new LanguageUpstreamStore(directory, sourceManifest);
            // The callbacks let sync render the English reference file, check downloaded text, run
            // its commits through the same commit path as local edits, report its writes, and
            // apply merged content to live snapshots.
            upstream = new LanguageUpstreamSync(new LanguageUpstreamSync.Options(
                    "GamemodeSwitcher",
                    CATALOG,
                    directory,
                    sourceManifest,
                    source,
                    store,
                    () -> LanguageReferenceRenderer.render(CATALOG, englishHeader(CATALOG.englishLocale())),
                    this::validateContent,
                    this::commitUpstream,
                    this::noteUpstreamWrite,
                    this::applyUpstream,
                    logger),
                    minimumCheckInterval);
        } catch (RuntimeException | LinkageError error) {
            failure = error;
        }
        this.manifest = sourceManifest;
        this.sync = upstream;
        this.sourceFailure = failure;
    }

    public void initialize(String selectedLocale) throws IOException {
        reload(selectedLocale);
    }

    /**
     * The lock is taken inside the commit action, so the selection service's commit is entered
     * first and the monitor second, the same order as editor saves. prepare and install then run
     * as one step.
     */
    public void reload(String selectedLocale) throws IOException {
        commitLanguageUpdate(() -> {
            synchronized (this) {
                install(prepare(selectedLocale));
            }
            return null;
        });
    }

    /**
     * Canonicalizes the locale, makes sure the folder and English file exist, and refuses a path
     * that is a symlink or not a regular file. It may create a custom locale file, then builds a
     * snapshot from the file's overlays. selectionReady reports whether the file exists
     * afterwards; a repository locale that is not installed yet, for example, gets an English-only
     * snapshot with selectionReady false.
     */
    public synchronized PreparedLanguage prepare(String selectedLocale) throws IOException {
        String locale = canonicalLocale(selectedLocale);
        directory.prepare();
        ensureEnglish();
        File selected = languageFile(locale);
        Path normalized = selected.toPath().toAbsolutePath().normalize();
        // NOFOLLOW_LINKS keeps a symlink from being judged by its target, so a link to a regular
        // file is still refused.
        if (Files.exists(normalized, LinkOption.NOFOLLOW_LINKS)
                && (!Files.isRegularFile(normalized, LinkOption.NOFOLLOW_LINKS)
                        || Files.isSymbolicLink(normalized))) {
            throw new IOException("Language path is not a regular file: " + selected.getName());
        }

        // Repository locales are only installed by sync. A locale absent from the manifest gets a
        // generated file here, with English values and metadata naming English as its base.
        if (!selected.exists() && !isRepositoryLocale(locale)) {
            createCustomLanguageIfMissing(locale);
        }
        List<LocaleOverlay> overlays = new ArrayList<>();
        if (selected.isFile()) {
            // A malformed overlay is isolated so English owns only missing or invalid entries.
            try {
                Map<String, String> values = loadEditableLanguage(selected);
                overlays.add(createOverlay(locale, selected.getPath(), values));
                // If reading a base file throws, the list keeps the locale's own overlay already
                // added and loses only the bases.
                overlays.addAll(baseOverlays(locale));
            } catch (IOException | RuntimeException exception) {
                // When the locale's own file cannot be read or parsed, overlays stays empty and
                // the snapshot is built from catalog English alone.
                logger.log(Level.WARNING, "Using English for unreadable language file " + selected, exception);
            }
        }
        // isFile is checked again here, so a file created just above counts as ready.
        PreparedLanguage prepared = createPrepared(locale, selected, overlays, selected.isFile());
        // Runs after a possible file creation, so a new custom locale shows up in availableLocales
        // and metas.
        refreshAvailableLocales();
        return prepared;
    }

    /**
     * Not synchronized itself. reload calls it under the monitor, right after prepare. The
     * selection cache receives the snapshot under the prepared locale's canonical name.
     */
    public void install(PreparedLanguage prepared) {
        manager.install(prepared.snapshot());
        activeFile.set(prepared.file());
        PluginLanguageService active = selections;
        if (active != null) {
            active.cache(prepared.locale(), prepared.snapshot());
        }
    }

    public void reloadInstalledLocales() throws IOException {
        commitLanguageUpdate(this::reloadInstalledLocalesLocked);
    }

    /**
     * Rebuilds the cached selection snapshot of every observed locale except the active one, which
     * reload handles. A failure keeps whatever snapshot the selection service already caches for
     * that locale. A failure is logged only when its text differs from the last one stored, so the
     * same parse error on two reloads logs once.
     */
    private synchronized Void reloadInstalledLocalesLocked() throws IOException {
        observedLocales.addAll(directory.scan());
        // For example, "de_DE.toml" gives "de_DE".
        String activeLocale = activeFile.get().getName().replace(".toml", "");
        for (String locale : observedLocales) {
            if (sameLocale(locale, activeLocale)) {
                continue;
            }
            try {
                File file = languageFile(locale);
                FileSource source = readFileSource(file);
                List<LocaleOverlay> overlays = new ArrayList<>();
                // A deleted file leaves overlays empty, so the locale is cached as English-only
                // with selectionReady false.
                if (source.existed()) {
                    // Unlike prepare, a parse error here goes to the catch block and fails the
                    // whole locale, rather than falling back to English.
                    Map<String, String> values = TomlLanguageParser.parseValidText(source.content(), CATALOG);
                    overlays.add(createOverlay(locale, file.getPath(), values));
                    overlays.addAll(baseOverlays(locale, source.content()));
                }
                LocalizationSnapshot snapshot =
                        createPrepared(locale, file, overlays, source.existed()).snapshot();
                PluginLanguageService active = selections;
                if (active != null) {
                    active.cache(locale, selectionSnapshot(locale, snapshot));
                }
                reloadFailures.remove(locale);
            } catch (IOException | RuntimeException exception) {
                String failure = exception.toString();
                if (!Objects.equals(reloadFailures.put(locale, failure), failure)) {
                    logger.log(Level.WARNING,
                            "Language hot reload retained the previous " + locale + " messages", exception);
                }
            }
        }
        return null;
    }

    /**
     * Only the first call builds the service; later calls return it and ignore their arguments.
     */
    public synchronized PluginLanguageService initializeSelections(
            Supplier<String> defaultLocale, PluginLanguageService.DefaultSelection defaultSelection) {
        if (selections != null) {
            return selections;
        }
        PluginLanguageService service = new PluginLanguageService(new PluginLanguageService.Options(
                preferenceFile,
                this::availableLocales,
                defaultLocale,
                manager::snapshot,
                this::loadSelectionSnapshot,
                defaultSelection,
                logger));
        selections = service;
        return service;
    }

    /**
     * Throws before initializeSelections and after close.
     */
    public PluginLanguageService selections() {
        PluginLanguageService active = selections;
        if (active == null) {
            throw new IllegalStateException("Language selections are not initialized");
        }
        return active;
    }

    /**
     * The editor reads through loadSelectionSnapshot, which may install a repository locale, and
     * saves through saveEditorMessage.
     */
    public PluginLanguageEditor.Options editorOptions() {
        return new PluginLanguageEditor.Options(this::loadSelectionSnapshot, this::saveEditorMessage);
    }

    public BukkitLanguageSwitcher.LanguageUpdateAction updateAction() {
        return this::startUpstreamCheck;
    }

    /**
     * Yields null when the locale has no metadata entry or no name.
     */
    public BukkitLanguageSwitcher.LocaleDisplayNames displayNames() {
        return locale -> metas.getOrDefault(locale, LanguageMeta.empty()).name().orElse(null);
    }

    /**
     * Without sync this returns an already completed future holding a failed report stamped with
     * the current time, not an exceptionally completed future.
     */
    public CompletableFuture<LanguageUpstreamSync.SyncReport> startUpstreamCheck() {
        if (sync == null) {
            return CompletableFuture.completedFuture(
                    LanguageUpstreamSync.SyncReport.failed(sourceDescription(), System.currentTimeMillis()));
        }
        return sync.checkAsync().thenApply(this::logUpstreamReport);
    }

    /**
     * An installed file always wins and its current content is returned without contacting the
     * source. Otherwise a manifest locale is downloaded asynchronously when sync exists, and any
     * other locale gives a failed future with an IOException.
     */
    public CompletableFuture<String> requestInstall(String requested) {
        String locale = canonicalLocale(requested);
        if (languageFile(locale).isFile()) {
            try {
                return CompletableFuture.completedFuture(directory.read(locale));
            } catch (IOException exception) {
                return CompletableFuture.failedFuture(exception);
            }
        }
        if (sync != null && isRepositoryLocale(locale)) {
            logger.info("Installing GamemodeSwitcher language " + locale
                    + " from " + sourceDescription() + "...");
            return sync.installAsync(locale).thenApply(content -> {
                logger.info("Installed GamemodeSwitcher language " + locale
                        + " to " + languageFile(locale).toPath().toAbsolutePath().normalize() + ".");
                return content;
            });
        }
        return CompletableFuture.failedFuture(new IOException(
                "Language " + locale + " is not available from " + sourceDescription()));
    }

    public Optional<Throwable> sourceFailure() {
        return Optional.ofNullable(sourceFailure);
    }

    /**
     * Gives "repository@branch" from the manifest, or "unavailable" when no manifest loaded.
     */
    public String sourceDescription() {
        if (manifest == null) {
            return "unavailable";
        }
        return manifest.repository() + "@" + manifest.branch();
    }

    public Optional<LanguageUpstreamSync.Status> upstreamStatus() {
        return sync == null ? Optional.empty() : Optional.of(sync.status());
    }

    /**
     * Always false when the manifest failed to load.
     */
    public boolean isRepositoryLocale(String selected) {
        return manifest != null && manifest.contains(selected);
    }

    public void setSelfWriteListener(BiConsumer<File, String> notifier) {
        this.selfWriteListener = notifier;
    }

    public String render(CommandSender sender, TextKey key) {
        return render(sender, key, MessageArgs.empty());
    }

    /**
     * The prefix is rendered from the same snapshot as the message, so both come from the same
     * language.
     */
    public String render(CommandSender sender, TextKey key, MessageArgs arguments) {
        LocalizationSnapshot snapshot = selectedSnapshot(sender);
        return render(snapshot, key, arguments, renderPrefix(snapshot));
    }

    /** Renders the message with an empty {@code {prefix}}. */
    public String renderWithoutPrefix(TextKey key, MessageArgs arguments) {
        // A null sender is not a Player, so when selections exist the audience is taken from
        // LanguageAudience.current().
        return render(selectedSnapshot(null), key, arguments, "");
    }

    public String renderWithoutPrefix(CommandSender sender, TextKey key, MessageArgs arguments) {
        return render(selectedSnapshot(sender), key, arguments, "");
    }

    /**
     * Same result as render: the prefix is filled in from runtime.prefix.
     */
    public String renderPrefixed(CommandSender sender, TextKey key, MessageArgs arguments) {
        return render(sender, key, arguments);
    }

    public void send(CommandSender sender, TextKey key) {
        // Sends MiniMessage markup; ComponentMessenger turns it into a component for the sender.
        ComponentMessenger.sendMarkup(sender, render(sender, key));
    }

    public void send(CommandSender sender, TextKey key, MessageArgs arguments) {
        ComponentMessenger.sendMarkup(sender, render(sender, key, arguments));
    }

    public void sendPrefixed(CommandSender sender, TextKey key) {
        sendPrefixed(sender, key, MessageArgs.empty());
    }

    public void sendPrefixed(CommandSender sender, TextKey key, MessageArgs arguments) {
        ComponentMessenger.sendMarkup(sender, renderPrefixed(sender, key, arguments));
    }

    public DirectorTextResolver directorResolver() {
        // The method reference matches the (TextKey, MessageArgs) overload, so director text never
        // receives a prefix.
        return this::renderWithoutPrefix;
    }

    public File languageFile(String locale) {
        // Canonicalizing first maps spellings such as "EN-us" onto the catalog's English file
        // name.
        return directory.languageFile(canonicalLocale(locale)).toFile();
    }

    public List<String> availableLocales() {
        return availableLocales;
    }

    /**
     * The listener is cleared first so no more notifications go out. Selections are detached
     * before being closed, so renders that read the field afterwards fall back to the manager
     * snapshot. The collections are emptied under the monitor, and sync is closed last.
     */
    public void close() {
        selfWriteListener = null;
        PluginLanguageService active = selections;
        selections = null;
        if (active != null) {
            active.close();
        }
        synchronized (this) {
            observedLocales.clear();
            reloadFailures.clear();
        }
        if (sync != null) {
            sync.close();
        }
    }

    private <T> T commitUpstream(LanguageUpstreamSync.CommitAction<T> action) throws IOException {
        // Upstream commits go through the selection service's commit whenever one exists, like
        // local edits.
        return commitLanguageUpdate(action::apply);
    }

    private void noteUpstreamWrite(Path file, String content) {
        notifyLanguageWrite(file.toFile(), content);
    }

    /**
     * Parses the merged content strictly, so a TOML error throws here, though individually invalid
     * messages are still skipped. The result is cached for selections and installed into the
     * manager only when this locale's file is the active one.
     */
    private void applyUpstream(String locale, String content, LanguageCatalogMerge.MergeResult result)
            throws IOException {
        File file = languageFile(locale);
        List<LocaleOverlay> overlays = new ArrayList<>();
        overlays.add(createOverlay(locale, file.getPath(), parseStrictValues(content, locale)));
        overlays.addAll(baseOverlays(locale, content));
        PreparedLanguage prepared = createPrepared(locale, file, overlays, true);
        refreshAvailableLocales();
        PluginLanguageService active = selections;
        if (active != null) {
            active.cache(locale, selectionSnapshot(locale, prepared.snapshot()));
        }
        // Both sides are made absolute so relative and absolute spellings of the same path compare
        // equal.
        if (file.getAbsoluteFile().equals(activeFile.get().getAbsoluteFile())) {
            manager.install(prepared.snapshot());
        }
    }

    private LanguageUpstreamSync.SyncReport logUpstreamReport(LanguageUpstreamSync.SyncReport report) {
        // Reports show the first seven characters of the revision, or "unknown" when there is
        // none.
        String revision = report.revision().map(value -> value.substring(0, 7)).orElse("unknown");
        for (String locale : report.changedLocales()) {
            LanguageCatalogMerge.MergeResult result = report.merged().get(locale);
            // An English change comes from merging the built-in catalog, not from the remote
            // source, so it is labelled differently.
            String sourceLabel = locale.equals(CATALOG.englishLocale())
                    ? "the built-in catalog"
                    : sourceDescription() + " (" + revision + ")";
            logger.info("Updated GamemodeSwitcher language " + locale + " from "
                    + sourceLabel + ": " + result.summary() + ".");
        }
        // The "languages match" line is written only when the check was not cooling down, nothing
        // failed or changed, and a revision is known.
        if (report.coolingDown()) {
            logger.info("GamemodeSwitcher language source " + sourceDescription()
                    + " was checked recently; the next check is allowed in " + report.cooldownRemaining() + ".");
        } else if (report.failure().isEmpty()
                && report.changedLocales().isEmpty()
                && report.failures().isEmpty()
                && report.revision().isPresent()) {
            logger.info("GamemodeSwitcher languages match " + sourceDescription() + " (" + revision + ").");
        }
        // Returned unchanged so the method can sit in a thenApply chain.
        return report;
    }

    private void notifyLanguageWrite(File file, String content) {
        BiConsumer<File, String> notifier = selfWriteListener;
        if (notifier == null) {
            return;
        }
        // By the time the listener runs the file is already written, so its exception is logged
        // rather than thrown, and the save still counts as done.
        try {
            notifier.accept(file, content);
        } catch (RuntimeException exception) {
            logger.log(Level.WARNING,
                    "Language was saved but the hot reload notification failed: " + file, exception);
        }
    }

    /**
     * Checks the new template alone, makes sure the locale is installed, upserts the key into the
     * file text, and builds the new snapshot before writing anything. It then checks the file is
     * unchanged since it was read, writes it atomically, and pushes the snapshot into the manager
     * and the selection cache. Any failure before the write leaves the file on disk untouched.
     */
    private PreparedLanguage mutateMessage(String requestedLocale, String key, String template)
            throws IOException {
        String locale = canonicalLocale(requestedLocale);
        MessageKey messageKey = CATALOG.require(key);
        // Only plain text keys can be edited; other key shapes are refused before any file access.
        if (!(messageKey instanceof TextKey)) {
            throw new IOException("Language editor does not support key shape: " + messageKey.id());
        }
        try {
            validateTemplate("language:" + key, template, sampleArguments(messageKey.placeholders()));
            // Building a throwaway snapshot with one editor overlay surfaces any error snapshot
            // creation raises for this value, turning it into an IOException below.
            LocalizationSnapshot.create(new LocalizationCandidate(CATALOG,
                    List.of(LocaleOverlay.builder("editor", locale).text(key, template).build()),
                    ENGLISH_PLURALS));
        } catch (RuntimeException exception) {
            throw new IOException("Language file contains invalid message markup: " + key, exception);
        }

        // prepare may create a custom locale file. A repository locale that is not installed comes
        // back with selectionReady false and is refused.
        PreparedLanguage installed = prepare(locale);
        if (!installed.selectionReady()) {
            throw new IOException("Language file is not installed: " + locale);
        }
        File file = languageFile(locale);
        FileSource source = readFileSource(file);
        String updated = TomlLanguageEditor.upsertText(source.content(), messageKey.id(), template).content();
        // The limit is measured in UTF-8 bytes, not characters, the same way as in
        // parseStrictValues.
        if (updated.getBytes(StandardCharsets.UTF_8).length > LanguageDirectory.MAX_BYTES) {
            throw new IOException("Language file exceeds the 2 MiB safety limit");
        }
        Map<String, String> values = TomlLanguageParser.parseValidText(updated, CATALOG);
        List<LocaleOverlay> overlays = new ArrayList<>();
        overlays.add(createOverlay(locale, file.getPath(), values));
        overlays.addAll(baseOverlays(locale, updated));
        PreparedLanguage prepared = createPrepared(locale, file, overlays, true);

        // Compares against the bytes read at readFileSource above; if another writer changed the
        // file in between, the save is aborted instead of overwriting it.
        verifyUnchanged(file, source);
        AtomicFileIO.writeString(file.toPath(), updated);
        refreshAvailableLocales();
        notifyLanguageWrite(file, updated);
        PluginLanguageService activeSelections = selections;
        // Both branches can install. The second also moves activeFile when the edited locale is
        // the selection service's default.
        if (sameLocale(locale, activeFile.get().getName().replace(".toml", ""))) {
            manager.install(prepared.snapshot());
        }
        if (activeSelections != null) {
            activeSelections.cache(locale, prepared.snapshot());
            if (sameLocale(locale, activeSelections.defaultLocale())) {
                manager.install(prepared.snapshot());
                activeFile.set(prepared.file());
            }
        }
        return prepared;
    }

    /**
     * Synchronously downloads a missing manifest locale (failing when sync is absent), then
     * prepares it and requires its file to exist. It records the locale for hot reload and returns
     * it with the code English fallback overlay appended.
     */
    private synchronized LocalizationSnapshot loadSelectionSnapshot(String requested) throws IOException {
        String locale = canonicalLocale(requested);
        directory.prepare();
        ensureEnglish();
        File file = languageFile(locale);
        if (!file.exists() && isRepositoryLocale(locale)) {
            if (sync == null) {
                throw new IOException("Language " + locale
                        + " is not installed and the language source is " + sourceDescription());
            }
            logger.info("Installing GamemodeSwitcher language " + locale
                    + " from " + sourceDescription() + "...");
            sync.install(locale);
            logger.info("Installed GamemodeSwitcher language " + locale
                    + " to " + file.toPath().toAbsolutePath().normalize() + ".");
        }
        PreparedLanguage prepared = prepare(locale);
        if (!prepared.selectionReady()) {
            throw new IOException("Language file is not installed: " + locale);
        }
        observedLocales.add(locale);
        return selectionSnapshot(locale, prepared.snapshot());
    }

    /**
     * English is returned as is. For any other locale, an overlay holding every catalog key's
     * built-in English value is appended after the existing overlays.
     */
    private LocalizationSnapshot selectionSnapshot(String locale, LocalizationSnapshot prepared) {
        if (sameLocale(locale, CATALOG.englishLocale())) {
            return prepared;
        }

        List<LocaleOverlay> overlays = new ArrayList<>(prepared.overlays());
        LocaleOverlay.Builder codeEnglish = LocaleOverlay.builder("code-owned-English:" + locale, locale);
        for (MessageKey key : CATALOG.keys()) {
            codeEnglish.put(key.id(), key.englishValue());
        }
        overlays.add(codeEnglish.build());
        return LocalizationSnapshot.create(new LocalizationCandidate(CATALOG, overlays, ENGLISH_PLURALS));
    }

    private LocalizationSnapshot saveEditorMessage(PluginLanguageEditor.Edit edit) throws IOException {
        // The monitor is taken inside the commit, the same order as reload, so the two paths take
        // their locks in one fixed order.
        return commitLanguageUpdate(() -> {
            synchronized (this) {
                return saveCurrentEditorMessage(edit);
            }
        });
    }

    private LocalizationSnapshot saveCurrentEditorMessage(PluginLanguageEditor.Edit edit) throws IOException {
        // Optimistic check: the value the editor started from must still equal the current one;
        // otherwise the save is refused.
        MessageValue current = loadSelectionSnapshot(edit.locale()).value(CATALOG.require(edit.key()));
        if (!current.equals(edit.expected())) {
            throw new IOException("Language message changed while it was being edited: " + edit.key());
        }
        if (edit.value() instanceof TextValue text) {
            return mutateMessage(edit.locale(), edit.key(), text.template()).snapshot();
        }
        // A non-text value is refused with IllegalArgumentException, not IOException.
        throw new IllegalArgumentException("Unsupported language message shape: " + edit.key());
    }

    private <T> T commitLanguageUpdate(PluginLanguageService.CommitUpdate<T> action) throws IOException {
        PluginLanguageService activeSelections = selections;
        // Without a selection service the action simply runs on the calling thread.
        return activeSelections == null ? action.apply() : activeSelections.commitUpdate(action);
    }

    /**
     * A missing file gives existed false with empty bytes and content. A symlink or non-regular
     * path, an oversized file or undecodable bytes raise IOException. The raw bytes are kept for
     * verifyUnchanged.
     */
    private FileSource readFileSource(File file) throws IOException {
        Path path = file.toPath().toAbsolutePath().normalize();
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return new FileSource(false, new byte[0], "");
        }
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(path)) {
            throw new IOException("Language path is not a regular file: " + file.getName());
        }
        byte[] bytes = Files.readAllBytes(path);
        if (bytes.length > LanguageDirectory.MAX_BYTES) {
            throw new IOException("Language file exceeds the 2 MiB safety limit");
        }
        try {
            return new FileSource(true, bytes, LanguageDirectory.decode(bytes));
        } catch (IOException exception) {
            throw new IOException("Invalid UTF-8 in " + file.getName(), exception);
        }
    }

    private void verifyUnchanged(File file, FileSource original) throws IOException {
        Path path = file.toPath().toAbsolutePath().normalize();
        boolean exists = Files.exists(path, LinkOption.NOFOLLOW_LINKS);
        byte[] current = exists ? Files.readAllBytes(path) : new byte[0];
        // A file that appeared, vanished or differs in any byte since it was read fails the check;
        // for example, a file created after a missing-file read has exists true but existed false.
        if (exists != original.existed() || !Arrays.equals(original.bytes(), current)) {
            throw new IOException("Language file changed while the editor was saving; try again");
        }
    }

    /**
     * A RuntimeException from snapshot creation becomes an IOException that names the locale, so
     * callers need handle only one exception type.
     */
    private PreparedLanguage createPrepared(
            String locale, File file, List<LocaleOverlay> overlays, boolean selectionReady) throws IOException {
        try {
            LocalizationSnapshot snapshot =
                    LocalizationSnapshot.create(
                            new LocalizationCandidate(CATALOG, overlays, ENGLISH_PLURALS));
            return new PreparedLanguage(locale, file, snapshot, selectionReady);
        } catch (RuntimeException exception) {
            throw new IOException("Invalid language selection " + locale, exception);
        }
    }

    /**
     * Keys unknown to the catalog are skipped silently. A known key that is not text fails the
     * whole overlay. A text value whose template fails validation is logged and left out, so
     * English supplies it.
     */
    private LocaleOverlay createOverlay(String locale, String sourcePath, Map<String, String> values)
            throws IOException {
        LocaleOverlay.Builder builder = LocaleOverlay.builder(sourcePath, locale);
        for (Map.Entry<String, String> value : values.entrySet()) {
            MessageKey key = CATALOG.key(value.getKey());
            if (key == null) {
                continue;
            }
            if (!(key instanceof TextKey)) {
                throw new IOException("Language key is not text: " + value.getKey());
            }
            // Invalid individual messages fall back to English instead of replacing the language.
            try {
                validateTemplate("language:" + value.getKey(), value.getValue(), sampleArguments(key.placeholders()));
            } catch (RuntimeException exception) {
                logger.log(Level.WARNING, "Using English for invalid language message " + sourcePath + ":"
                        + value.getKey(), exception);
                continue;
            }
            builder.text(value.getKey(), value.getValue());
        }
        return builder.build();
    }

    /**
     * Reads the locale's file from disk; a missing file means no bases.
     */
    private List<LocaleOverlay> baseOverlays(String locale) throws IOException {
        File selected = languageFile(locale);
        if (!selected.isFile()) {
            return List.of();
        }
        return baseOverlays(locale, LanguageDirectory.readContent(selected.toPath()));
    }

    /**
     * Follows base metadata links for at most four levels, stopping on a repeated locale (compared
     * in normalized form), on English, which the catalog already supplies, or on a missing base
     * file. For example, pt_BR with base pt_PT whose base is pt-br yields only the pt_PT overlay.
     * A base file that does not parse throws.
     */
    private List<LocaleOverlay> baseOverlays(String locale, String content) throws IOException {
        List<LocaleOverlay> bases = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        seen.add(normalizedLocale(locale));
        LanguageMeta meta = metaFromContent(locale, content);
        for (int depth = 0; meta.base().isPresent() && depth < 4; depth++) {
            String base = canonicalLocale(meta.base().get());
            if (!seen.add(normalizedLocale(base)) || sameLocale(base, CATALOG.englishLocale())) {
                break;
            }
            File baseFile = languageFile(base);
            if (!baseFile.isFile()) {
                break;
            }
            String baseContent = LanguageDirectory.readContent(baseFile.toPath());
            bases.add(createOverlay(base, baseFile.getPath(),
                    TomlLanguageParser.parseValidText(baseContent, CATALOG)));
            meta = metaFromContent(base, baseContent);
        }
        return bases;
    }

    private LanguageMeta metaFromContent(String locale, String content) {
        try {
            // Unparseable metadata counts as none, so no base chain is followed.
            return LanguageMeta.parse(content).withoutSelfBase(locale);
        } catch (IOException exception) {
            return LanguageMeta.empty();
        }
    }

    /**
     * A read error whose message mentions UTF-8 is rethrown naming the file; other read errors
     * pass through. TOML errors are rethrown with the file name prefixed.
     */
    private Map<String, String> loadEditableLanguage(File file) throws IOException {
        String content;
        try {
            content = LanguageDirectory.readContent(file.toPath());
        } catch (IOException exception) {
            if (exception.getMessage() != null && exception.getMessage().contains("UTF-8")) {
                throw new IOException("Invalid UTF-8 in " + file.getName(), exception);
            }
            throw exception;
        }
        try {
            return TomlLanguageParser.parseValidText(content, CATALOG);
        } catch (IOException exception) {
            throw new IOException("Invalid TOML in " + file.getName() + ": " + exception.getMessage(), exception);
        }
    }

    private void ensureEnglish() throws IOException {
        // With sync, the built-in catalog is merged into the English file and a summary is logged
        // when something changed. IOExceptions pass through and other exceptions are wrapped.
        if (sync != null) {
            try {
                sync.mergeEnglish().ifPresent(result -> logger.info(
                        "Updated GamemodeSwitcher language " + CATALOG.englishLocale()
                                + " from the built-in catalog: " + result.summary() + "."));
            } catch (IOException exception) {
                throw exception;
            } catch (Exception exception) {
                throw new IOException("Could not refresh the English language file", exception);
            }
            return;
        }
        File english = languageFile(CATALOG.englishLocale());
        // Without sync, an existing English file is left as it is, and only a missing one is
        // written from the catalog.
        if (english.exists()) {
            return;
        }
        AtomicFileIO.writeString(english.toPath(),
                LanguageReferenceRenderer.render(CATALOG, englishHeader(CATALOG.englishLocale())));
    }

    /**
     * Creates the file with the English reference text and metadata naming English as the base,
     * and notifies the write listener; an existing file is never touched.
     */
    private void createCustomLanguageIfMissing(String locale) throws IOException {
        File file = languageFile(locale);
        if (file.exists()) {
            return;
        }
        String content = LanguageReferenceRenderer.render(
                CATALOG,
                englishHeader(locale),
                LanguageMeta.of(locale, CATALOG.englishLocale()));
        AtomicFileIO.writeString(file.toPath(), content);
        notifyLanguageWrite(file, content);
    }

    /**
     * Sync uses this to check downloaded or merged text before accepting it. The strict parse and
     * snapshot creation can fail it, but a single invalid message only logs and is skipped by
     * createOverlay.
     */
    void validateContent(String locale, String content) throws IOException {
        Map<String, String> values = parseStrictValues(content, locale);
        LocaleOverlay candidate = createOverlay(locale, "upstream:" + locale, values);
        try {
            LocalizationSnapshot.create(new LocalizationCandidate(CATALOG, List.of(candidate), ENGLISH_PLURALS));
        } catch (RuntimeException exception) {
            throw new IOException("Language content is invalid: " + locale, exception);
        }
    }

    private Map<String, String> parseStrictValues(String content, String locale) throws IOException {
        // The size limit is applied to the UTF-8 encoding of the text, before parsing.
        if (content.getBytes(StandardCharsets.UTF_8).length > LanguageDirectory.MAX_BYTES) {
            throw new IOException("Language file exceeds the 2 MiB safety limit");
        }
        try {
            return TomlLanguageParser.parseValidText(content, CATALOG);
        } catch (IOException exception) {
            throw new IOException("Invalid TOML in " + locale + ".toml: " + exception.getMessage(), exception);
        }
    }

    /**
     * Builds English, then manifest locales, then installed ones, and sorts the result
     * case-insensitively. Metadata is read only for installed locales; a read failure is logged at
     * FINE and skipped. Both volatile fields are replaced with immutable copies, metas first.
     */
    private void refreshAvailableLocales() throws IOException {
        LinkedHashSet<String> locales = new LinkedHashSet<>();
        locales.add(CATALOG.englishLocale());
        if (manifest != null) {
            locales.addAll(manifest.locales());
        }
        List<String> installed = directory.scan();
        locales.addAll(installed);
        Map<String, LanguageMeta> loadedMetas = new LinkedHashMap<>();
        for (String locale : installed) {
            try {
                LanguageMeta meta = directory.meta(locale);
                if (!meta.isEmpty()) {
                    loadedMetas.put(locale, meta);
                }
            } catch (IOException exception) {
                logger.log(Level.FINE, "Could not read language metadata for " + locale, exception);
            }
        }
        List<String> sorted = new ArrayList<>(locales);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        metas = Map.copyOf(loadedMetas);
        availableLocales = List.copyOf(sorted);
    }

    /**
     * English in any spelling maps to the catalog's English locale. Next comes the manifest's
     * canonical form, then a matching spelling from availableLocales, and otherwise the validated
     * input as given. For example, "pt-br" with "pt_BR" available gives "pt_BR".
     */
    private String canonicalLocale(String requested) {
        String locale = LanguageDirectory.requireLocale(requested);
        if (sameLocale(CATALOG.englishLocale(), locale)) {
            return CATALOG.englishLocale();
        }
        if (manifest != null && manifest.contains(locale)) {
            return manifest.canonical(locale);
        }
        for (String available : availableLocales) {
            if (sameLocale(available, locale)) {
                return available;
            }
        }
        return locale;
    }

    private static String normalizedLocale(String locale) {
        // Used only for cycle detection in baseOverlays; "pt-BR" becomes "pt_br".
        return locale.replace('-', '_').toLowerCase(Locale.ROOT);
    }

    /**
     * Builds the comment header for generated language files: usage notes, formatting help and a
     * description for each placeholder name.
     */
    private static List<String> englishHeader(String locale) {
        return LanguageFileHeader.render(new LanguageFileHeader.Options(
                "GamemodeSwitcher",
                locale,
                List.of(
                        "runtime.prefix supplies {prefix}. Remove {prefix} from a message to hide it.",
                        "Only English is created at startup. Other translations download from GitHub when selected.",
                        "Local edits remain intact. Missing or invalid entries use built-in English.",
                        "Personal selections are saved in languages/language-preferences.properties."),
                List.of(
                        "Colors and styles: &0-&f, &k-&r.",
                        "RGB colors: &#RRGGBB, &xRRGGBB, &x&R&R&G&G&B&B, [RRGGBB].",
                        "MiniMessage supports custom formatting. Escape & or [ with a backslash for literal text."),
                Map.ofEntries(
                        Map.entry("added", "Messages added by a language update"),
                        Map.entry("after", "Value after the change"),
                        Map.entry("argument", "Unexpected command argument"),
                        Map.entry("before", "Value before the change"),
                        Map.entry("command", "Command path"),
                        Map.entry("count", "Number of matching entries"),
                        Map.entry("enabled", "Game mode switching state"),
                        Map.entry("folder", "World folder name"),
                        Map.entry("group", "Message category name"),
                        Map.entry("hot_reload", "Automatic file reload state"),
                        Map.entry("java", "Required Java version"),
                        Map.entry("kept", "Local edits kept by a language update"),
                        Map.entry("key", "Parameter or message key"),
                        Map.entry("language", "Server language"),
                        Map.entry("line", "Message line number"),
                        Map.entry("locale", "Locale identifier"),
                        Map.entry("maximum", "Maximum accepted value"),
                        Map.entry("minecraft", "Supported Minecraft version range"),
                        Map.entry("mode", "Game mode name"),
                        Map.entry("new", "New setting value"),
                        Map.entry("number", "List entry number"),
                        Map.entry("old", "Previous setting value"),
                        Map.entry("page", "Current page number"),
                        Map.entry("pages", "Total page count"),
                        Map.entry("parameter", "Parameter name"),
                        Map.entry("path", "Local diagnostic report path"),
                        Map.entry("permission", "Required permission"),
                        Map.entry("personal", "Personal language when different from the server default"),
                        Map.entry("plugin", "Plugin name"),
                        Map.entry("prefix", "Global runtime.prefix value; optional per message"),
                        Map.entry("reason", "Failure reason"),
                        Map.entry("remaining", "Time until the next language check is allowed"),
                        Map.entry("scheduler", "Scheduler implementation"),
                        Map.entry("sound", "Namespaced sound identifier"),
                        Map.entry("seconds", "Remaining cooldown or confirmation time in seconds"),
                        Map.entry("section", "Language editor section"),
                        Map.entry("setting", "Setting name"),
                        Map.entry("state", "Player gesture or feedback setting"),
                        Map.entry("step", "Numeric setting change from one ordinary click"),
                        Map.entry("target", "Language selection target"),
                        Map.entry("type", "Parameter type"),
                        Map.entry("updated", "Messages changed by a language update"),
                        Map.entry("url", "Public diagnostic report URL"),
                        Map.entry("value", "Current, default, or raw value"),
                        Map.entry("variables", "Placeholders valid for the selected message"),
                        Map.entry("version", "Plugin version"),
                        Map.entry("world", "World name"))));
    }

    private void validateCatalogTemplates() {
        // Runs once in the constructor; the first built-in text template that fails validation
        // stops construction.
        for (MessageKey key : CATALOG.keys()) {
            MessageValue value = key.englishValue();
            if (value instanceof TextValue text) {
                validateTemplate("catalog:" + key.id(), text.template(), sampleArguments(value.placeholders()));
            }
        }
    }

    /**
     * Without a selection service the manager's snapshot is used. Otherwise a player is looked up
     * by UUID, and any other sender by the current language audience. The identity check detects
     * when the service hands back the manager's own snapshot; if that player has a stored locale
     * different from the default, English is used instead of the default language.
     */
    private LocalizationSnapshot selectedSnapshot(CommandSender sender) {
        PluginLanguageService activeService = selections;
        if (activeService == null) {
            return manager.snapshot();
        }
        UUID playerId = sender instanceof Player player ? player.getUniqueId() : LanguageAudience.current();
        LocalizationSnapshot snapshot = activeService.snapshot(playerId);
        if (playerId == null || snapshot != manager.snapshot()) {
            return snapshot;
        }
        Optional<String> personal = activeService.playerLocale(playerId);
        if (personal.isPresent() && !sameLocale(personal.get(), activeService.defaultLocale())) {
            return englishSnapshot;
        }
        return snapshot;
    }

    private String render(LocalizationSnapshot snapshot, TextKey key, MessageArgs arguments, String prefix) {
        // The prefix argument is added only for keys that declare it, and the completed arguments
        // are used both for resolution and for interpolation.
        MessageArgs values = argumentsWithPrefix(key, arguments, prefix);
        return interpolate(snapshot.resolve(key, values).template(), values);
    }

    private String renderPrefix(LocalizationSnapshot snapshot) {
        // The prefix message is rendered with no arguments.
        return interpolate(snapshot.resolve(SwitcherMessages.PREFIX, MessageArgs.empty()).template(), MessageArgs.empty());
    }

    private boolean sameLocale(String left, String right) {
        // Treats '-' and '_' as equal and ignores case, so "en-US" matches "EN_us".
        return left.replace('-', '_').equalsIgnoreCase(right.replace('-', '_'));
    }

    /**
     * A caller-supplied "prefix" argument is refused. The prefix is added as trusted, so its
     * markup is not escaped, while the caller's own arguments keep their kinds.
     */
    private MessageArgs argumentsWithPrefix(TextKey key, MessageArgs arguments, String prefix) {
        MessageArgs values = arguments == null ? MessageArgs.empty() : arguments;
        if (!key.placeholders().contains("prefix")) {
            return values;
        }
        if (values.names().contains("prefix")) {
            throw new IllegalArgumentException("The prefix message argument is managed by GamemodeSwitcher");
        }
        MessageArgs.Builder complete = MessageArgs.builder();
        for (MessageArgument value : values.arguments().values()) {
            complete.add(value);
        }
        complete.trusted("prefix", prefix);
        return complete.build();
    }

    private void validateTemplate(String path, String template, MessageArgs sampleArguments) {
        // A template passes only if it has no placeholder inside a tag and parses both raw in
        // strict mode and after ComponentText.normalizeMarkup in lenient mode, with every
        // placeholder filled by a sample value.
        validatePlaceholderPlacement(path, template);
        try {
            STRICT_MINI_MESSAGE.deserialize(interpolate(template, sampleArguments));
            MINI_MESSAGE.deserialize(interpolate(ComponentText.normalizeMarkup(template), sampleArguments));
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException(path + ": invalid message markup", exception);
        }
    }

    /**
     * Scans the template, skipping the character after each backslash and tracking whether the
     * scan is between '<' and '>'. A '{' met inside a tag throws unless the next character is also
     * '{'. For example, "<gold>{player}</gold>" passes, while "<hover:show_text:{player}>" fails.
     */
    private void validatePlaceholderPlacement(String path, String template) {
        boolean insideTag = false;
        for (int index = 0; index < template.length(); index++) {
            char current = template.charAt(index);
            if (current == '\\') {
                index++;
                continue;
            }
            if (current == '<') {
                insideTag = true;
                continue;
            }
            if (current == '>') {
                insideTag = false;
                continue;
            }
            if (insideTag && current == '{'
                    && (index + 1 >= template.length() || template.charAt(index + 1) != '{')) {
                throw new IllegalArgumentException(
                        path + ": message placeholders cannot be used inside MiniMessage tags");
            }
        }
    }

    private MessageArgs sampleArguments(Set<String> names) {
        // Every placeholder gets the untrusted sample "value", so validation also runs the
        // escaping path.
        MessageArgs.Builder builder = MessageArgs.builder();
        for (String name : names) {
            builder.untrusted(name, "value");
        }
        return builder.build();
    }

    /**
     * "{{" and "}}" become literal braces, and "{name}" is replaced by the named argument, with
     * untrusted values escaped. An opening brace with no closing one throws. For example, "Hi
     * {{x}} {player}" with player "Alex" becomes "Hi {x} Alex".
     */
    private String interpolate(String template, MessageArgs arguments) {
        StringBuilder rendered = new StringBuilder(template.length());
        int index = 0;
        while (index < template.length()) {
            char current = template.charAt(index);
            if (current == '{' && index + 1 < template.length() && template.charAt(index + 1) == '{') {
                rendered.append('{');
                index += 2;
                continue;
            }
            if (current == '}' && index + 1 < template.length() && template.charAt(index + 1) == '}') {
                rendered.append('}');
                index += 2;
                continue;
            }
            if (current != '{') {
                rendered.append(current);
                index++;
                continue;
            }
            // The name ends at the first '}' after the brace, so a placeholder name cannot contain
            // '}'.
            int end = template.indexOf('}', index + 1);
            if (end < 0) {
                throw new IllegalArgumentException("Unclosed message placeholder");
            }
            MessageArgument argument = arguments.require(template.substring(index + 1, end));
            String value = String.valueOf(argument.value());
            if (argument.kind() == MessageArgumentKind.UNTRUSTED) {
                value = escapeUntrusted(value);
            }
            rendered.append(value);
            index = end + 1;
        }
        return rendered.toString();
    }

    /**
     * '&' and '[' get a backslash so legacy color codes and bracketed colors in the value stay
     * literal, then MiniMessage escapes any tags; "&cHi" becomes "\&cHi" before tag escaping.
     */
    private String escapeUntrusted(String value) {
        StringBuilder escaped = new StringBuilder(value.length() + 8);
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            if (current == '&' || current == '[') {
                escaped.append('\\');
            }
            escaped.append(current);
        }
        return MINI_MESSAGE.escapeTags(escaped.toString());
    }

    /**
     * selectionReady is true when the locale's file existed after prepare or the content was just
     * written or applied.
     */
    public record PreparedLanguage(
            String locale, File file, LocalizationSnapshot snapshot, boolean selectionReady) {}

    /**
     * The raw bytes are kept so verifyUnchanged can compare the file exactly, not by its decoded
     * text.
     */
    private record FileSource(boolean existed, byte[] bytes, String content) {}

}
