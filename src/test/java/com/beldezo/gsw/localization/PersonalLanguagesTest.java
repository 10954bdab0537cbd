/*
 * Checks per-player languages in LanguageService. A player's choice and the server default, which
 * is written to config.yml, survive a restart, and a broken personal file sends only that player
 * back to built-in English. The editor's Saver writes an edit only when its old value matches the
 * file and its new value is valid. Hot reload takes outside edits but keeps the last good
 * messages.
 */
package com.beldezo.gsw.localization;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldezo.gsw.PluginRun;
import com.beldezo.gsw.PluginRun.Recipient;
import com.beldezo.gsw.libs.volmlib.util.localization.LanguageAudience;
import com.beldezo.gsw.libs.volmlib.util.localization.MessageArgs;
import com.beldezo.gsw.libs.volmlib.util.localization.PluginLanguageEditor.Edit;
import com.beldezo.gsw.libs.volmlib.util.localization.PluginLanguageEditor.Saver;
import com.beldezo.gsw.libs.volmlib.util.localization.TextValue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GitHubStandIn;

class PersonalLanguagesTest {
    private static final MessageArgs LOCALE = MessageArgs.builder().untrusted("locale", "de").build();

    @TempDir
    Path server;
    /**
     * Each recipient has its own random id: a gets a personal language, and b follows the server
     * default.
     */
    private final Recipient a = new Recipient();
    private final Recipient b = new Recipient();

    @Test
    void personalLanguageSurvivesRestartAndFallsBackToBuiltInEnglish() throws Exception {
        Path portuguese;
        try (PluginRun run = PluginRun.start(server)) {
            LanguageService languages = run.plugin().getLanguageService();
            portuguese = custom(languages, "pt_BR", "Idioma");
            custom(languages, "fr_CA", "Langue");
            languages.selections().select(a.getUniqueId(), "pt_BR");
            languages.selections().selectDefault("fr_CA");
            assertTrue(Files.readString(server.resolve("plugins/GamemodeSwitcher/config.yml")).contains("language: fr_CA"));
            assertEquals("Idioma de", selected(languages, a));
            // b made no choice, so it follows the default fr_CA. The custom messages lack
            // {prefix}, so no prefix shows.
            assertEquals("Langue de", selected(languages, b));
            // LanguageAudience.with runs the resolver for a's id, so the resolver picks a's
            // language.
            assertEquals("Idioma de", LanguageAudience.with(a.getUniqueId(),
                () -> languages.directorResolver().resolve(SwitcherMessages.LANGUAGE_SELECTED, LOCALE)));
            assertThrows(IllegalArgumentException.class, () -> languages.selections().select(a.getUniqueId(), "qq_QQ"));
            // The display name comes from the meta.name that custom wrote.
            assertEquals("Idioma", languages.displayNames().displayName("pt_BR"));
            // The list is sorted and includes both custom locales.
            assertEquals(List.of("de_DE", "en_US", "es_ES", "fr_CA", "fr_FR", "pt_BR"), languages.availableLocales());
        }
        try (PluginRun run = PluginRun.start(server)) {
            assertEquals("Idioma de", selected(run.plugin().getLanguageService(), a));
        }
        // Replacing the file with a directory makes it unreadable on the next start.
        Files.delete(portuguese);
        Files.createDirectory(portuguese);
        try (PluginRun run = PluginRun.start(server)) {
            // a falls back to built-in English with the prefix, while b's default is untouched.
            assertEquals("&8[&bGamemodeSwitcher&8] &7Language set to de.", selected(run.plugin().getLanguageService(), a));
            assertEquals("Langue de", selected(run.plugin().getLanguageService(), b));
        }
    }

    @Test
    void editorSavesAnEditMadeOnTheCurrentValueAndRefusesTheRest() throws Exception {
        // An empty served folder means nothing is available upstream.
        try (GitHubStandIn github = new GitHubStandIn(Files.createDirectory(server.resolve("served"))).start()) {
            LanguageService languages = new LanguageService(server.resolve("data").toFile(),
                Logger.getAnonymousLogger(), github.apiRoot(), github.rawRoot());
            languages.initialize("en_US");
            languages.initializeSelections(() -> "en_US", languages::reload);
            Path file = languages.prepare("pt_BR").file().toPath();
            languages.selections().select(a.getUniqueId(), "pt_BR");
            List<File> writes = new ArrayList<>();
            // The listener gets every file the service itself writes, and exactly one write is
            // expected from the save.
            languages.setSelfWriteListener((written, content) -> writes.add(written));
            String before = Files.readString(file);
            Saver saver = languages.editorOptions().saver();
            // This is the value prepare copied from English into pt_BR, so the edit's expected old
            // value matches.
            TextValue current = new TextValue("{prefix}Language set to {locale}.");
            saver.save(new Edit("pt_BR", "language.selected", current, new TextValue("Novo {locale}")));
            // Only the quoted value changes; the rest of the file stays as it was.
            assertEquals(before.replace("\"{prefix}Language set to {locale}.\"", "\"Novo {locale}\""), Files.readString(file));
            assertEquals("Novo de", selected(languages, a));
            assertEquals(List.of(file.toFile()), writes);

            byte[] saved = Files.readAllBytes(file);
            TextValue edited = new TextValue("Novo {locale}");
            // Three edits are refused: an old value that no longer matches, since the file now
            // holds Novo; an invalid hover tag, even with the right old value; and a locale that
            // is not installed. None may change the file or create de_DE.toml.
            for (Edit refused : List.of(new Edit("pt_BR", "language.selected", current, new TextValue("stale")),
                    new Edit("pt_BR", "language.selected", edited, new TextValue("<hover:show_text:'{locale}'>x")),
                    new Edit("de_DE", "language.selected", current, new TextValue("not installed"))))
                assertThrows(IOException.class, () -> saver.save(refused), refused.toString());
            assertArrayEquals(saved, Files.readAllBytes(file));
            assertFalse(languages.languageFile("de_DE").exists());
            languages.close();
        }
    }

    @Test
    void hotReloadTakesOutsideEditsAndKeepsTheLastGoodMessages() throws Exception {
        try (PluginRun run = PluginRun.start(server)) {
            LanguageService languages = run.plugin().getLanguageService();
            List<String> log = PluginRun.record(run.plugin().getLogger());
            Path file = custom(languages, "pt_BR", "Idioma");
            languages.selections().select(a.getUniqueId(), "pt_BR");
            Files.writeString(file, "language.selected = \"Outro {locale}\"\n");
            languages.reloadInstalledLocales();
            assertEquals("Outro de", selected(languages, a));
            Files.writeString(file, "language.selected = \n");
            languages.reloadInstalledLocales();
            // A second reload of the same bad file must not log the retained line again.
            languages.reloadInstalledLocales();
            assertEquals("Outro de", selected(languages, a));
            assertEquals(1, log.stream().filter(line -> line.contains("hot reload retained")).count(), log.toString());
            // The file is over 2.5 million characters, more than LanguageDirectory accepts, so the
            // last good message remains.
            Files.writeString(file, "#".repeat(2_500_000) + "\nlanguage.selected = \"Big {locale}\"\n");
            languages.reloadInstalledLocales();
            assertEquals("Outro de", selected(languages, a));
        }
    }

    /** Creates a custom language through the service, then gives it its own name and message. */
    private static Path custom(LanguageService languages, String locale, String word) throws IOException {
        // prepare creates the file, which is then overwritten without meta.base, so any message
        // missing from it falls back to English.
        Path file = languages.prepare(locale).file().toPath();
        Files.writeString(file, "meta.name = \"" + word + "\"\nlanguage.selected = \"" + word + " {locale}\"\n");
        return file;
    }

    private static String selected(LanguageService languages, Recipient player) {
        return languages.render(player, SwitcherMessages.LANGUAGE_SELECTED, LOCALE);
    }
}
