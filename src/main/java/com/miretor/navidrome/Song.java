/*
 * Holds an immutable song record: track metadata, the source and folder URIs, the owning playlist
 * id, file name, backend source and play statistics. Every shorter constructor passes defaults to
 * the 14-argument constructor, which replaces null strings with "" and clamps counts and times to
 * zero or more. The with* methods and incrementPlayCount return a new Song and leave the original
 * unchanged.
 */
package com.miretor.navidrome;

final class Song {
    final String id;
    final String title;
    final String artist;
    final String album;
    final String suffix;
    final String coverArt;
    final String sourceUri;
    final String localFolderUri;
    final String playlistId;
    final String fileName;
    final String backendSource;
    final long addedAt;
    final int playCount;
    final long lastPlayedAt;

    Song(String id, String title, String artist, String album, String suffix, String coverArt) {
        // Metadata-only song: all URIs, ids and the source are "", and all counts and times are 0.
        // fileName ends up equal to title.
        this(id, title, artist, album, suffix, coverArt, "", "", "", "", "", 0, 0, 0);
    }

    Song(String id, String title, String artist, String album, String suffix, String coverArt, String sourceUri) {
        this(id, title, artist, album, suffix, coverArt, sourceUri, "", "", "", "", 0, 0, 0);
    }

    Song(String id, String title, String artist, String album, String suffix, String coverArt, String sourceUri, String localFolderUri) {
        this(id, title, artist, album, suffix, coverArt, sourceUri, localFolderUri, "", "", "", 0, 0, 0);
    }

    /**
     * Leaves backendSource as "" and lastPlayedAt as 0.
     */
    Song(String id, String title, String artist, String album, String suffix, String coverArt, String sourceUri, String localFolderUri, String playlistId, String fileName, long addedAt, int playCount) {
        this(id, title, artist, album, suffix, coverArt, sourceUri, localFolderUri, playlistId, fileName, "", addedAt, playCount, 0);
    }

    Song(String id, String title, String artist, String album, String suffix, String coverArt, String sourceUri, String localFolderUri, String playlistId, String fileName, long addedAt, int playCount, long lastPlayedAt) {
        this(id, title, artist, album, suffix, coverArt, sourceUri, localFolderUri, playlistId, fileName, "", addedAt, playCount, lastPlayedAt);
    }

    /**
     * Only the last eight fields are normalized; id, title, artist, album, suffix and coverArt are
     * stored exactly as given and may be null. A null or empty fileName falls back to title.
     * Negative numbers are clamped; for example, a playCount of -3 is stored as 0.
     */
    Song(String id, String title, String artist, String album, String suffix, String coverArt, String sourceUri, String localFolderUri, String playlistId, String fileName, String backendSource, long addedAt, int playCount, long lastPlayedAt) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.suffix = suffix;
        this.coverArt = coverArt;
        this.sourceUri = sourceUri == null ? "" : sourceUri;
        this.localFolderUri = localFolderUri == null ? "" : localFolderUri;
        this.playlistId = playlistId == null ? "" : playlistId;
        this.fileName = fileName == null || fileName.isEmpty() ? title : fileName;
        this.backendSource = backendSource == null ? "" : backendSource;
        this.addedAt = Math.max(0, addedAt);
        this.playCount = Math.max(0, playCount);
        this.lastPlayedAt = Math.max(0, lastPlayedAt);
    }

    Song withPlaylistId(String newPlaylistId) {
        return new Song(id, title, artist, album, suffix, coverArt, sourceUri, localFolderUri, newPlaylistId, fileName, backendSource, addedAt, playCount, lastPlayedAt);
    }

    /**
     * This overload keeps the current lastPlayedAt.
     */
    Song withStats(long addedAt, int playCount) {
        return new Song(id, title, artist, album, suffix, coverArt, sourceUri, localFolderUri, playlistId, fileName, backendSource, addedAt, playCount, lastPlayedAt);
    }

    Song withStats(long addedAt, int playCount, long lastPlayedAt) {
        return new Song(id, title, artist, album, suffix, coverArt, sourceUri, localFolderUri, playlistId, fileName, backendSource, addedAt, playCount, lastPlayedAt);
    }

    Song withFileName(String newFileName) {
        return new Song(id, title, artist, album, suffix, coverArt, sourceUri, localFolderUri, playlistId, newFileName, backendSource, addedAt, playCount, lastPlayedAt);
    }

    Song withBackendSource(String newBackendSource) {
        return new Song(id, title, artist, album, suffix, coverArt, sourceUri, localFolderUri, playlistId, fileName, newBackendSource, addedAt, playCount, lastPlayedAt);
    }

    /**
     * Builds a copy with playCount plus one and lastPlayedAt set to the current wall-clock time.
     * If playCount is Integer.MAX_VALUE, the sum wraps to a negative number, which the constructor
     * clamps to 0.
     */
    Song incrementPlayCount() {
        long now = System.currentTimeMillis();
        return new Song(id, title, artist, album, suffix, coverArt, sourceUri, localFolderUri, playlistId, fileName, backendSource, addedAt, playCount + 1, now);
    }
}
