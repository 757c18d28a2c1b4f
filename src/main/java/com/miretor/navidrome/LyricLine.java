/*
 * Pairs a lyric text with its time value, both stored as given; text may be null.
 */
package com.miretor.navidrome;

final class LyricLine {
    final long time;
    final String text;

    LyricLine(long time, String text) {
        this.time = time;
        this.text = text;
    }
}
