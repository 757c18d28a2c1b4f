/*
 * Opens one entry of activity.playlists by index and shows its songs along one of three paths. QQ
 * playlists are handed to QQMusicLibraryNavigator. Device-kept local and favorites playlists are
 * read from the library store and shown at once. Any other playlist first shows its cached songs,
 * merged through PlaylistSongMerger, and then, when logged in with a backend, fetches
 * getPlaylist.view on the executor, saves the merged result and redraws on the main thread.
 * MainActivity's navigation fields and playlistLoadToken are shared state: a later open or refresh
 * bumps the token, so older fetch results are not drawn.
 */
package com.miretor.navidrome;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** openPlaylist: routes between QQ, local, and regular Navidrome playlist paths. */
class PlaylistLoader {
    /**
     * An index that is negative or at least playlists.size() changes no view state; only the
     * callback runs.
     */
    static void open(MainActivity activity, int index, Runnable onFinished) {
        if (index < 0 || index >= activity.playlists.size()) {
            if (onFinished != null) onFinished.run();
            return;
        }
        final Playlist playlist = activity.playlists.get(index);
        AppLog.d("PangUI", "openPlaylist index=" + index + " id=" + playlist.id + " name=" + playlist.name);
        if (QQMusicApiClient.isQQPlaylist(playlist)) {
            // True when the user came from the playlists section or from a playlist's song view,
            // so the navigator knows where back should lead.
            boolean fromPlaylistList = activity.librarySection == MainActivity.LibrarySection.PLAYLISTS
                    || activity.currentSongViewContext == MainActivity.SongViewContext.PLAYLIST;
            activity.capturePlaylistListScrollState();
            QQMusicLibraryNavigator.openPlaylist(activity, playlist, onFinished, fromPlaylistList);
            return;
        }
        activity.capturePlaylistListScrollState();
        // The token is pre-incremented and a copy is captured for the async checks below. For
        // example, opening A sets it to 5 and then opening B sets it to 6, so A's late result sees
        // 5 != 6 and only runs its callback.
        final int loadToken = ++activity.playlistLoadToken;
        activity.backAction = activity::showPlaylists;
        activity.librarySection = MainActivity.LibrarySection.SONGS;
        activity.currentSongViewContext = MainActivity.SongViewContext.PLAYLIST;
        activity.currentLocalFolder = null;
        activity.currentPlaylistId = playlist.id;
        // The sort mode is stored per playlist id and falls back to TITLE. It is written back at
        // once, so every opened playlist has a stored mode afterwards.
        activity.currentPlaylistSortMode = SortMode.fromString(activity.libraryStore().loadPlaylistSortMode(playlist.id), SortMode.TITLE);
        if (activity.currentPlaylistSortMode == null) activity.currentPlaylistSortMode = SortMode.TITLE;
        activity.libraryStore().savePlaylistSortMode(playlist.id, activity.currentPlaylistSortMode);
        final MusicBackend playlistBackend = activity.backendForPlaylist(playlist);
        final String playlistScopeId = activity.playlistScopeId(playlist);
        // The playlist is marked cached-only when no backend can be resolved for it.
        activity.currentPlaylistCachedOnly = playlistBackend == null;
        // Local/favorites playlists (kept on device) bypass Navidrome entirely.
        if (activity.isLocalPlaylistId(playlist.id) || "__favorites__".equals(playlist.id)) {
            List<Song> localSongs = activity.libraryStore().loadPlaylistSongs(playlist.id);
            // An empty favorites playlist is rebuilt from favorited songs in the cached library and local folders,
            // then persisted when anything was found.
            if ("__favorites__".equals(playlist.id) && localSongs.isEmpty()) {
                // Candidates are the cached library plus the songs of each local folder, skipping
                // null folders or URIs. Songs are kept when their id is in favoriteSongIds, and
                // duplicates across sources are not removed. The list is saved only when something
                // matched, so the next open reads it straight from the store.
                List<Song> candidates = activity.loadCachedSongList();
                List<LocalFolder> folders = activity.loadAllLocalFolders();
                if (folders != null) {
                    for (LocalFolder folder : folders) {
                        if (folder == null || folder.uri == null) continue;
                        List<Song> folderSongs = activity.libraryStore().loadLocalFolderSongs(folder.uri);
                        if (folderSongs != null) {
                            for (Song song : folderSongs) {
                                if (song != null) candidates.add(song);
                            }
                        }
                    }
                }
                for (Song song : candidates) {
                    if (song != null && activity.favoriteSongIds.contains(song.id)) localSongs.add(song);
                }
                if (!localSongs.isEmpty()) activity.libraryStore().savePlaylistSongs(playlist.id, localSongs);
            }
            // The list is sorted in place before display, both here and on the server path.
            activity.applyPlaylistSort(localSongs, activity.currentPlaylistSortMode);
            if (localSongs.isEmpty()) {
                activity.showSongs(new ArrayList<>(), playlist.name, true);
            } else {
                activity.showSongs(localSongs, playlist.name, true);
            }
            activity.scrollToCurrentSongInList();
            activity.updateSongModeButton();
            activity.setBusy(false, "");
            activity.statusText.setText("");
            if (onFinished != null) onFinished.run();
            return;
        }

        // The cache is read under the backend-scoped id and then overlaid with stored stats, so
        // something is visible before the network call returns.
        List<Song> localCachedSongs = activity.libraryStore().loadPlaylistSongs(playlistScopeId, playlist.id);
        List<Song> cachedSongs = PlaylistSongMerger.merge(activity, playlist.id, localCachedSongs, playlistScopeId);
        activity.applyPlaylistSort(cachedSongs, activity.currentPlaylistSortMode);

        if (!cachedSongs.isEmpty()) {
            activity.showSongs(cachedSongs, playlist.name, true);
        } else {
            activity.showSongs(new ArrayList<>(), playlist.name, true);
        }
        activity.scrollToCurrentSongInList();
        activity.updateSongModeButton();

        // Without login or a backend, the cached view stays as drawn and the callback runs
        // immediately.
        if (activity.loggedIn && playlistBackend != null) {
            activity.setBusy(true, activity.refreshTaskAwareText("Loading playlist: " + playlist.name));
            activity.executor.execute(() -> {
                try {
                    // The id is passed through backend.enc for the query string. A response with
                    // no playlist object sends null to parseSongs.
                    JSONObject json = playlistBackend.getJson("/rest/getPlaylist.view", "&id=" + playlistBackend.enc(playlist.id));
                    JSONObject body = json.getJSONObject("subsonic-response").optJSONObject("playlist");
                    List<Song> songs = LibraryJson.parseSongs(body == null ? null : body.optJSONArray("entry"), playlist.id);
                    // Songs are tagged with the playlist's own backendSource when it is non-empty,
                    // otherwise with the activity's current source.
                    activity.tagSongs(songs, playlist.backendSource != null && !playlist.backendSource.isEmpty()
                            ? playlist.backendSource : activity.currentBackendSource());
                    final List<Song> mergedSongs = PlaylistSongMerger.merge(activity, playlist.id, songs, playlistScopeId);
                    activity.applyPlaylistSort(mergedSongs, activity.currentPlaylistSortMode);
                    // The result is saved on the worker thread before the token check, so even a
                    // superseded fetch still refreshes the cache.
                    activity.libraryStore().savePlaylistSongs(playlistScopeId, playlist.id, mergedSongs);
                    activity.main.post(() -> {
                        // A stale result only runs the callback, leaving whatever view is now
                        // current untouched.
                        if (loadToken != activity.playlistLoadToken) { if (onFinished != null) onFinished.run(); return; }
                        activity.showSongs(mergedSongs, playlist.name, true);
                        activity.scrollToCurrentSongInList();
                        if (onFinished != null) onFinished.run();
                        activity.setBusy(false, "");
                        activity.statusText.setText("");
                    });
                } catch (Exception e) {
                    activity.main.post(() -> {
                        if (loadToken != activity.playlistLoadToken) { if (onFinished != null) onFinished.run(); return; }
                        // If nothing is on screen the error message goes through setBusy;
                        // otherwise the cached songs stay and the status shows "Offline playlist".
                        if (activity.songs.isEmpty()) activity.setBusy(false, "Failed to load playlist: " + e.getMessage());
                        else activity.statusText.setText("Offline playlist");
                        activity.setBusy(false, "");
                        if (onFinished != null) onFinished.run();
                    });
                }
            });
        } else {
            if (onFinished != null) onFinished.run();
        }
    }
}
