package com.beldezo.gsw.libs.volmlib.util.localization;

/** Changes one message of a language file's text while keeping every other byte. */
public final class TomlLanguageEditor {
    private TomlLanguageEditor() {}

    public record Result(String content) {}

    /**
     * Replaces the value of the top-level line {@code id = ...} (the dotted key written bare), or
     * adds {@code id = "template"} before the first table header, else at the end. A trailing
     * comment on the replaced line is kept.
     */
    public static Result upsertText(String content, String id, String template) {
        String value = LanguageReferenceRenderer.quote(template);
        int length = content.length();
        int index = 0;
        while (index < length) {
            int lineStart = index;
            index = skipBlanks(content, index);
            if (index < length && content.charAt(index) == '[') {
                String line = LanguageReferenceRenderer.entry(id, template) + lineEnding(content);
                return new Result(content.substring(0, lineStart) + line + content.substring(lineStart));
            }
            int valueStart = valueStart(content, index, id);
            if (valueStart >= 0) {
                int valueEnd = skipValue(content, valueStart);
                while (valueEnd > valueStart && isBlank(content.charAt(valueEnd - 1))) {
                    valueEnd--;
                }
                return new Result(content.substring(0, valueStart) + value + content.substring(valueEnd));
            }
            // Strings and arrays may span lines, so the statement is skipped token by token.
            index = skipValue(content, index);
            int newline = content.indexOf('\n', index);
            index = newline < 0 ? length : newline + 1;
        }
        StringBuilder appended = new StringBuilder(content);
        if (!content.isEmpty() && !content.endsWith("\n")) {
            appended.append(lineEnding(content));
        }
        appended.append(LanguageReferenceRenderer.entry(id, template)).append(lineEnding(content));
        return new Result(appended.toString());
    }

    /** The index after "id =" and blanks when the statement at index assigns id, else -1. */
    private static int valueStart(String content, int index, String id) {
        if (!content.startsWith(id, index)) {
            return -1;
        }
        int next = skipBlanks(content, index + id.length());
        if (next >= content.length() || content.charAt(next) != '=') {
            return -1;
        }
        return skipBlanks(content, next + 1);
    }

    /** Skips to the newline or comment that ends the statement, stepping over strings and brackets. */
    private static int skipValue(String content, int index) {
        int depth = 0;
        while (index < content.length()) {
            char current = content.charAt(index);
            if (current == '"' || current == '\'') {
                index = skipString(content, index);
                continue;
            }
            if (depth <= 0 && (current == '\n' || current == '#' || current == '\r')) {
                return index;
            }
            if (current == '#') {
                int newline = content.indexOf('\n', index);
                index = newline < 0 ? content.length() : newline;
                continue;
            }
            if (current == '[' || current == '{') {
                depth++;
            } else if (current == ']' || current == '}') {
                depth--;
            }
            index++;
        }
        return index;
    }

    /** The index after the string starting at index; multi-line and literal strings included. */
    private static int skipString(String content, int index) {
        char quote = content.charAt(index);
        String delimiter = content.startsWith(String.valueOf(quote).repeat(3), index)
                ? String.valueOf(quote).repeat(3) : String.valueOf(quote);
        int position = index + delimiter.length();
        while (position < content.length()) {
            char current = content.charAt(position);
            if (current == '\\' && quote == '"') {
                position += 2;
                continue;
            }
            if (delimiter.length() == 1 && current == '\n') {
                return position;
            }
            if (content.startsWith(delimiter, position)) {
                int end = position + delimiter.length();
                // Up to two quotes right before a closing """ belong to the string.
                for (int extra = 0; extra < 2 && delimiter.length() == 3
                        && end < content.length() && content.charAt(end) == quote; extra++) {
                    end++;
                }
                return end;
            }
            position++;
        }
        return content.length();
    }

    private static int skipBlanks(String content, int index) {
        while (index < content.length() && isBlank(content.charAt(index))) {
            index++;
        }
        return index;
    }

    private static boolean isBlank(char current) {
        return current == ' ' || current == '\t';
    }

    private static String lineEnding(String content) {
        return content.contains("\r\n") ? "\r\n" : "\n";
    }
}
