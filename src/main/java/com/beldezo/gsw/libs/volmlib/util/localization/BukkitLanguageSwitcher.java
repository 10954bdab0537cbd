package com.beldezo.gsw.libs.volmlib.util.localization;

import java.util.concurrent.CompletableFuture;

/** Hooks an in-game language switcher calls. */
public final class BukkitLanguageSwitcher {
    private BukkitLanguageSwitcher() {
    }

    public interface LanguageUpdateAction {
        CompletableFuture<LanguageUpstreamSync.SyncReport> start();
    }

    public interface LocaleDisplayNames {
        /** The locale's display name, or null when it has none. */
        String displayName(String locale);
    }
}
