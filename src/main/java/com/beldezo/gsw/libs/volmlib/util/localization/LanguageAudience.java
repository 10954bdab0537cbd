/*
 * Tracks, per thread, the player whose language text is rendered. with sets that player around an
 * action, and current reads it, giving null outside any with.
 */
package com.beldezo.gsw.libs.volmlib.util.localization;

import java.util.UUID;
import java.util.function.Supplier;

/** The player whose language is being rendered on the current thread. */
public final class LanguageAudience {
    private static final ThreadLocal<UUID> CURRENT = new ThreadLocal<>();

    private LanguageAudience() {}

    public static UUID current() {
        return CURRENT.get();
    }

    /** Restores the previous player afterwards, so calls can nest. */
    public static <T> T with(UUID player, Supplier<T> action) {
        UUID previous = CURRENT.get();
        CURRENT.set(player);
        try {
            return action.get();
        } finally {
            // Removing the entry rather than setting null leaves nothing behind on pooled threads.
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }
}
