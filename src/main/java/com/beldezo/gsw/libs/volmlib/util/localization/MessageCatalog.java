/*
 * Lists the built-in message keys together with the locale their English values are written in.
 */
package com.beldezo.gsw.libs.volmlib.util.localization;

import java.util.List;

public record MessageCatalog(String englishLocale, List<MessageKey> keys) {
    public MessageCatalog {
        // The key list is made immutable at construction, so lookups see a fixed list.
        keys = List.copyOf(keys);
    }

    /** Null when the catalog has no such key. */
    public MessageKey key(String id) {
        // Searches linearly in list order, so if two keys share an id the first one wins.
        for (MessageKey key : keys) {
            if (key.id().equals(id)) {
                return key;
            }
        }
        return null;
    }

    /**
     * The variant of key that throws, for callers that treat an unknown id as an error.
     */
    public MessageKey require(String id) {
        MessageKey key = key(id);
        if (key == null) {
            throw new IllegalArgumentException("Unknown message key: " + id);
        }
        return key;
    }
}
