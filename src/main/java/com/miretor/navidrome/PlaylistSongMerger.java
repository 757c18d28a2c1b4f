/*
 * Builds a server playlist's display list from backend songs, keeping their order and membership,
 * and overlays stored per-song details. Overlays come from the unscoped store for the playlist id,
 * replaced by scoped store entries that have more plays or a later play. Each backend song is
 * normalized, tagged with the playlist id and given the overlay's fileName, addedAt and play
 * stats. Songs that exist only locally are not added.
 */
package com.miretor.navidrome;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Merges Navidrome playlist payloads with local playlist/shared-song overlays. */
class PlaylistSongMerger {

    static List<Song> merge(MainActivity activity, String playlistId, List<Song> backendSongs, String playlistScopeId) {
        List<Song> merged = new ArrayList<Song>();
        // A null backend list yields an empty list without reading the store.
        if (backendSongs == null) return merged;

        // Entries with null or blank ids are skipped, and for a repeated id the later entry wins.
        Map<String, Song> localById = new HashMap<String, Song>();
        for (Song local : activity.libraryStore().loadPlaylistSongs(playlistId)) {
            if (local == null || local.id == null || local.id.isEmpty()) continue;
            localById.put(local.id, local);
        }
        if (playlistScopeId != null && !playlistScopeId.isEmpty()) {
            for (Song shared : activity.libraryStore().loadPlaylistSongs(playlistScopeId, playlistId)) {
                if (shared == null || shared.id == null || shared.id.isEmpty()) continue;
                Song existing = localById.get(shared.id);
                // Either condition is enough. For example, an unscoped entry with playCount 3 and
                // lastPlayedAt 100 loses to a scoped entry with playCount 2 and lastPlayedAt 200.
                if (existing == null
                        || shared.playCount > existing.playCount
                        || shared.lastPlayedAt > existing.lastPlayedAt) {
                    localById.put(shared.id, shared);
                }
            }
        }

        // One timestamp is read for the whole call, so every song lacking addedAt gets the same
        // value.
        long now = System.currentTimeMillis();
        for (Song song : backendSongs) {
            if (song == null) continue;
            song = SongNameParser.normalizeSongFields(song);
            song = song.withPlaylistId(playlistId);
            Song local = localById.get(song.id);
            if (local != null) {
                // Metadata stays from the backend. fileName and addedAt come from the local entry
                // only when set, while playCount and lastPlayedAt always come from it, even when
                // zero.
                song = new Song(song.id, song.title, song.artist, song.album, song.suffix, song.coverArt, song.sourceUri, song.localFolderUri, song.playlistId,
                        local.fileName != null && !local.fileName.isEmpty() ? local.fileName : song.fileName,
                        song.backendSource, local.addedAt > 0L ? local.addedAt : song.addedAt, local.playCount, local.lastPlayedAt);
            }
            // A missing fileName falls back to the title, and a non-positive addedAt to the time
            // of this merge.
            if (song.fileName == null || song.fileName.isEmpty()) song = song.withFileName(song.title);
            if (song.addedAt <= 0L) song = song.withStats(now, song.playCount, song.lastPlayedAt);
            merged.add(song);
        }
        return merged;
    }
}
