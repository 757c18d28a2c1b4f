package com.miretor.navidrome;

/**
 * One candidate from a lyrics API search. Null strings become "", so callers can call isEmpty()
 * directly. duration is in seconds; 0 means unknown.
 */
final class LyricsSearchResult {
    final String id;
    final String title;
    final String artist;
    final String album;
    final int duration;

    LyricsSearchResult(String id, String title, String artist, String album, int duration) {
        this.id = id == null ? "" : id;
        this.title = title == null ? "" : title;
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.duration = duration;
    }
}
