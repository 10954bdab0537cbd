/*
 * Supplies a plain-text section of plugin runtime state for a debug dump. capture() reads the
 * scheduler name, current runtime config, language service state, switch-state count and metrics
 * flags into one immutable Snapshot. It returns a report that renders that snapshot lazily, so the
 * text shows values as of capture rather than of rendering. languageSourceState condenses the
 * language service's failure or upstream sync status into a single line.
 */
package com.beldezo.gsw.debug;

import com.beldezo.gsw.GamemodeSwitcherPlugin;
import com.beldezo.gsw.config.RuntimeConfig;
import com.beldezo.gsw.libs.volmlib.util.diagnostics.DebugDumpContributor;
import com.beldezo.gsw.libs.volmlib.util.localization.LanguageUpstreamSync;
import com.beldezo.gsw.localization.LanguageService;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

/** Exposes switch runtime operational diagnostics through bundled debug-dump. */
public final class SwitcherDebugContributor implements DebugDumpContributor {
    /**
     * Source of every service read during capture; the contributor keeps no other state.
     */
    private final GamemodeSwitcherPlugin plugin;

    public SwitcherDebugContributor(GamemodeSwitcherPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public Report capture() {
        // All values are read here, eagerly, so later changes to config or services do not alter a
        // report that has already been captured.
        var languages = plugin.getLanguageService();
        var snapshot = new Snapshot(
            plugin.schedulerName(), plugin.getConfigService().runtime(), languages.availableLocales(),
            languages.sourceDescription(), languageSourceState(languages), plugin.getSwitchService().stateCount(),
            plugin.getMetricsService().initialized(), plugin.getMetricsService().reportingEnabled());
        // The returned lambda formats only on demand, and rendering the same report twice gives
        // the same text.
        return () -> render(snapshot);
    }

    private String render(Snapshot snapshot) {
        RuntimeConfig config = snapshot.config();
        // Each line is a label and a value joined by string concatenation. The hot reload line is
        // fixed text rather than a config value, and disabled worlds appear only as a count.
        return "GamemodeSwitcher runtime\n"
            + "Scheduler: " + snapshot.scheduler() + '\n'
            + "Enabled: " + config.enabled() + '\n'
            + "Language: " + config.language() + '\n'
            + "Available languages: " + snapshot.languages() + '\n'
            + "Language source: " + snapshot.languageSource() + '\n'
            + "Language source state: " + snapshot.languageSourceState() + '\n'
            + "Hot reload: always enabled\n"
            + "Debug uploads enabled: " + config.debugUpload() + '\n'
            + "bStats enabled: " + config.metricsEnabled() + '\n'
            + "bStats initialized: " + snapshot.metricsInitialized() + '\n'
            + "bStats reporting enabled: " + snapshot.metricsReporting() + '\n'
            + "Transient gesture/cooldown entries: " + snapshot.states() + '\n'
            + "Double tap interval (ms): " + config.doubleTapMillis() + '\n'
            + "Sneak tap interval (ms): " + config.sneakTapMillis() + '\n'
            + "Switch cooldown (ms): " + config.cooldownMillis() + '\n'
            + "Require empty hands: " + config.requireEmptyHands() + '\n'
            + "Creative flight: " + config.autoFlyCreative() + '\n'
            + "Switch feedback: " + config.feedback() + '\n'
            + "Disabled worlds count: " + config.disabledWorlds().size() + '\n'
            + "Normal transitions: " + config.normalModes() + '\n'
            + "Sneaking transitions: " + config.sneakingModes() + '\n'
            + "Spectator exit: " + config.spectatorExit() + '\n'
            + "Spectator previous-mode restoration: " + config.restorePreviousMode() + '\n'
            + "Spectator return to origin: " + config.returnToOrigin() + '\n'
            + "Spectator unsafe returns allowed: " + config.allowUnsafeReturn() + '\n';
    }

    private String languageSourceState(LanguageService languages) {
        // A recorded source failure takes precedence over any sync status and shows only its
        // exception class name, for example unavailable (IOException).
        Optional<Throwable> failure = languages.sourceFailure();
        if (failure.isPresent()) return "unavailable (" + failure.get().getClass().getSimpleName() + ')';
        Optional<LanguageUpstreamSync.Status> status = languages.upstreamStatus();
        // With no failure and no status, the state reads as plain unavailable.
        if (status.isEmpty()) return "unavailable";
        LanguageUpstreamSync.Status value = status.get();
        StringBuilder description = new StringBuilder();
        // A present revision is cut to its first seven characters; otherwise the text says not
        // checked.
        description.append(value.revision()
            .map(revision -> "revision " + revision.substring(0, 7)).orElse("not checked"));
        // A check time of zero or less is treated as never checked and left out; otherwise it is
        // appended in the ISO-8601 form of Instant.toString.
        if (value.checkedMillis() > 0L)
            description.append(", checked ").append(Instant.ofEpochMilli(value.checkedMillis()));
        // The last sync error, if any, is appended after the revision and check time.
        value.lastError().ifPresent(error -> description.append(", last error: ").append(error));
        return description.toString();
    }

    /**
     * Holds the values captured together in capture(), so render reads one consistent set.
     */
    private record Snapshot(
        String scheduler, RuntimeConfig config, List<String> languages, String languageSource,
        String languageSourceState, int states, boolean metricsInitialized, boolean metricsReporting) {}
}
