/*
 * One named argument: its value may be any object, and its kind sets how the value is treated.
 */
package com.beldezo.gsw.libs.volmlib.util.localization;

public record MessageArgument(String name, Object value, MessageArgumentKind kind) {}
