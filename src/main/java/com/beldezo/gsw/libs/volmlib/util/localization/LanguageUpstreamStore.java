package com.beldezo.gsw.libs.volmlib.util.localization;

import com.beldezo.gsw.libs.volmlib.util.io.AtomicFileIO;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

/**
 * What the language folder last took from upstream, under {@code languages/.upstream/}: each
 * locale's last upstream text (the merge base; for English the last built-in reference) and the
 * check state of the manifest's source. Unreadable files count as missing: they are rebuilt on the
 * next save.
 */
public final class LanguageUpstreamStore {
    private static final LanguageUpstreamSync.Status NONE =
            new LanguageUpstreamSync.Status(Optional.empty(), 0L, Optional.empty());

    private final Path folder;
    private final String source;

    public LanguageUpstreamStore(LanguageDirectory directory, LanguageSourceManifest manifest) {
        this.folder = directory.root().resolve(".upstream");
        this.source = manifest.repository() + "@" + manifest.branch();
    }

    public Optional<String> base(String locale) {
        Path file = baseFile(locale);
        try {
            return Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                    ? Optional.of(LanguageDirectory.readContent(file)) : Optional.empty();
        } catch (IOException exception) {
            return Optional.empty();
        }
    }

    public void saveBase(String locale, String content) throws IOException {
        AtomicFileIO.writeString(baseFile(locale), content);
    }

    /** The stored state, or none when it is missing, unreadable or from another source. */
    public LanguageUpstreamSync.Status state() {
        Path file = folder.resolve("state.properties");
        Properties properties = new Properties();
        try {
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                return NONE;
            }
            properties.load(new StringReader(LanguageDirectory.readContent(file)));
            if (!source.equals(properties.getProperty("source"))) {
                return NONE;
            }
            return new LanguageUpstreamSync.Status(
                    Optional.ofNullable(properties.getProperty("revision"))
                            .filter(revision -> revision.matches("[0-9a-f]{7,64}")),
                    Long.parseLong(properties.getProperty("checked", "0")),
                    Optional.ofNullable(properties.getProperty("error")));
        } catch (IOException | IllegalArgumentException exception) {
            return NONE;
        }
    }

    public void saveState(LanguageUpstreamSync.Status state) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("source", source);
        state.revision().ifPresent(revision -> properties.setProperty("revision", revision));
        properties.setProperty("checked", Long.toString(state.checkedMillis()));
        state.lastError().ifPresent(error -> properties.setProperty("error", error));
        StringWriter text = new StringWriter();
        properties.store(text, null);
        AtomicFileIO.writeString(folder.resolve("state.properties"), text.toString());
    }

    private Path baseFile(String locale) {
        return folder.resolve(LanguageDirectory.requireLocale(locale) + ".toml");
    }
}
