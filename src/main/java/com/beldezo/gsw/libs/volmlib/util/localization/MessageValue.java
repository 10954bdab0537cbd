/*
 * A translatable value whose placeholders are checked against the key's declared set when a
 * snapshot is created.
 */
package com.beldezo.gsw.libs.volmlib.util.localization;

import java.util.Set;

public interface MessageValue {
    Set<String> placeholders();
}
