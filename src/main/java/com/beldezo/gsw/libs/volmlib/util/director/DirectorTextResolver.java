/*
 * A one-method lookup from a text key and its arguments to display text, so it can be written as a
 * lambda.
 */
package com.beldezo.gsw.libs.volmlib.util.director;

import com.beldezo.gsw.libs.volmlib.util.localization.MessageArgs;
import com.beldezo.gsw.libs.volmlib.util.localization.TextKey;

/** Renders a message for the current audience, without a prefix. */
@FunctionalInterface
public interface DirectorTextResolver {
    String resolve(TextKey key, MessageArgs arguments);
}
