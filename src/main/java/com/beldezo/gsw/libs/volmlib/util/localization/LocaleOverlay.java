/*
 * Holds one source's message values for one locale, keyed by message id in insertion order. The
 * values are collected in a mutable builder, and build freezes a copy of them, so later builder
 * calls never change an overlay that is already built.
 */
package com.beldezo.gsw.libs.volmlib.util.localization;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public record LocaleOverlay(String source, String locale, Map<String, MessageValue> values) {
    public static Builder builder(String source, String locale) {
        return new Builder(source, locale);
    }

    public static final class Builder {
        private final String source;
        private final String locale;
        /**
         * A later put for an id that is already present replaces the value but keeps the id's
         * first position in the order.
         */
        private final Map<String, MessageValue> values = new LinkedHashMap<>();

        private Builder(String source, String locale) {
            this.source = source;
            this.locale = locale;
        }

        public Builder text(String id, String template) {
            return put(id, new TextValue(template));
        }

        public Builder put(String id, MessageValue value) {
            values.put(id, value);
            return this;
        }

        public LocaleOverlay build() {
            return new LocaleOverlay(source, locale, Collections.unmodifiableMap(new LinkedHashMap<>(values)));
        }
    }
}
