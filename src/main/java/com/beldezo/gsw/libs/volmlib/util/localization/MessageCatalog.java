package com.beldezo.gsw.libs.volmlib.util.localization;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** The messages a plug-in ships, in order, with their English values. */
public record MessageCatalog(String englishLocale, List<MessageKey> keys) {
    public MessageCatalog {
        Objects.requireNonNull(englishLocale, "englishLocale");
        keys = List.copyOf(keys);
        Set<String> ids = new HashSet<>();
        for (MessageKey key : keys) {
            if (!ids.add(key.id())) {
                throw new IllegalArgumentException("Duplicate message key: " + key.id());
            }
        }
    }

    /** Returns the key with this id, or null when the catalog has none. */
    public MessageKey key(String id) {
        for (MessageKey key : keys) {
            if (key.id().equals(id)) {
                return key;
            }
        }
        return null;
    }

    public MessageKey require(String id) {
        MessageKey key = key(id);
        if (key == null) {
            throw new IllegalArgumentException("Unknown message key: " + id);
        }
        return key;
    }
}
