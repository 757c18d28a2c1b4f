/*
 * Builds the deduplicated song list shown to the user. It merges songs from each server profile's
 * cache, every local folder, the default cache when no profile has an id, and optionally the
 * cached QQMusic songs. Songs are keyed by the activity's fingerprint or a composite fallback key,
 * and a LinkedHashMap keeps the order in which each key was first seen.
 */
package com.miretor.navidrome;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class VisibleSongAssembler {
    /**
     * Passes false, so cached QQMusic songs are included only when the activity's own flags ask
     * for them.
     */
    static List<Song> assemble(MainActivity activity) {
        return assemble(activity, false);
    }

    static List<Song> assemble(MainActivity activity, boolean includeCachedQqMusic) {
        LinkedHashMap<String, Song> merged = new LinkedHashMap<>();
        boolean hasProfile = false;
        if (activity.serverProfiles != null) {
            for (ServerProfile profile : activity.serverProfiles) {
                if (profile == null || profile.id == null || profile.id.isEmpty()) continue;
                List<Song> profileSongs = activity.loadCachedSongList(profile.id);
                for (Song song : profileSongs) {
                    mergeSongForVisibleList(activity, merged, song);
                }
                // Set only once a profile with a non-empty id has passed the check, even if that
                // profile's cached list is empty.
                hasProfile = true;
            }
        }
        for (LocalFolder folder : activity.loadAllLocalFolders()) {
            if (folder == null || folder.uri == null || folder.uri.isEmpty()) continue;
            List<Song> folderSongs = activity.libraryStore().loadLocalFolderSongs(folder.uri);
            if (folderSongs == null) continue;
            for (Song song : folderSongs) {
                mergeSongForVisibleList(activity, merged, song);
            }
        }
        // The default cache is read only when no usable profile exists, which keeps its songs from
        // being merged alongside per-profile lists.
        if (!hasProfile) {
            for (Song song : activity.loadCachedSongList()) {
                mergeSongForVisibleList(activity, merged, song);
            }
        }
        // Cached songs are included when the caller asks for them, when the cached-only view is
        // active, or when a specific source filter containing "cached" is selected.
        boolean includeCache = includeCachedQqMusic || activity.currentAllSongsCachedOnly
                || (!activity.isSongSourceFilterAllSelected() && activity.songSourceFilter.contains("cached"));
        if (includeCache) {
            for (Song song : activity.loadCachedQQMusicSongs()) {
                mergeSongForVisibleList(activity, merged, song);
            }
        }
        return new ArrayList<>(merged.values());
    }

    private static void mergeSongForVisibleList(MainActivity activity, Map<String, Song> merged, Song incoming) {
        if (merged == null || incoming == null) return;
        String key = activity.visibleSongFingerprint(incoming);
        // Fallback key built from trimmed fields. For example, backendSource "srv" with id "42"
        // and the other fields null gives "srv||||42".
        if (key.isEmpty()) {
            String source = incoming.backendSource == null ? "" : incoming.backendSource.trim();
            String remoteId = incoming.id == null ? "" : incoming.id.trim();
            String sourceUri = incoming.sourceUri == null ? "" : incoming.sourceUri.trim();
            String localFolder = incoming.localFolderUri == null ? "" : incoming.localFolderUri.trim();
            String playlistId = incoming.playlistId == null ? "" : incoming.playlistId.trim();
            key = source + "|" + sourceUri + "|" + localFolder + "|" + playlistId + "|" + remoteId;
        }
        Song existing = merged.get(key);
        if (existing == null) {
            merged.put(key, incoming);
            return;
        }
        // A local copy replaces a non-local entry with the same key.
        boolean incomingLocal = isLocalSong(incoming);
        boolean existingLocal = isLocalSong(existing);
        // Otherwise the earlier entry is kept, including when both songs are local. Putting an
        // existing key into a LinkedHashMap keeps its original position, so a replacement does not
        // reorder the list.
        if (incomingLocal && !existingLocal) {
            merged.put(key, incoming);
        }
    }

    /**
     * A song counts as local only when it has a non-empty localFolderUri.
     */
    static boolean isLocalSong(Song song) {
        return song != null && song.localFolderUri != null && !song.localFolderUri.isEmpty();
    }
}
