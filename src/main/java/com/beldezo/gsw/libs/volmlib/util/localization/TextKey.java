package com.beldezo.gsw.libs.volmlib.util.localization;

import java.util.Objects;
import java.util.Set;

public record TextKey(String id, TextValue englishValue) implements MessageKey {
    public TextKey {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(englishValue, "englishValue");
    }

    @Override
    public Set<String> placeholders() {
        return englishValue.placeholders();
    }
}
