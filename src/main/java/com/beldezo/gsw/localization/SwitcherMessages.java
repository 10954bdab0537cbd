/*
 * Declares the plug-in's English message keys and collects them into the "en_US" catalog that
 * language files are checked against.
 */
package com.beldezo.gsw.localization;

import com.beldezo.gsw.libs.volmlib.util.localization.MessageCatalog;
import com.beldezo.gsw.libs.volmlib.util.localization.TextKey;
import com.beldezo.gsw.libs.volmlib.util.localization.TextValue;

import java.util.List;

/** The built-in English messages; language files override them by id. */
public final class SwitcherMessages {
    /**
     * Written with '&' colour codes and no placeholders.
     */
    public static final TextKey PREFIX =
            new TextKey("runtime.prefix", new TextValue("&8[&bGamemodeSwitcher&8] &7"));
    /**
     * Declares {prefix} and {locale}, so an overlay for this id may use only those two names.
     */
    public static final TextKey LANGUAGE_SELECTED =
            new TextKey("language.selected", new TextValue("{prefix}Language set to {locale}."));

    /**
     * A key left out of this list is unknown to snapshot validation, so any overlay that holds its
     * id is rejected.
     */
    private static final MessageCatalog CATALOG = new MessageCatalog("en_US", List.of(PREFIX, LANGUAGE_SELECTED));

    private SwitcherMessages() {}

    public static MessageCatalog catalog() {
        return CATALOG;
    }
}
