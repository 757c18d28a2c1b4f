/*
 * Sets up MainActivity state and views when the user enters a library page, then starts any
 * background load that page needs. Each method first changes the activity's shared fields and
 * chrome on the calling thread, hands slow loading to runAsync, and applies results through
 * postMain. Before the Discovery and History results are applied, the code checks that the
 * activity's section or song view context still matches, so a load that finishes after the user
 * left is dropped. Albums take a token that is bumped on every entry and passed to each display
 * call.
 */
package com.miretor.navidrome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Page-entry state assembly for library sections that need custom refresh/load flows. */
final class LibraryPageNavigator {
    private LibraryPageNavigator() {
    }

    /**
     * Home needs no loading, so it refreshes the chrome, the cache text, the views and the
     * transport buttons, then shows page 0 at once.
     */
    static void showHome(MainActivity a) {
        a.enterHomePageState();
        a.updateLibraryChrome(AppStrings.t(a, "library"));
        a.updateCacheText();
        a.showHomeViews();
        a.updateTransportButtons();
        a.showPage(0);
    }

    static void showDiscovery(MainActivity a) {
        // When the user is not logged in, this shows only a toast and leaves the page state and
        // views unchanged.
        if (!a.loggedIn) {
            a.toast(AppStrings.t(a, "login_first"));
            return;
        }
        a.enterDiscoveryPageState();
        a.updateLibraryChrome(AppStrings.t(a, "discovery"));
        a.showLibraryViews();
        a.setBusy(true, AppStrings.t(a, "loading_discovery"));
        a.runAsync(() -> {
            try {
                List<Song> discoveryPoolSongs = a.loadDiscoverySourceSongs();
                a.postMain(() -> {
                    // If the user moved to another library section while the pool was loading, the
                    // result is discarded here.
                    if (a.librarySection != MainActivity.LibrarySection.DISCOVERY) return;
                    a.loadDiscoveryData(discoveryPoolSongs);
                    a.refreshDiscoveryView();
                    a.setBusy(false, "");
                    a.showPage(0);
                });
            } catch (Exception e) {
                // A failed load only clears the busy indicator, and the views shown before the
                // load stay in place.
                a.postMain(() -> a.setBusy(false, ""));
            }
        });
    }

    static void showHistory(MainActivity a) {
        a.enterHistoryPageState();
        a.updateLibraryChrome(AppStrings.t(a, "recently_played"));
        a.setBusy(true, AppStrings.t(a, "loading_history"));
        // History has no source of its own. It filters and sorts the same song pool that Discovery
        // uses, off the main thread.
        a.runAsync(() -> {
            List<Song> poolSongs;
            try {
                poolSongs = a.loadDiscoverySourceSongs();
            } catch (Exception e) {
                a.postMain(() -> a.setBusy(false, ""));
                return;
            }
            List<Song> historySongs = new ArrayList<>();
            for (Song song : poolSongs) {
                // Only songs with a positive lastPlayedAt count as played, and null entries are
                // skipped.
                if (song != null && song.lastPlayedAt > 0) historySongs.add(song);
            }
            // The list is sorted newest first. Comparing right to left puts the larger timestamp
            // earlier, so 200 comes before 100.
            Collections.sort(historySongs, (left, right) -> Long.compare(right.lastPlayedAt, left.lastPlayedAt));
            a.postMain(() -> {
                // If the song view context moved away from HISTORY during the load, only the busy
                // indicator is cleared.
                if (a.currentSongViewContext != MainActivity.SongViewContext.HISTORY) {
                    a.setBusy(false, "");
                    return;
                }
                a.currentSongViewContext = MainActivity.SongViewContext.HISTORY;
                // Back from History always returns to Home.
                a.backAction = a::showHome;
                a.showSongs(historySongs, AppStrings.t(a, "recently_played"), false);
                a.setBusy(false, "");
                a.updateCacheText();
                a.showPage(0);
            });
        });
    }

    static void showLocalMusic(MainActivity a) {
        a.enterLocalMusicPageState();
        a.updateLibraryChrome(AppStrings.t(a, "local_music"));
        // The local folders are loaded on the calling thread, with no busy indicator.
        a.localFolders = a.loadAllLocalFolders();
        a.showLocalFolderList(AppStrings.t(a, "local_music"));
        // An empty folder list replaces the status text with the import hint.
        if (a.localFolders.isEmpty()) a.statusText.setText(AppStrings.t(a, "import_local_folder_status"));
    }

    static void showAlbums(MainActivity a) {
        a.cancelPlaylistRequests();
        // The token is bumped before it is captured, so both the cached display and the later
        // fresh display carry this entry's token, and showAlbumList can tell it apart from earlier
        // entries.
        a.albumLoadToken++;
        final int token = a.albumLoadToken;
        a.currentPlaylistId = "";
        a.currentSongViewContext = MainActivity.SongViewContext.ALBUM;
        a.currentPlaylistCachedOnly = false;
        a.librarySection = MainActivity.LibrarySection.ALBUMS;
        a.updateLibraryChrome(AppStrings.t(a, "albums"));
        final List<Album> cached = a.loadCachedAlbumList();
        // Cached albums are shown at once, even when logged out. With no cache, a logged-out user
        // gets only a toast, and a logged-in user gets the busy indicator.
        if (!cached.isEmpty()) a.showAlbumList(cached, AppStrings.t(a, "albums"), token);
        else if (!a.loggedIn) {
            a.toast(AppStrings.t(a, "login_first"));
            return;
        } else a.setBusy(true, AppStrings.t(a, "loading_albums"));
        // When logged out with a cache, the cached list stays on screen and no network refresh
        // runs.
        if (!a.loggedIn) return;
        a.runAsync(() -> {
            try {
                JSONObject resp = a.getJson("/rest/getAlbumList2.view", "&type=alphabeticalByName&size=500");
                JSONObject root = resp.getJSONObject("subsonic-response").optJSONObject("albumList2");
                // A missing album list object becomes an empty array, so the merge below simply
                // keeps the cache.
                JSONArray arr = root == null ? new JSONArray() : root.optJSONArray("album");
                List<Album> fresh = LibraryJson.parseAlbums(arr);
                // The merge keeps the cached order and appends only the fresh albums whose id is
                // not cached yet. For example, cached [A,B] plus fresh [B,C] gives [A,B,C]. Cached
                // entries are never replaced or removed.
                List<Album> merged = a.loadCachedAlbumList();
                Set<String> seen = new LinkedHashSet<>();
                for (Album existing : merged) seen.add(existing.id);
                for (Album album : fresh) {
                    if (!seen.contains(album.id)) merged.add(album);
                }
                a.saveCachedAlbumList(merged);
                a.postMain(() -> a.showAlbumList(merged, AppStrings.t(a, "albums"), token));
            } catch (Exception e) {
                a.postMain(() -> {
                    // With no cache, the busy state ends with an unavailable message. With a
                    // cache, the list stays on screen and the status switches to the offline text.
                    if (cached.isEmpty()) a.setBusy(false, AppStrings.t(a, "albums_unavailable"));
                    else a.statusText.setText(AppStrings.t(a, "offline_albums"));
                });
            }
        });
    }

    static void showPlaylists(MainActivity a, Runnable refreshingStarted) {
        AppLog.d("PangUI", "showPlaylists loggedIn=" + a.loggedIn + " cached=" + a.loadCachedPlaylistList().size());
        a.cancelPlaylistRequests();
        a.currentPlaylistId = "";
        a.currentSongViewContext = MainActivity.SongViewContext.PLAYLIST;
        a.currentPlaylistSortMode = null;
        a.currentPlaylistCachedOnly = false;
        a.updateLibraryChrome(AppStrings.t(a, "playlists"));
        List<Playlist> cached = a.loadCachedPlaylistList();
        // A cached list, or an empty list when logged in with no cache, is shown before the
        // refresh. The page therefore appears at once.
        if (!cached.isEmpty()) a.showPlaylistList(cached, AppStrings.t(a, "playlists"));
        else if (!a.loggedIn) {
            a.toast(AppStrings.t(a, "login_first"));
            return;
        } else a.showPlaylistList(new ArrayList<>(), AppStrings.t(a, "playlists"));
        // The refreshingStarted callback runs only on the path that goes on to refresh. It never
        // runs on the logged-out early return.
        if (refreshingStarted != null) refreshingStarted.run();
        a.refreshQQUserPlaylists(false);
    }
}
