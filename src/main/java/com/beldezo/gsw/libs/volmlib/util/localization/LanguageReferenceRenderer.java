/*
 * Produces a reference language file from the catalog's English values, as TOML the parser can
 * read back. Only text values are written; keys of other kinds are skipped.
 */
package com.beldezo.gsw.libs.volmlib.util.localization;

import java.util.List;

public final class LanguageReferenceRenderer {
    private LanguageReferenceRenderer() {}

    public static String render(MessageCatalog catalog, List<String> header) {
        return render(catalog, header, LanguageMeta.empty());
    }

    /** Header lines, then the metadata if any, then every text key in catalog order. */
    public static String render(MessageCatalog catalog, List<String> header, LanguageMeta meta) {
        StringBuilder content = new StringBuilder();
        for (String line : header) {
            content.append(line).append('\n');
        }
        // The blank separator follows the header only when there is one, so a file with no header
        // starts directly with its content.
        if (!header.isEmpty()) {
            content.append('\n');
        }
        if (!meta.isEmpty()) {
            // The metadata block comes before the keys, followed by one blank line.
            meta.name().ifPresent(name -> content.append(entry("meta.name", name)).append('\n'));
            meta.base().ifPresent(base -> content.append(entry("meta.base", base)).append('\n'));
            content.append('\n');
        }
        for (MessageKey key : catalog.keys()) {
            if (key.englishValue() instanceof TextValue text) {
                content.append(entry(key.id(), text.template())).append('\n');
            }
        }
        return content.toString();
    }

    static String entry(String id, String value) {
        return id + " = " + quote(value);
    }

    /** A TOML basic string. */
    static String quote(String value) {
        StringBuilder quoted = new StringBuilder(value.length() + 2).append('"');
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            if (current == '\\' || current == '"') {
                quoted.append('\\').append(current);
            } else if (current == '\n') {
                quoted.append("\\n");
            } else if (current == '\t') {
                quoted.append("\\t");
            } else if (current < 0x20 || current == 0x7F) {
                quoted.append(String.format("\\u%04X", (int) current));
            } else {
                quoted.append(current);
            }
        }
        return quoted.append('"').toString();
    }
}
