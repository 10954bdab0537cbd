/*
 * Runs LanguageService on a started plug-in. It checks custom locale files whose meta.base names a
 * parent, per-message fallback down that chain to built-in English, and refusal of directories,
 * symbolic links and bad locale names. It also checks rendering that turns legacy colours into
 * section codes while escaping untrusted arguments.
 */
package com.beldezo.gsw.localization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldezo.gsw.PluginRun;
import com.beldezo.gsw.PluginRun.Recipient;
import com.beldezo.gsw.libs.volmlib.util.localization.MessageArgs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanguageFilesTest {
    @TempDir
    Path server;

    @Test
    void customLanguagesFollowTheirBaseChainAndFallBackToEnglish() throws Exception {
        try (PluginRun run = PluginRun.start(server)) {
            LanguageService languages = run.plugin().getLanguageService();
            // Recording starts after start-up, so only messages from these reloads are captured.
            List<String> log = PluginRun.record(run.plugin().getLogger());
            Path folder = languages.languageFile("en_US").toPath().getParent();
            // Reloading a locale that has no file creates one based on en_US.
            languages.reload("pt_BR");
            Path portuguese = folder.resolve("pt_BR.toml");
            assertTrue(Files.readString(portuguese).contains("meta.base = \"en_US\""));
            Files.writeString(portuguese, "meta.base = \"en_US\"\nruntime.prefix = \"[BR] \"\n"
                + "language.selected = \"{prefix}Idioma: {locale}.\"\n");
            Files.writeString(folder.resolve("xx_YY.toml"), "meta.base = \"pt_BR\"\nruntime.prefix = \"[XX] \"\n"
                + "language.selected = \"<hover:show_text:'{locale}'>bad\"\n");
            languages.reload("xx_YY");
            // Traced: xx_YY's selected message is rejected, so pt_BR's is used, yet {prefix} still
            // comes from xx_YY, giving "[XX] Idioma: de."
            assertEquals("[XX] Idioma: de.", selected(languages));
            assertTrue(log.stream().anyMatch(line -> line.contains("invalid language message")), log.toString());

            Files.writeString(folder.resolve("xx_YY.toml"), "runtime.prefix = \"[XX] \"\nlanguage.selected = \"{who}\"\n");
            languages.reload("xx_YY");
            // {who} is not a known argument, so the message falls back. With no meta.base it goes
            // straight to English, and the prefix is still [XX].
            assertEquals("[XX] Language set to de.", selected(languages));
            // A key with no value is not valid TOML, so the whole file is unreadable and every
            // message, prefix included, comes from built-in English.
            Files.writeString(folder.resolve("xx_YY.toml"), "runtime.prefix = \n");
            languages.reload("xx_YY");
            assertEquals("&8[&bGamemodeSwitcher&8] &7Language set to de.", selected(languages));
            assertTrue(log.stream().anyMatch(line -> line.startsWith("WARNING") && line.contains("unreadable")));

            // A directory or a symbolic link in place of a locale file makes reload throw instead
            // of falling back.
            Files.createDirectory(folder.resolve("zz_ZZ.toml"));
            assertThrows(IOException.class, () -> languages.reload("zz_ZZ"));
            Files.createSymbolicLink(folder.resolve("ln_LN.toml"), portuguese);
            assertThrows(IOException.class, () -> languages.reload("ln_LN"));
            assertThrows(IllegalArgumentException.class, () -> languages.languageFile("../x"));
        }
    }

    @Test
    void renderingEscapesUntrustedValuesAndConvertsLegacyColours() throws Exception {
        try (PluginRun run = PluginRun.start(server)) {
            LanguageService languages = run.plugin().getLanguageService();
            Path english = languages.languageFile("en_US").toPath();
            Files.writeString(english, Files.readString(english)
                .replace("{prefix}Language set to", "{prefix}&aSet [ff0000]to"));
            languages.reload("en_US");
            Recipient player = new Recipient();
            MessageArgs locale = MessageArgs.builder().untrusted("locale", "&c<b>").build();
            languages.send(player, SwitcherMessages.LANGUAGE_SELECTED, locale);
            languages.sendPrefixed(player, SwitcherMessages.PREFIX);
            // Sent text uses section codes: &a becomes §a and [ff0000] becomes the §x hex form,
            // while the untrusted &c<b> shows as typed. Sending PREFIX alone sends just the
            // prefix.
            assertEquals(List.of("§8[§bGamemodeSwitcher§8] §aSet §x§f§f§0§0§0§0to &c<b>.",
                "§8[§bGamemodeSwitcher§8] "), player.messages);
            // Without the prefix, the markup form is returned, in which the untrusted & and < are
            // escaped with backslashes.
            assertEquals("&aSet [ff0000]to \\&c\\<b>.",
                languages.renderWithoutPrefix(player, SwitcherMessages.LANGUAGE_SELECTED, locale));
            // Passing prefix as an argument is refused, even though the message uses {prefix}.
            MessageArgs ownPrefix = MessageArgs.builder().trusted("prefix", "x").untrusted("locale", "y").build();
            assertThrows(IllegalArgumentException.class,
                () -> languages.render(player, SwitcherMessages.LANGUAGE_SELECTED, ownPrefix));
        }
    }

    private static String selected(LanguageService languages) {
        // A null recipient renders in the locale the service was last reloaded to.
        return languages.render(null, SwitcherMessages.LANGUAGE_SELECTED,
            MessageArgs.builder().untrusted("locale", "de").build());
    }
}
