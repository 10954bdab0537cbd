/*
 * Runs the localization helpers without a server: legacy markup conversion, one-key TOML edits
 * that keep every other byte, LanguageDirectory's checks on locale names, UTF-8 and size, and
 * LanguageCatalogMerge's three-way merge.
 */
package com.beldezo.gsw.libs.volmlib.util.localization;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldezo.gsw.libs.volmlib.util.plugin.ComponentText;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanguageRulesTest {
    @Test
    void legacyMarkupBecomesMiniMessageUnlessEscaped() {
        // Codes are case-insensitive (&L is bold), and all four hex spellings become one
        // lower-case tag. A colour after &l first closes the open bold. A backslash keeps & or
        // [hex] literal, while a five-digit bracket, an existing tag and a lone & pass through
        // unchanged.
        String[][] cases = {
            {"&aHi &LBold&r", "<green>Hi <bold>Bold<reset>"},
            {"&#12AB34x &x12ab34y &x&1&2&a&b&3&4z [12ab34]w", "<#12ab34>x <#12ab34>y <#12ab34>z <#12ab34>w"},
            {"&c&lA&7B", "<red><bold>A</bold><gray>B"},
            {"\\&a \\[12ab34] [12ab3] <red>a & b", "&a [12ab34] [12ab3] <red>a & b"}};
        for (String[] markup : cases)
            assertEquals(markup[1], ComponentText.normalizeMarkup(markup[0]), markup[0]);
    }

    @Test
    void editorReplacesOrAppendsOneKeyAndKeepsEveryOtherByte() {
        String file = "# note\r\nruntime.prefix = \"old\" # why\r\nother = 1";
        // The value is replaced in place with its quotes escaped, and the trailing # why and the
        // CRLF endings stay.
        assertEquals("# note\r\nruntime.prefix = \"new \\\"x\\\"\" # why\r\nother = 1",
            TomlLanguageEditor.upsertText(file, "runtime.prefix", "new \"x\"").content());
        // A missing key is appended with the file's CRLF ending, and one is added first because
        // the file lacks a final newline. The backslash is doubled.
        assertEquals(file + "\r\nlanguage.selected = \"a\\\\b\"\r\n",
            TomlLanguageEditor.upsertText(file, "language.selected", "a\\b").content());
    }

    @Test
    void directoryAcceptsOnlyLocaleNamesAndStrictUtf8(@TempDir Path root) throws IOException {
        for (String locale : new String[] {"de_DE", "pt-BR", "fil"})
            assertDoesNotThrow(() -> LanguageDirectory.requireLocale(locale));
        // Separators, dots, the empty string and null are refused, so a locale name cannot reach
        // outside the folder.
        for (String locale : new String[] {"../x", "a/b", "a\\b", "de.DE", "", null})
            assertThrows(IllegalArgumentException.class, () -> LanguageDirectory.requireLocale(locale), locale);
        IOException invalid = assertThrows(IOException.class, () -> LanguageDirectory.decode(new byte[] {'a', (byte) 0xC3}));
        assertTrue(invalid.getMessage().contains("UTF-8"));
        // readContent refuses a file one byte past 2 MiB, yet scan still lists big, so scan does
        // not check size.
        Path huge = Files.write(root.resolve("big.toml"), new byte[2 * 1024 * 1024 + 1]);
        assertThrows(IOException.class, () -> LanguageDirectory.readContent(huge));
        Files.createDirectory(root.resolve("dir.toml"));
        Files.writeString(root.resolve("de_DE.toml"), "");
        Files.writeString(root.resolve("notes.txt"), "");
        assertEquals(List.of("big", "de_DE"), new LanguageDirectory(root.toFile()).scan());
    }

    @Test
    void mergeAddsMissingUpdatesUneditedAndKeepsLocalEdits() throws IOException {
        MessageCatalog catalog = new MessageCatalog("en_US", List.of(new TextKey("a", new TextValue("A")),
            new TextKey("b", new TextValue("B")), new TextKey("c", new TextValue("C")), new TextKey("d", new TextValue("D"))));
        // Arguments are catalog, local, previous upstream and new upstream. a differs from A0, so
        // mine is kept. b still equals B0, so it takes B1. c is new and is appended. d stays
        // unchanged.
        LanguageCatalogMerge.MergeResult result = LanguageCatalogMerge.merge(catalog,
            "# local\na = \"mine\"\nb = \"B0\"\nd = \"D0\"\n",
            "a = \"A0\"\nb = \"B0\"\nd = \"D0\"\n",
            "a = \"A1\"\nb = \"B1\"\nc = \"C1\"\nd = \"D0\"\n");
        assertEquals("# local\na = \"mine\"\nb = \"B1\"\nd = \"D0\"\nc = \"C1\"\n", result.content());
        assertEquals("1 added, 1 updated, 1 local edit kept", result.summary());
        // With no previous upstream, a local value that differs from the new one counts as a local
        // edit.
        assertEquals("0 added, 0 updated, 1 local edit kept",
            LanguageCatalogMerge.merge(catalog, "a = \"mine\"\n", null, "a = \"A1\"\n").summary());
    }
}
