/*
 * Groups the callback types a language switcher uses: one starts an upstream update, and one names
 * locales for display.
 */
package com.beldezo.gsw.libs.volmlib.util.localization;

import java.util.concurrent.CompletableFuture;

public final class BukkitLanguageSwitcher {
    private BukkitLanguageSwitcher() {}

    public interface LanguageUpdateAction {
        CompletableFuture<LanguageUpstreamSync.SyncReport> start();
    }

    public interface LocaleDisplayNames {
        /** The locale's display name, or null when it has none. */
        String displayName(String locale);
    }
}
