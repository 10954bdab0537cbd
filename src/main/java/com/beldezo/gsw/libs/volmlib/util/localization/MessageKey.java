/*
 * A message's id, the placeholder names its values may use, and the English value used when no
 * overlay holds the id.
 */
package com.beldezo.gsw.libs.volmlib.util.localization;

import java.util.Set;

public interface MessageKey {
    String id();

    Set<String> placeholders();

    MessageValue englishValue();
}
