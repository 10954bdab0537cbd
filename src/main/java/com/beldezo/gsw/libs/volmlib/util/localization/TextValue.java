package com.beldezo.gsw.libs.volmlib.util.localization;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/** A text template: "{name}" is a placeholder, "{{" and "}}" are literal braces. */
public record TextValue(String template) implements MessageValue {
    public TextValue {
        Objects.requireNonNull(template, "template");
    }

    /** The placeholder names in order of first use; an unclosed "{" throws IllegalArgumentException. */
    @Override
    public Set<String> placeholders() {
        Set<String> names = new LinkedHashSet<>();
        int index = 0;
        while (index < template.length()) {
            char current = template.charAt(index);
            boolean doubled = index + 1 < template.length() && template.charAt(index + 1) == current;
            if ((current == '{' || current == '}') && doubled) {
                index += 2;
                continue;
            }
            if (current != '{') {
                index++;
                continue;
            }
            int end = template.indexOf('}', index + 1);
            if (end < 0) {
                throw new IllegalArgumentException("Unclosed message placeholder");
            }
            names.add(template.substring(index + 1, end));
            index = end + 1;
        }
        return Collections.unmodifiableSet(names);
    }
}
