package com.beldezo.gsw.libs.volmlib.util.localization;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** The repository that language files are downloaded from, read from a bundled properties resource. */
public final class LanguageSourceManifest {
    private final String repository;
    private final String branch;
    private final String path;
    private final List<String> locales;

    private LanguageSourceManifest(String repository, String branch, String path, List<String> locales) {
        this.repository = repository;
        this.branch = branch;
        this.path = path;
        this.locales = locales;
    }

    /** Reads the keys repository, branch, path and locales (comma-separated). */
    public static LanguageSourceManifest load(ClassLoader loader, String resource) {
        Properties properties = new Properties();
        try (InputStream input = loader.getResourceAsStream(resource)) {
            if (input == null) {
                throw new IllegalStateException("Language source manifest is missing: " + resource);
            }
            properties.load(new InputStreamReader(input, StandardCharsets.UTF_8));
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read language source manifest " + resource, exception);
        }
        List<String> locales = new ArrayList<>();
        for (String locale : required(properties, "locales", resource).split(",")) {
            locales.add(LanguageDirectory.requireLocale(locale.trim()));
        }
        return new LanguageSourceManifest(required(properties, "repository", resource),
                required(properties, "branch", resource), required(properties, "path", resource),
                List.copyOf(locales));
    }

    private static String required(Properties properties, String key, String resource) {
        String value = properties.getProperty(key, "").trim();
        if (value.isEmpty()) {
            throw new IllegalStateException("Language source manifest " + resource + " has no " + key);
        }
        return value;
    }

    public String repository() {
        return repository;
    }

    public String branch() {
        return branch;
    }

    public String path() {
        return path;
    }

    public List<String> locales() {
        return locales;
    }

    public boolean contains(String locale) {
        return find(locale) != null;
    }

    /** The manifest's spelling of {@code locale}, which is matched ignoring case and '-' versus '_'. */
    public String canonical(String locale) {
        String found = find(locale);
        if (found == null) {
            throw new IllegalArgumentException("Language " + locale + " is not in the language source manifest");
        }
        return found;
    }

    private String find(String locale) {
        if (locale == null) {
            return null;
        }
        for (String candidate : locales) {
            if (candidate.replace('-', '_').equalsIgnoreCase(locale.replace('-', '_'))) {
                return candidate;
            }
        }
        return null;
    }
}
