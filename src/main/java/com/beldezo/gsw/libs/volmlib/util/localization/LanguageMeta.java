/*
 * Holds a language file's display name and base locale, each possibly absent. parse reads them
 * with the TOML parser and turns parse errors into an IOException. The object is immutable:
 * withoutSelfBase returns either a new one or this.
 */
package com.beldezo.gsw.libs.volmlib.util.localization;

import java.io.IOException;
import java.util.Optional;

import org.tomlj.Toml;
import org.tomlj.TomlParseResult;

/** The optional {@code meta.name} and {@code meta.base} of a language file. */
public final class LanguageMeta {
    private static final LanguageMeta EMPTY = new LanguageMeta(null, null);

    private final String name;
    private final String base;

    private LanguageMeta(String name, String base) {
        this.name = name;
        this.base = base;
    }

    /** Blank or non-string values count as absent; invalid TOML throws. */
    public static LanguageMeta parse(String tomlContent) throws IOException {
        TomlParseResult result = Toml.parse(tomlContent);
        if (result.hasErrors()) {
            throw new IOException(TomlLanguageParser.describe(result));
        }
        return of(text(result.get("meta.name")), text(result.get("meta.base")));
    }

    public static LanguageMeta empty() {
        return EMPTY;
    }

    public static LanguageMeta of(String name, String base) {
        return new LanguageMeta(name, base);
    }

    public Optional<String> name() {
        return Optional.ofNullable(name);
    }

    public Optional<String> base() {
        return Optional.ofNullable(base);
    }

    public boolean isEmpty() {
        return name == null && base == null;
    }

    /** Drops a base naming the locale itself. */
    public LanguageMeta withoutSelfBase(String locale) {
        // Example: for locale 'de_DE' a base of 'de-de' is dropped, because the matching ignores
        // case and separator spelling.
        return LanguageDirectory.sameLocale(base, locale) ? of(name, null) : this;
    }

    private static String text(Object value) {
        // Example: meta.name = 5 or meta.name = "  " counts as no name.
        return value instanceof String string && !string.isBlank() ? string : null;
    }
}
