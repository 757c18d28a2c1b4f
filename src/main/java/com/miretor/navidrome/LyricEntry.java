/*
 * Holds one timed lyric line with main text, optional secondary text and optional per-word timing.
 * The constructor turns nulls into an empty string or an empty list, so readers never need null
 * checks.
 */
package com.miretor.navidrome;

import java.util.Collections;
import java.util.List;

final class LyricEntry {
    final long timeMs;
    final String primaryText;
    final String secondaryText;
    final List<LyricWord> words;

    LyricEntry(long timeMs, String primaryText, String secondaryText, List<LyricWord> words) {
        this.timeMs = timeMs;
        this.primaryText = primaryText == null ? "" : primaryText;
        this.secondaryText = secondaryText == null ? "" : secondaryText;
        // unmodifiableList is a read-only view, so later changes the caller makes to the passed
        // list still show through words.
        this.words = words == null ? Collections.<LyricWord>emptyList() : Collections.unmodifiableList(words);
    }

    boolean hasWords() {
        return !words.isEmpty();
    }
}
