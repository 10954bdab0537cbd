/*
 * Describes where language files come from: repository, branch, folder path and the locales
 * available there, loaded from a bundled properties resource. A missing or blank key, or a
 * resource that can't be read, throws IllegalStateException, so a broken manifest stops loading
 * instead of half-working. Locales are validated and kept in the order listed, and contains and
 * canonical look them up loosely.
 */
package com.beldezo.gsw.libs.volmlib.util.localization;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/** The repository language files are downloaded from. */
public record LanguageSourceManifest(String repository, String branch, String path, List<String> locales) {
    /** Reads the keys repository, branch, path and locales (comma-separated). */
    public static LanguageSourceManifest load(ClassLoader loader, String resource) {
        Properties properties = new Properties();
        try (InputStream input = loader.getResourceAsStream(resource)) {
            if (input == null) {
                throw new IllegalStateException("Language source manifest is missing: " + resource);
            }
            // Read as UTF-8 explicitly, since Properties.load on a raw InputStream would assume
            // ISO-8859-1.
            properties.load(new InputStreamReader(input, StandardCharsets.UTF_8));
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read language source manifest " + resource, exception);
        }
        // Example: 'en_US, de_DE' becomes [en_US, de_DE]. String.split drops a trailing empty
        // entry, but 'en_US,,de_DE' fails requireLocale on the empty one.
        List<String> locales = Arrays.stream(required(properties, "locales", resource).split(","))
                .map(locale -> LanguageDirectory.requireLocale(locale.trim()))
                .toList();
        return new LanguageSourceManifest(required(properties, "repository", resource),
                required(properties, "branch", resource), required(properties, "path", resource), locales);
    }

    private static String required(Properties properties, String key, String resource) {
        // Values are trimmed, so a value of only spaces counts as missing.
        String value = properties.getProperty(key, "").trim();
        if (value.isEmpty()) {
            throw new IllegalStateException("Language source manifest " + resource + " has no " + key);
        }
        return value;
    }

    public boolean contains(String locale) {
        return locales.stream().anyMatch(candidate -> LanguageDirectory.sameLocale(candidate, locale));
    }

    /** The manifest's spelling of the locale, matched ignoring case and '-' versus '_'. */
    public String canonical(String locale) {
        // Returns the first match; for example, asking for 'pt-br' when 'pt_BR' is listed gives
        // 'pt_BR', the spelling used for the file and URL names.
        return locales.stream()
                .filter(candidate -> LanguageDirectory.sameLocale(candidate, locale))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Language " + locale + " is not in the language source manifest"));
    }
}
