/*
 * Rewrites legacy ampersand codes, hex colour forms and backslash escapes into MiniMessage tags in
 * one left-to-right scan. It keeps a list of open style tags so that a colour or a reset ends them
 * the way legacy formatting does.
 */
package com.beldezo.gsw.libs.volmlib.util.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ComponentText {
    /**
     * A code's index in CODES is its tag's index in TAGS: 0-15 are colours, 16-20 styles, and 21
     * reset.
     */
    private static final String CODES = "0123456789abcdefklmnor";
    private static final String[] TAGS = {
        "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
        "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white",
        "obfuscated", "bold", "strikethrough", "underlined", "italic", "reset"
    };
    /** Groups: 1 escaped character, 2-4 hex colour (&#, &x in either form, [ ]), 5 legacy code. */
    private static final Pattern MARKUP = Pattern.compile("\\\\([&\\[])"
            + "|&#(\\p{XDigit}{6})"
            + "|&[xX](\\p{XDigit}{6}|(?:&\\p{XDigit}){6})"
            + "|\\[(\\p{XDigit}{6})]"
            + "|&([0-9a-fk-orA-FK-OR])");

    private ComponentText() {}

    /**
     * Turns {@code &0}-{@code &f}, {@code &k}-{@code &o}, {@code &r}, {@code &#RRGGBB},
     * {@code &xRRGGBB}, {@code &x&R&R&G&G&B&B} and {@code [RRGGBB]} into MiniMessage tags. As in
     * legacy text, a colour ends the styles opened before it: "&l&cA" becomes
     * "<bold></bold><red>A". A backslash before '&' or '[' keeps that character literal.
     */
    public static String normalizeMarkup(String markup) {
        StringBuilder result = new StringBuilder(markup.length() + 16);
        // Style tags opened since the last colour or reset, oldest first.
        List<String> styles = new ArrayList<>();
        Matcher matcher = MARKUP.matcher(markup);
        int end = 0;
        while (matcher.find()) {
            // Text between matches, including MiniMessage tags already present, is copied through
            // unchanged.
            result.append(markup, end, matcher.start());
            end = matcher.end();
            if (matcher.group(1) != null) {
                // The backslash is dropped and the '&' or '[' is kept, and because the scan has
                // moved past it, it is not read as a code. Example: "\&c" becomes "&c".
                result.append(matcher.group(1));
                continue;
            }
            String hex = matcher.group(2) != null ? matcher.group(2) : matcher.group(4);
            if (matcher.group(3) != null) {
                // "&x&F&F&0&0&0&0" loses its ampersands and becomes "FF0000", while "&xFF0000"
                // passes through as it is.
                hex = matcher.group(3).replace("&", "");
            }
            // Lowercasing maps "&C" and "&c" to the same entry. Group 5 only accepts characters
            // that appear in CODES, so code is never -1 here.
            int code = hex == null ? CODES.indexOf(Character.toLowerCase(matcher.group(5).charAt(0))) : -1;
            if (hex != null || code < 16) {
                // Closing in reverse keeps the nesting valid: "&l&o&cX" becomes
                // "<bold><italic></italic></bold><red>X".
                for (int open = styles.size() - 1; open >= 0; open--) {
                    result.append("</").append(styles.get(open)).append('>');
                }
                styles.clear();
            } else if (code < 21) {
                // A style stays open until the next colour or reset.
                styles.add(TAGS[code]);
            } else {
                // For &r the open styles are dropped without closing tags, and the <reset>
                // appended below ends them.
                styles.clear();
            }
            // Example: "&#FF8800" becomes "<#ff8800>" and "&c" becomes "<red>".
            String tag = hex != null ? "#" + hex.toLowerCase(Locale.ROOT) : TAGS[code];
            result.append('<').append(tag).append('>');
        }
        return result.append(markup, end, markup.length()).toString();
    }
}
