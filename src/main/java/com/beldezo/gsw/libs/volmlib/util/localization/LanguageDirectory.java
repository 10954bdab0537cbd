/*
 * Maps locales to files in one folder and reads them under two rules shared with the downloader:
 * at most 2 MiB and strict UTF-8. Every path built from a locale goes through requireLocale first,
 * so a locale can only name a file directly inside root. scan lists what is present, read and meta
 * load one file, and sameLocale gives the loose matching used by the manifest and the metadata.
 */
package com.beldezo.gsw.libs.volmlib.util.localization;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** The folder of language files, one {@code <locale>.toml} per locale. */
public final class LanguageDirectory {
    public static final long MAX_BYTES = 2097152L;
    /**
     * No dots or slashes, so '..' and path separators are rejected.
     */
    private static final Pattern LOCALE = Pattern.compile("[A-Za-z0-9_-]+");

    private final Path root;

    public LanguageDirectory(File root) {
        this.root = root.toPath();
    }

    public Path root() {
        return root;
    }

    public Path languageFile(String locale) {
        return root.resolve(requireLocale(locale) + ".toml");
    }

    public void prepare() throws IOException {
        Files.createDirectories(root);
    }

    /** Locales of the regular, non-symlink language files directly in the folder, sorted. */
    public List<String> scan() throws IOException {
        List<String> locales = new ArrayList<>();
        // A missing folder reads as no languages rather than an error.
        if (!Files.isDirectory(root)) {
            return locales;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(root, "*.toml")) {
            for (Path file : files) {
                // Example: 'pt-BR.toml' gives 'pt-BR'. A name with a dot or a space before '.toml'
                // fails the pattern and is skipped.
                String locale = file.getFileName().toString().replaceFirst("\\.toml$", "");
                if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) && LOCALE.matcher(locale).matches()) {
                    locales.add(locale);
                }
            }
        }
        // sort(null) uses natural String order, which is case-sensitive, so 'Zh' sorts before
        // 'en'.
        locales.sort(null);
        return locales;
    }

    public String read(String locale) throws IOException {
        return readContent(languageFile(locale));
    }

    public LanguageMeta meta(String locale) throws IOException {
        return LanguageMeta.parse(read(locale));
    }

    /** Reads a file of at most 2 MiB as strict UTF-8. */
    public static String readContent(Path file) throws IOException {
        // The size is checked before reading, so an oversized file is not loaded into memory.
        if (Files.size(file) > MAX_BYTES) {
            throw new IOException("Language file exceeds the 2 MiB safety limit: " + file.getFileName());
        }
        return decode(Files.readAllBytes(file));
    }

    /** The decoder reports malformed input instead of replacing it. */
    public static String decode(byte[] bytes) throws IOException {
        try {
            // A new decoder per call, since decoders keep state between calls.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException exception) {
            throw new IOException("Content is not valid UTF-8", exception);
        }
    }

    /** Returns the locale when it is only letters, digits, '_' and '-', so never a path. */
    public static String requireLocale(String locale) {
        if (locale == null || !LOCALE.matcher(locale).matches()) {
            throw new IllegalArgumentException("Invalid locale: " + locale);
        }
        return locale;
    }

    /** Whether two locales match, ignoring case and '-' versus '_'; false when either is null. */
    static boolean sameLocale(String left, String right) {
        // Example: 'en-us' and 'EN_US' match.
        return left != null && right != null && left.replace('-', '_').equalsIgnoreCase(right.replace('-', '_'));
    }
}
