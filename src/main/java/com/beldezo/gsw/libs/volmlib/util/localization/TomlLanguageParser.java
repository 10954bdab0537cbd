/*
 * Parses a language file with tomlj. It rejects the file on syntax errors or when a catalog id
 * holds something other than a string. It returns every string value under its dotted key,
 * including ids the catalog lacks.
 */
package com.beldezo.gsw.libs.volmlib.util.localization;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.tomlj.Toml;
import org.tomlj.TomlParseResult;

public final class TomlLanguageParser {
    private TomlLanguageParser() {}

    /** Every string value by its dotted key; throws on invalid TOML or a catalog key that is not a string. */
    public static Map<String, String> parseValidText(String content, MessageCatalog catalog) throws IOException {
        TomlParseResult result = Toml.parse(content);
        if (result.hasErrors()) {
            throw new IOException(describe(result));
        }
        for (MessageKey key : catalog.keys()) {
            // result.get reads a dotted path, so "language.selected" finds the value nested under
            // the language table. An absent id gives null and is allowed.
            Object value = result.get(key.id());
            if (value != null && !(value instanceof String)) {
                throw new IOException("Language key is not a string: " + key.id());
            }
        }
        Map<String, String> values = new LinkedHashMap<>();
        // Non-string values under ids outside the catalog are skipped here rather than rejected.
        for (String id : result.dottedKeySet()) {
            if (result.get(id) instanceof String text) {
                values.put(id, text);
            }
        }
        return Collections.unmodifiableMap(values);
    }

    static String describe(TomlParseResult result) {
        // Joins every parse error with "; " into the single message of the IOException.
        return result.errors().stream().map(Object::toString).collect(Collectors.joining("; "));
    }
}
