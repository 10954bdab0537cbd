package com.beldezo.gsw.libs.volmlib.util.localization;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Message values of one locale from one source, such as a language file. */
public final class LocaleOverlay {
    private final String source;
    private final String locale;
    private final Map<String, MessageValue> values;

    private LocaleOverlay(String source, String locale, Map<String, MessageValue> values) {
        this.source = source;
        this.locale = locale;
        this.values = values;
    }

    public static Builder builder(String source, String locale) {
        return new Builder(Objects.requireNonNull(source, "source"), Objects.requireNonNull(locale, "locale"));
    }

    public String source() {
        return source;
    }

    public String locale() {
        return locale;
    }

    public Map<String, MessageValue> values() {
        return values;
    }

    public static final class Builder {
        private final String source;
        private final String locale;
        private final Map<String, MessageValue> values = new LinkedHashMap<>();

        private Builder(String source, String locale) {
            this.source = source;
            this.locale = locale;
        }

        public Builder text(String id, String template) {
            return put(id, new TextValue(template));
        }

        /** A later value for the same id replaces the earlier one. */
        public Builder put(String id, MessageValue value) {
            values.put(Objects.requireNonNull(id, "id"), Objects.requireNonNull(value, "value"));
            return this;
        }

        public LocaleOverlay build() {
            return new LocaleOverlay(source, locale, Collections.unmodifiableMap(new LinkedHashMap<>(values)));
        }
    }
}
