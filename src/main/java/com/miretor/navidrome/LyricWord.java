package com.miretor.navidrome;

/**
 * One timed word of a word-by-word lyric line. startMs is an absolute track position; text is
 * kept as given (untrimmed, so the spaces between words survive).
 */
final class LyricWord {
    final long startMs;
    final long durationMs;
    final String text;

    LyricWord(long startMs, long durationMs, String text) {
        this.startMs = startMs;
        this.durationMs = durationMs;
        this.text = text;
    }
}
