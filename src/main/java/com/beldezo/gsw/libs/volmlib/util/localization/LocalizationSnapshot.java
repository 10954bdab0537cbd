package com.beldezo.gsw.libs.volmlib.util.localization;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/** A validated, immutable set of overlays over a catalog. */
public final class LocalizationSnapshot {
    private final LocalizationCandidate candidate;

    private LocalizationSnapshot(LocalizationCandidate candidate) {
        this.candidate = candidate;
    }

    /**
     * Every overlay value must belong to a catalog key, have the type of that key's English value
     * and use only the placeholders the key declares; otherwise IllegalArgumentException.
     */
    public static LocalizationSnapshot create(LocalizationCandidate candidate) {
        MessageCatalog catalog = candidate.catalog();
        for (LocaleOverlay overlay : candidate.overlays()) {
            for (Map.Entry<String, MessageValue> entry : overlay.values().entrySet()) {
                String where = overlay.source() + ":" + entry.getKey();
                MessageKey key = catalog.key(entry.getKey());
                if (key == null) {
                    throw new IllegalArgumentException("Unknown message key " + where);
                }
                MessageValue value = entry.getValue();
                if (value.getClass() != key.englishValue().getClass()) {
                    throw new IllegalArgumentException("Message value has the wrong type at " + where);
                }
                for (String placeholder : value.placeholders()) {
                    if (!key.placeholders().contains(placeholder)) {
                        throw new IllegalArgumentException(
                                "Undeclared placeholder {" + placeholder + "} at " + where);
                    }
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
        for (LocaleOverlay overlay : candidate.overlays()) {
            MessageValue value = overlay.values().get(key.id());
            if (value != null) {
                return value;
            }
        }
        return key.englishValue();
    }

    /** The template to render; the arguments are filled in by the caller. */
    public TextValue resolve(TextKey key, MessageArgs arguments) {
        Objects.requireNonNull(arguments, "arguments");
        return (TextValue) value(key);
    }
}
