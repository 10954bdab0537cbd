package com.beldezo.gsw.libs.volmlib.util.localization;

import java.util.Objects;

public record MessageArgument(String name, Object value, MessageArgumentKind kind) {
    public MessageArgument {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(kind, "kind");
    }
}
