/*
 * One function from a locale and a number to a plural category name. Each LocalizationCandidate
 * carries one.
 */
package com.beldezo.gsw.libs.volmlib.util.localization;

/** Picks the plural category, such as "one" or "other", for a number in a locale. */
@FunctionalInterface
public interface PluralSelector {
    String select(String locale, Number number);
}
