/*
 * Edits TOML as plain text. It finds the first line that assigns the id and swaps only the value's
 * characters, or it appends a new entry; LanguageReferenceRenderer does the quoting.
 */
package com.beldezo.gsw.libs.volmlib.util.localization;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Changes one message of a language file's text while keeping every other byte. */
public final class TomlLanguageEditor {
    /** A value up to a trailing comment or the line end; a multi-line string is matched whole. */
    private static final String VALUE = "(\"\"\"(?:[^\\\\]|\\\\[\\s\\S])*?\"{3,5}"
            + "|'''[\\s\\S]*?'{3,5}"
            + "|\"(?:[^\"\\\\\\r\\n]|\\\\.)*\""
            + "|'[^'\\r\\n]*'"
            + "|[^#\\r\\n]*?)(?=[ \\t]*(?:#|$))";

    private TomlLanguageEditor() {}

    public record Result(String content) {}

    /**
     * Replaces the value of the line {@code id = ...} (the dotted key written bare), or appends
     * {@code id = "template"} at the end. Files hold no tables, so the end is top level.
     */
    public static Result upsertText(String content, String id, String template) {
        // Pattern.quote makes the dots in the id literal, so only the bare dotted key matches, and
        // (?m) lets ^ match at any line start. Only the first matching line is changed.
        Pattern line = Pattern.compile("(?m)^[ \\t]*" + Pattern.quote(id) + "[ \\t]*=[ \\t]*" + VALUE);
        Matcher matcher = line.matcher(content);
        if (matcher.find()) {
            String value = LanguageReferenceRenderer.quote(template);
            // Group 1 is the value alone, so indentation, spacing around '=' and a trailing
            // comment all survive. Example: in `a = "x"  # note`, the part "  # note" is left as
            // it was.
            return new Result(content.substring(0, matcher.start(1)) + value + content.substring(matcher.end(1)));
        }
        // A CRLF anywhere in the file makes the new line end in CRLF; otherwise it ends in LF.
        String newline = content.contains("\r\n") ? "\r\n" : "\n";
        // Example: "a = 1" gets a newline before the new entry, while empty content or "a = 1\n"
        // gets none.
        String separator = content.isEmpty() || content.endsWith("\n") ? "" : newline;
        return new Result(content + separator + LanguageReferenceRenderer.entry(id, template) + newline);
    }
}
