/*
 * Drives LanguageService against a GitHubStandIn that serves the served folder. It covers
 * installing served locales, upstream checks that three-way merge served changes into installed
 * files while keeping local edits, the cooldown between checks, a source that goes offline, and a
 * restart that adds new English keys. Each test builds its services through start and closes them
 * itself.
 */
package com.beldezo.gsw.localization;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldezo.gsw.PluginRun;
import com.beldezo.gsw.PluginRun.Recipient;
import com.beldezo.gsw.debug.SwitcherDebugContributor;
import com.beldezo.gsw.libs.volmlib.util.localization.LanguageUpstreamSync.Status;
import com.beldezo.gsw.libs.volmlib.util.localization.LanguageUpstreamSync.SyncReport;
import com.beldezo.gsw.libs.volmlib.util.localization.MessageArgs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GitHubStandIn;

class LanguageUpdatesTest {
    /**
     * Holds both catalog keys, so an installed copy equals the served text exactly.
     */
    private static final String GERMAN = "runtime.prefix = \"[DE] \"\nlanguage.selected = \"{prefix}Sprache {locale}.\"\n";

    @TempDir
    Path server;
    private Path served;
    private Path languages;
    private final Logger logger = Logger.getAnonymousLogger();
    /**
     * JUnit makes a new instance for each test by default, so every test gets a fresh logger and
     * an empty log.
     */
    private final List<String> log = PluginRun.record(logger);

    @BeforeEach
    void serveGermanAndSpanish() throws IOException {
        served = Files.createDirectory(server.resolve("served"));
        languages = server.resolve("plugins/GamemodeSwitcher/languages");
        Files.writeString(served.resolve("de_DE.toml"), GERMAN);
        Files.writeString(served.resolve("es_ES.toml"), "language.selected = \"Idioma {locale}.\"\n");
    }

    @Test
    void installFetchesManifestLocalesFromTheRepository() throws Exception {
        try (GitHubStandIn github = new GitHubStandIn(served).start()) {
            // A zero interval means checks are never held back by the cooldown.
            LanguageService service = start(github, Duration.ZERO, "en_US");
            // de-de is normalised to de_DE, and the future completes with the text that was
            // written.
            assertEquals(GERMAN, service.requestInstall("de-de").get());
            assertEquals(GERMAN, Files.readString(languages.resolve("de_DE.toml")));
            assertTrue(log.contains("INFO Installing GamemodeSwitcher language de_DE from "
                + "beldezo/gamemodeswitcher-languages@main..."), log.toString());
            // The failure arrives as the cause of the ExecutionException thrown by get.
            ExecutionException missing = assertThrows(ExecutionException.class, () -> service.requestInstall("xx_XX").get());
            assertTrue(missing.getCause().getMessage().contains("not available"));
            // Selecting a served but uninstalled locale for a player installs its file.
            service.initializeSelections(() -> "en_US", service::reload).select(new Recipient().getUniqueId(), "es_ES");
            assertTrue(Files.isRegularFile(languages.resolve("es_ES.toml")));
            service.close();
        }
    }

    @Test
    void checkMergesServedChangesKeepingLocalEditsThenCoolsDown() throws Exception {
        try (GitHubStandIn github = new GitHubStandIn(served).start()) {
            LanguageService service = start(github, Duration.ZERO, "en_US");
            service.requestInstall("de_DE").get();
            Path german = languages.resolve("de_DE.toml");
            Files.writeString(german, "# mine\nruntime.prefix = \"[Mein] \"\n");
            service.reload("de_DE");
            Files.writeString(served.resolve("de_DE.toml"), GERMAN.replace("[DE]", "[DE2]").replace("Sprache", "Sprache:"));
            // Traced: the local prefix differs from the served [DE], so [Mein] is kept. selected
            // is missing locally, so it is added with the new served text.
            assertEquals("1 added, 0 updated, 1 local edit kept",
                service.startUpstreamCheck().get().merged().get("de_DE").summary());
            Files.writeString(served.resolve("de_DE.toml"), GERMAN.replace("[DE]", "[DE2]").replace("Sprache", "Neu:"));
            // Now the local selected still equals the last served "Sprache:" text, so it takes
            // "Neu:" and counts as updated.
            SyncReport report = service.startUpstreamCheck().get();
            String revision = report.revision().orElseThrow();
            assertEquals("# mine\nruntime.prefix = \"[Mein] \"\nlanguage.selected = \"{prefix}Neu: {locale}.\"\n",
                Files.readString(german));
            // The active locale is reloaded after the merge, so rendering already shows the merged
            // file.
            assertEquals("[Mein] Neu: de.", service.render(null, SwitcherMessages.LANGUAGE_SELECTED,
                MessageArgs.builder().untrusted("locale", "de").build()));
            // The log quotes only the first seven characters of the revision.
            assertTrue(log.contains("INFO Updated GamemodeSwitcher language de_DE from beldezo/gamemodeswitcher-languages@main ("
                + revision.substring(0, 7) + "): 0 added, 1 updated, 1 local edit kept."), log.toString());
            Status status = service.upstreamStatus().orElseThrow();
            assertEquals(report.revision(), status.revision());
            assertTrue(status.checkedMillis() > System.currentTimeMillis() - 60_000L);
            service.close();

            // A new service with a ten-minute interval sees the check just made and refuses, with
            // more than nine minutes still left.
            SyncReport cooling = start(github, Duration.ofMinutes(10), "de_DE").startUpstreamCheck().get();
            assertTrue(cooling.coolingDown());
            assertTrue(cooling.cooldownRemaining().compareTo(Duration.ofMinutes(9)) > 0);
            assertTrue(log.getLast().contains("the next check is allowed in"), log.getLast());
        }
    }

    @Test
    void unreachableSourceIsReportedAndChangesNoFile() throws Exception {
        // The source is started outside try-with-resources because the test stops it part way
        // through.
        GitHubStandIn github = new GitHubStandIn(served).start();
        LanguageService service = start(github, Duration.ZERO, "de_DE");
        service.requestInstall("de_DE").get();
        byte[] before = Files.readAllBytes(languages.resolve("de_DE.toml"));
        github.stop();
        // With the source stopped, the check reports a failure, records lastError and leaves the
        // installed file's bytes alone.
        assertTrue(service.startUpstreamCheck().get().failure().isPresent());
        assertTrue(service.upstreamStatus().orElseThrow().lastError().isPresent());
        assertArrayEquals(before, Files.readAllBytes(languages.resolve("de_DE.toml")));
        service.close();
    }

    @Test
    void startAddsNewEnglishMessagesKeepsEditsAndReportsTheRevision() throws Exception {
        try (GitHubStandIn github = new GitHubStandIn(served).start()) {
            LanguageService service = start(github, Duration.ZERO, "en_US");
            service.requestInstall("de_DE").get();
            String revision = service.startUpstreamCheck().get().revision().orElseThrow();
            service.close();
            // The English file now keeps only an edited prefix.
            Files.writeString(languages.resolve("en_US.toml"), "runtime.prefix = \"[Edited] \"\n");
            try (PluginRun run = PluginRun.start(server)) {
                // Plug-in start appends the missing English message and keeps the edit.
                assertEquals("runtime.prefix = \"[Edited] \"\nlanguage.selected = \"{prefix}Language set to {locale}.\"\n",
                    Files.readString(languages.resolve("en_US.toml")));
                // The revision from the check made before restart still appears, so the check
                // status outlives the service.
                assertTrue(new SwitcherDebugContributor(run.plugin()).capture().render()
                    .contains("Language source state: revision " + revision.substring(0, 7) + ", checked "));
            }
        }
    }

    private LanguageService start(GitHubStandIn github, Duration interval, String locale) throws IOException {
        // The service works in the plug-in data folder, which is the parent of languages.
        LanguageService service = new LanguageService(languages.getParent().toFile(), logger,
            github.apiRoot(), github.rawRoot(), interval);
        service.initialize(locale);
        return service;
    }
}
