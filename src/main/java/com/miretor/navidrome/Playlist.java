package com.miretor.navidrome;

/**
 * Immutable playlist summary. backendSource names where the playlist came from (for example a
 * "qqmusic:" source); the 3-argument constructor and a null source both store "".
 */
final class Playlist {
    final String id;
    final String name;
    final int songCount;
    final String backendSource;

    Playlist(String id, String name, int songCount) {
        this(id, name, songCount, "");
    }

    Playlist(String id, String name, int songCount, String backendSource) {
        this.id = id;
        this.name = name;
        this.songCount = songCount;
        this.backendSource = backendSource == null ? "" : backendSource;
    }
}
