/*
 * An immutable set of named arguments for a message, built in order through Builder. Each argument
 * carries a kind, TRUSTED or UNTRUSTED, and require is the lookup that refuses a missing name.
 */
package com.beldezo.gsw.libs.volmlib.util.localization;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Named placeholder values, in insertion order. */
public final class MessageArgs {
    /**
     * One shared instance serves every message that has no arguments.
     */
    private static final MessageArgs EMPTY = new MessageArgs(Map.of());

    private final Map<String, MessageArgument> arguments;

    private MessageArgs(Map<String, MessageArgument> arguments) {
        this.arguments = arguments;
    }

    public static MessageArgs empty() {
        return EMPTY;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Set<String> names() {
        // For built instances these views are unmodifiable, because build wraps its copy. EMPTY's
        // Map.of is immutable too.
        return arguments.keySet();
    }

    public Map<String, MessageArgument> arguments() {
        return arguments;
    }

    public MessageArgument require(String name) {
        MessageArgument argument = arguments.get(name);
        // Null can only mean the name is absent, because add dereferences every argument before
        // storing it.
        if (argument == null) {
            throw new IllegalArgumentException("Missing message argument: " + name);
        }
        return argument;
    }

    public static final class Builder {
        private final Map<String, MessageArgument> arguments = new LinkedHashMap<>();

        private Builder() {}

        public Builder add(MessageArgument argument) {
            // A second argument with the same name replaces the first but keeps the first one's
            // position.
            arguments.put(argument.name(), argument);
            return this;
        }

        public Builder trusted(String name, Object value) {
            return add(new MessageArgument(name, value, MessageArgumentKind.TRUSTED));
        }

        public Builder untrusted(String name, Object value) {
            return add(new MessageArgument(name, value, MessageArgumentKind.UNTRUSTED));
        }

        public MessageArgs build() {
            // Because build copies the map, reusing the builder afterwards never changes an
            // instance that is already built.
            return new MessageArgs(Collections.unmodifiableMap(new LinkedHashMap<>(arguments)));
        }
    }
}
