/*
 * Keeps sync bookkeeping in a hidden '.upstream' folder inside the language folder. For each
 * locale it stores the upstream text last merged, which serves as the merge base, and one
 * state.properties holds the last check. The state is tagged with repository and branch, so after
 * a change of source the old state reads as none. Writes go through the atomic writer, so readers
 * see either the old or the new file.
 */
package com.beldezo.gsw.libs.volmlib.util.localization;

import com.beldezo.gsw.libs.volmlib.util.io.AtomicFileIO;
import com.beldezo.gsw.libs.volmlib.util.localization.LanguageUpstreamSync.Status;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

/** Each locale's last upstream text (the merge base) and the check state; unreadable files count as missing. */
public final class LanguageUpstreamStore {
    /**
     * No revision, no error and a check time of 0, so the next check isn't held back by the
     * interval.
     */
    private static final Status NONE = new Status(Optional.empty(), 0L, Optional.empty());

    private final Path folder;
    private final String source;

    public LanguageUpstreamStore(LanguageDirectory directory, LanguageSourceManifest manifest) {
        // Inside the language folder, but scan only looks for files directly in it, so the
        // '.upstream' subfolder never lists as a language.
        this.folder = directory.root().resolve(".upstream");
        this.source = manifest.repository() + "@" + manifest.branch();
    }

    public Optional<String> base(String locale) {
        try {
            return Optional.of(LanguageDirectory.readContent(baseFile(locale)));
        } catch (IOException exception) {
            return Optional.empty();
        }
    }

    public void saveBase(String locale, String content) throws IOException {
        AtomicFileIO.writeString(baseFile(locale), content);
    }

    /** The stored state, or none when it is missing, unreadable or from another source. */
    public Status state() {
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(LanguageDirectory.readContent(folder.resolve("state.properties"))));
            // Example: state saved for 'owner/repo@main' reads as none once the manifest names
            // another branch.
            if (!source.equals(properties.getProperty("source"))) {
                return NONE;
            }
            // The debug report shortens the revision to 7 characters, so a damaged one is dropped.
            return new Status(Optional.ofNullable(properties.getProperty("revision"))
                            .filter(revision -> revision.matches("[0-9a-f]{7,64}")),
                    Long.parseLong(properties.getProperty("checked", "0")),
                    Optional.ofNullable(properties.getProperty("error")));
        } catch (IOException | IllegalArgumentException exception) {
            return NONE;
        }
    }

    public void saveState(Status state) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("source", source);
        state.revision().ifPresent(revision -> properties.setProperty("revision", revision));
        properties.setProperty("checked", Long.toString(state.checkedMillis()));
        state.lastError().ifPresent(error -> properties.setProperty("error", error));
        StringWriter text = new StringWriter();
        // Properties escapes the values, so an error message holding '=', ':' or a newline reads
        // back unchanged.
        properties.store(text, null);
        AtomicFileIO.writeString(folder.resolve("state.properties"), text.toString());
    }

    private Path baseFile(String locale) {
        // Base files have the same names as the language files, only in the subfolder.
        return folder.resolve(LanguageDirectory.requireLocale(locale) + ".toml");
    }
}
