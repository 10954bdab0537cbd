package com.beldezo.gsw.libs.volmlib.util.localization;

import java.util.Set;

/** A message of a catalog: its id, the placeholders it may use and its built-in English value. */
public interface MessageKey {
    String id();

    Set<String> placeholders();

    MessageValue englishValue();
}
