/*
 * Bundles a catalog, an ordered list of overlays and a plural selector for
 * LocalizationSnapshot.create to validate.
 */
package com.beldezo.gsw.libs.volmlib.util.localization;

import java.util.List;

/** The inputs of a snapshot; overlays are searched in order before the catalog's English. */
public record LocalizationCandidate(MessageCatalog catalog, List<LocaleOverlay> overlays, PluralSelector plurals) {
    public LocalizationCandidate {
        // Copying the list means later changes to the caller's list never reach the candidate.
        overlays = List.copyOf(overlays);
    }

    /**
     * With no overlays, every lookup falls through to the catalog's English value.
     */
    public static LocalizationCandidate english(MessageCatalog catalog, PluralSelector plurals) {
        return new LocalizationCandidate(catalog, List.of(), plurals);
    }
}
