package com.beldezo.gsw.libs.volmlib.util.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Converts legacy '&' markup to MiniMessage. */
public final class ComponentText {
    private static final String CODES = "0123456789abcdefklmnor";
    private static final String[] TAGS = {
        "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
        "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white",
        "obfuscated", "bold", "strikethrough", "underlined", "italic", "reset"
    };

    private ComponentText() {}

    /**
     * Turns {@code &0}-{@code &f}, {@code &k}-{@code &o}, {@code &r}, {@code &#RRGGBB},
     * {@code &xRRGGBB}, {@code &x&R&R&G&G&B&B} and {@code [RRGGBB]} into MiniMessage tags, codes in
     * any case. As in legacy text, a colour ends the styles opened by earlier codes, so "&l&cA"
     * becomes "<bold></bold><red>A". A backslash before '&' or '[' is dropped and keeps that
     * character literal; all other text, MiniMessage tags included, is unchanged. For example
     * "&cHi \&c" becomes "<red>Hi &c".
     */
    public static String normalizeMarkup(String markup) {
        StringBuilder result = new StringBuilder(markup.length() + 16);
        List<String> styles = new ArrayList<>();
        int index = 0;
        while (index < markup.length()) {
            char current = markup.charAt(index);
            char next = charAt(markup, index + 1);
            if (current == '\\' && (next == '&' || next == '[')) {
                result.append(next);
                index += 2;
                continue;
            }
            String hex = hexDigits(markup, index);
            int code = current == '&' ? CODES.indexOf(Character.toLowerCase(next)) : -1;
            if (hex == null && code < 0) {
                result.append(current);
                index++;
                continue;
            }
            if (hex != null || code < 16) {
                for (int open = styles.size() - 1; open >= 0; open--) {
                    result.append("</").append(styles.get(open)).append('>');
                }
                styles.clear();
            } else if (code < 21) {
                styles.add(TAGS[code]);
            } else {
                styles.clear();
            }
            if (hex != null) {
                result.append("<#").append(hex.toLowerCase(Locale.ROOT)).append('>');
                // Only &x&R&R&G&G&B&B is longer than eight characters.
                index += current == '&' && markup.charAt(index + 2) == '&' ? 14 : 8;
            } else {
                result.append('<').append(TAGS[code]).append('>');
                index += 2;
            }
        }
        return result.toString();
    }

    /** The six digits of a hex colour starting at index, or null when there is none. */
    private static String hexDigits(String markup, int index) {
        char current = markup.charAt(index);
        char next = charAt(markup, index + 1);
        if (current == '[') {
            return isHex(markup, index + 1, 6, 1) && charAt(markup, index + 7) == ']'
                    ? markup.substring(index + 1, index + 7) : null;
        }
        if (current != '&' || (next != '#' && next != 'x' && next != 'X')) {
            return null;
        }
        if ((next == 'x' || next == 'X') && isHex(markup, index + 3, 6, 2)) {
            StringBuilder digits = new StringBuilder(6);
            for (int position = index + 2; position < index + 14; position += 2) {
                if (markup.charAt(position) != '&') {
                    return null;
                }
                digits.append(markup.charAt(position + 1));
            }
            return digits.toString();
        }
        return isHex(markup, index + 2, 6, 1) ? markup.substring(index + 2, index + 8) : null;
    }

    private static boolean isHex(String markup, int start, int count, int step) {
        for (int digit = 0; digit < count; digit++) {
            char current = charAt(markup, start + digit * step);
            if (current == 0 || "0123456789abcdefABCDEF".indexOf(current) < 0) {
                return false;
            }
        }
        return true;
    }

    private static char charAt(String markup, int index) {
        return index < markup.length() ? markup.charAt(index) : 0;
    }
}
