/*
 * Marks an argument's kind; the trusted and untrusted methods of MessageArgs.Builder set it.
 */
package com.beldezo.gsw.libs.volmlib.util.localization;

/** Trusted values keep their markup; untrusted values are rendered as literal text. */
public enum MessageArgumentKind {
    TRUSTED,
    UNTRUSTED
}
