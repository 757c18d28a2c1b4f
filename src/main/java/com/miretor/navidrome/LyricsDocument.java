/*
 * Holds the result of one lyrics lookup: the requested mode, a source label, the word-mode and
 * translation flags, and the lines. Every field is final and the list cannot be modified
 * afterwards.
 */
package com.miretor.navidrome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class LyricsDocument {
    final LyricsSourceMode requestedMode;
    final String sourceLabel;
    final boolean wordMode;
    final boolean translated;
    final List<LyricEntry> entries;
    LyricsDocument(LyricsSourceMode requestedMode, String sourceLabel, boolean wordMode, boolean translated, List<LyricEntry> entries) {
        this.requestedMode = requestedMode;
        this.sourceLabel = sourceLabel == null ? "" : sourceLabel;
        this.wordMode = wordMode;
        this.translated = translated;
        // The entries are copied into a new list, so later changes to the caller's list do not
        // show; a null list becomes an empty one.
        this.entries = entries == null ? Collections.<LyricEntry>emptyList() : Collections.unmodifiableList(new ArrayList<>(entries));
    }
    boolean isEmpty() { return entries.isEmpty(); }
}
