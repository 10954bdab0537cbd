/*
 * Three-way merge of one language file's text values: local, the upstream text it was last synced
 * from, and the new upstream. Values are compared key by key in catalog order. Only the keys that
 * take the upstream value are rewritten in the local text through the editor, so local comments
 * and layout stay. The returned counts drive both the summary and whether a write is needed.
 */
package com.beldezo.gsw.libs.volmlib.util.localization;

import java.io.IOException;
import java.util.Map;

public final class LanguageCatalogMerge {
    private LanguageCatalogMerge() {}

    /**
     * Adds keys missing locally, takes upstream changes to keys not edited locally since
     * {@code base} (null when unknown) and keeps local edits; every other byte of local stays.
     */
    public static MergeResult merge(MessageCatalog catalog, String local, String base, String upstream)
            throws IOException {
        Map<String, String> localValues = TomlLanguageParser.parseValidText(local, catalog);
        Map<String, String> baseValues = base == null ? Map.of() : TomlLanguageParser.parseValidText(base, catalog);
        Map<String, String> upstreamValues = TomlLanguageParser.parseValidText(upstream, catalog);
        String content = local;
        int added = 0;
        int updated = 0;
        int kept = 0;
        for (MessageKey key : catalog.keys()) {
            String next = upstreamValues.get(key.id());
            String current = localValues.get(key.id());
            // Nothing to do when upstream lacks the key or already agrees with local; such keys
            // count in no total.
            if (next == null || next.equals(current)) {
                continue;
            }
            if (current == null) {
                added++;
            } else if (current.equals(baseValues.get(key.id()))) {
                updated++;
            } else {
                kept++;
                continue;
            }
            content = TomlLanguageEditor.upsertText(content, key.id(), next).content();
        }
        return new MergeResult(content, added, updated, kept);
    }

    public record MergeResult(String content, int added, int updated, int kept) {
        /** For example "2 added, 1 updated, 1 local edit kept". */
        public String summary() {
            return added + " added, " + updated + " updated, "
                    + kept + (kept == 1 ? " local edit kept" : " local edits kept");
        }

        public boolean changed() {
            // Kept edits write nothing, so on their own they don't count as a change.
            return added + updated > 0;
        }
    }
}
