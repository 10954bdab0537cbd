/*
 * Checks every overlay entry against the catalog once, then answers lookups straight from the
 * candidate. Because create is the only way to get a snapshot, every overlay value a lookup
 * returns has a known id, has the same class as the key's English value, and uses only declared
 * placeholders.
 */
package com.beldezo.gsw.libs.volmlib.util.localization;

import java.util.List;
import java.util.Map;

public final class LocalizationSnapshot {
    private final LocalizationCandidate candidate;

    private LocalizationSnapshot(LocalizationCandidate candidate) {
        this.candidate = candidate;
    }

    /** Throws IllegalArgumentException for an unknown key, a value of another type or an undeclared placeholder. */
    public static LocalizationSnapshot create(LocalizationCandidate candidate) {
        for (LocaleOverlay overlay : candidate.overlays()) {
            for (Map.Entry<String, MessageValue> entry : overlay.values().entrySet()) {
                // The overlay's source and the id, joined by a colon, name the entry in each error
                // below.
                String where = overlay.source() + ":" + entry.getKey();
                MessageKey key = candidate.catalog().key(entry.getKey());
                if (key == null) {
                    throw new IllegalArgumentException("Unknown message key " + where);
                }
                MessageValue value = entry.getValue();
                // Compares exact runtime classes, so a subclass of the English value's class is
                // rejected as well.
                if (value.getClass() != key.englishValue().getClass()) {
                    throw new IllegalArgumentException("Message value has the wrong type at " + where);
                }
                // Using fewer placeholders than the key declares is allowed. For a TextValue, an
                // unclosed '{' already throws IllegalArgumentException from placeholders() at this
                // point.
                if (!key.placeholders().containsAll(value.placeholders())) {
                    throw new IllegalArgumentException("Undeclared placeholder at " + where);
                }
            }
        }
        return new LocalizationSnapshot(candidate);
    }

    public List<LocaleOverlay> overlays() {
        return candidate.overlays();
    }

    /** The value of the first overlay holding the key's id, else the key's English value. */
    public MessageValue value(MessageKey key) {
        // Example: with overlays [server, default] where only default holds "runtime.prefix",
        // default's value is returned. If neither holds it, the English value is used.
        for (LocaleOverlay overlay : candidate.overlays()) {
            MessageValue value = overlay.values().get(key.id());
            if (value != null) {
                return value;
            }
        }
        return key.englishValue();
    }

    public TextValue resolve(TextKey key, MessageArgs arguments) {
        // The cast holds because create required overlay values to have the English value's class,
        // which for a TextKey is TextValue.
        return (TextValue) value(key);
    }
}
