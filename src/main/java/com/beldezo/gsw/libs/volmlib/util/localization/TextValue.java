/*
 * Finds a template's placeholder names anew on each call, using one pattern that consumes doubled
 * braces as literals before it looks for "{name}".
 */
package com.beldezo.gsw.libs.volmlib.util.localization;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A text template: "{name}" is a placeholder, "{{" and "}}" are literal braces. */
public record TextValue(String template) implements MessageValue {
    /** Group 1 is a placeholder's name, group 2 its closing brace. */
    private static final Pattern BRACES = Pattern.compile("\\{\\{|}}|\\{([^}]*)(})?");

    /** The placeholder names in order of first use; an unclosed "{" throws IllegalArgumentException. */
    @Override
    public Set<String> placeholders() {
        // Example: "{{x}} {a}{b}{a}" yields [a, b]. "{{" and "}}" match first, so x is never read
        // as a name, and the repeated a keeps its first position.
        Set<String> names = new LinkedHashSet<>();
        Matcher matcher = BRACES.matcher(template);
        while (matcher.find()) {
            // "{abc" with no closing brace gives group 1 "abc" and no group 2. "{}" yields the
            // empty name, and a lone "}" is never matched, so it stays literal.
            if (matcher.group(1) != null && matcher.group(2) == null) {
                throw new IllegalArgumentException("Unclosed message placeholder");
            }
            if (matcher.group(1) != null) {
                names.add(matcher.group(1));
            }
        }
        return Collections.unmodifiableSet(names);
    }
}
