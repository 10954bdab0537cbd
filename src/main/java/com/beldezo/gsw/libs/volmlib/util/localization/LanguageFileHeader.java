/*
 * Builds the comment block that opens a generated language file from the plugin, the locale,
 * notes, formatting tips and placeholder descriptions. A lone '#' line separates the sections.
 */
package com.beldezo.gsw.libs.volmlib.util.localization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class LanguageFileHeader {
    private LanguageFileHeader() {}

    public record Options(
            String plugin,
            String locale,
            List<String> notes,
            List<String> formatting,
            Map<String, String> placeholders) {}

    /** The comment lines opening a language file; empty sections are left out. */
    public static List<String> render(Options options) {
        List<String> lines = new ArrayList<>();
        lines.add("# " + options.plugin() + " language file: " + options.locale());
        if (!options.notes().isEmpty()) {
            lines.add("#");
            options.notes().forEach(note -> lines.add("# " + note));
        }
        if (!options.formatting().isEmpty()) {
            lines.add("#");
            lines.add("# Formatting:");
            options.formatting().forEach(line -> lines.add("#   " + line));
        }
        if (!options.placeholders().isEmpty()) {
            lines.add("#");
            lines.add("# Placeholders:");
            // Copied into a TreeMap so placeholders are listed by name whatever map was given; for
            // example, {amount} comes before {player}.
            new TreeMap<>(options.placeholders()).forEach(
                    (name, description) -> lines.add("#   {" + name + "}: " + description));
        }
        return lines;
    }
}
