/*
 * A text message key whose declared placeholders are exactly those in its English template, so an
 * overlay may use only names the English text uses.
 */
package com.beldezo.gsw.libs.volmlib.util.localization;

import java.util.Set;

public record TextKey(String id, TextValue englishValue) implements MessageKey {
    @Override
    public Set<String> placeholders() {
        return englishValue.placeholders();
    }
}
