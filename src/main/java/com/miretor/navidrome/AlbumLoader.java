/*
 * Opens one album in the song view. A token copied from app.albumLoadToken guards every posted
 * result, so a fetch for an album the user already left never replaces what is on screen. The
 * server fetch runs on the executor and the display runs on the main thread. If the fetch fails,
 * the fallback is songs from the general cached song list that match the album name and whose
 * audio is on disk.
 */
package com.miretor.navidrome;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class AlbumLoader {

    /**
     * Open an album in the song list view.
     * Sets up back navigation, loads cached tracks immediately, then fetches the latest from the server and refreshes.
     */
    static void open(MainActivity app, int index) {
        // Out-of-range indexes, such as a tap after the list changed, are ignored.
        if (index < 0 || index >= app.albums.size()) return;
        if (!app.loggedIn) { app.toast(AppStrings.t(app, "login_first")); return; }

        Album a = app.albums.get(index);
        // Saved before the section changes so that Back can return to the same scroll spot.
        app.captureAlbumListScrollState();
        // Incrementing the token invalidates any album load or album-list display still in flight.
        final int loadToken = ++app.albumLoadToken;

        // Back bumps the token again, so this album's pending fetch cannot overwrite the album
        // list once it is shown.
        app.backAction = () -> { app.albumLoadToken++; app.showAlbums(); };

        app.librarySection = MainActivity.LibrarySection.SONGS;
        app.currentSongViewContext = MainActivity.SongViewContext.ALBUM;
        app.currentPlaylistId = ""; app.currentPlaylistCachedOnly = false;
        List<Song> cached = app.loadCachedAlbumSongs(a.id);
        if (!cached.isEmpty()) {
            app.showSongs(cached, a.name, false);
        } else {
            app.showSongs(new ArrayList<>(), AppStrings.t(app, "loading_album") + a.name);
        }
        app.setBusy(true, AppStrings.t(app, "loading_album") + a.name);
        app.showCover(a.coverArt);

        app.executor.execute(() -> {
            try {
                JSONObject json = app.getJson("/rest/getAlbum.view", "&id=" + app.enc(a.id));
                JSONObject alb = json.getJSONObject("subsonic-response").optJSONObject("album");
                List<Song> list = LibraryJson.parseSongs(alb == null ? null : alb.optJSONArray("song"));
                app.tagSongs(list);
                // The song list is cached on the background thread even if the display is later
                // skipped, so the next open can show it at once.
                app.saveCachedAlbumSongs(a.id, list);
                app.main.post(() -> {
                    // Skip the display if another album or list was opened since this load
                    // started.
                    if (loadToken != app.albumLoadToken) return;
                    app.showSongs(list, a.name, false);
                });
            } catch (Exception e) {
                app.main.post(() -> {
                    if (loadToken != app.albumLoadToken) return;
                    List<Song> fallback = new ArrayList<>();
                    for (Song s : app.loadCachedSongList()) {
                        // Matches by album name rather than id and keeps only songs whose audio is
                        // on disk.
                        if (s.album.equals(a.name) && app.cacheManager().isSongCached(s)) fallback.add(s);
                    }
                    if (!fallback.isEmpty()) app.saveCachedAlbumSongs(a.id, fallback);
                    // With no fallback, the album's cached tracks already on screen stay.
                    app.showSongs(fallback.isEmpty() ? cached : fallback, a.name, false);
                });
            }
        });
    }
}
