/*
 * Immutable record of one registered local music folder. The constructors normalise missing values
 * to defaults, and each with* method returns a new copy with one field changed, so instances can
 * be shared freely.
 */
package com.miretor.navidrome;

final class LocalFolder {
    final String uri;
    final String name;
    final boolean fetchLyrics;
    final int songCount;
    final SortMode sortMode;

    LocalFolder(String uri, String name, boolean fetchLyrics, int songCount) {
        // Folders created without a sort mode sort by FILE_NAME.
        this(uri, name, fetchLyrics, songCount, SortMode.FILE_NAME);
    }

    LocalFolder(String uri, String name, boolean fetchLyrics, int songCount, SortMode sortMode) {
        this.uri = uri == null ? "" : uri;
        // A null or empty name becomes "Local Folder", so withName(null) gives "Local Folder"
        // rather than keeping the old name.
        this.name = name == null || name.isEmpty() ? "Local Folder" : name;
        this.fetchLyrics = fetchLyrics;
        // Negative counts clamp to 0. For example, -3 is stored as 0.
        this.songCount = Math.max(0, songCount);
        this.sortMode = sortMode == null ? SortMode.FILE_NAME : sortMode;
    }

    LocalFolder withName(String newName) {
        return new LocalFolder(uri, newName, fetchLyrics, songCount, sortMode);
    }

    LocalFolder withFetchLyrics(boolean newFetchLyrics) {
        return new LocalFolder(uri, name, newFetchLyrics, songCount, sortMode);
    }

    LocalFolder withSongCount(int newSongCount) {
        return new LocalFolder(uri, name, fetchLyrics, newSongCount, sortMode);
    }

    LocalFolder withSortMode(SortMode newSortMode) {
        return new LocalFolder(uri, name, fetchLyrics, songCount, newSortMode);
    }
}
