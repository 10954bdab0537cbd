/*
 * A non-instantiable holder of editing types. Options pairs a snapshot loader with a Saver, and an
 * Edit names a locale, a key, the value expected there and its replacement. A Saver turns an Edit
 * into a snapshot or fails with IOException.
 */
package com.beldezo.gsw.libs.volmlib.util.localization;

import java.io.IOException;

public final class PluginLanguageEditor {
    private PluginLanguageEditor() {}

    public record Options(PluginLanguageService.SnapshotLoader loader, Saver saver) {}

    /** Sets {@code key} in {@code locale} to {@code value}, provided it still holds {@code expected}. */
    public record Edit(String locale, String key, MessageValue expected, MessageValue value) {}

    public interface Saver {
        LocalizationSnapshot save(Edit edit) throws IOException;
    }
}
