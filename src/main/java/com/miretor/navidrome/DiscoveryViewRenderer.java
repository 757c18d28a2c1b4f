/*
 * Rebuilds the library list for the discovery section from the active discovery mode, and opens
 * one artist's songs from that list. refresh reads the mode, query and source lists on
 * MainActivity and writes either the string adapter plus discoveryArtists (artists mode) or songs
 * and songSource (other modes), then updates the busy status and chrome title. openArtist looks up
 * the tapped index in discoveryArtists, so it depends on refresh having filled that list in
 * artists mode, and it gathers the matching songs from discoverySongs.
 */
package com.miretor.navidrome;

import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class DiscoveryViewRenderer {
    static void refresh(MainActivity activity) {
        // Only the discovery section is rendered; in any other section nothing is touched.
        if (activity.librarySection != MainActivity.LibrarySection.DISCOVERY) return;
        if (activity.libraryModeButton != null) {
            activity.libraryModeButton.setVisibility(View.VISIBLE);
            activity.libraryModeButton.setText(activity.discoveryMode.label(activity));
        }
        if (activity.discoveryMode == MainActivity.DiscoveryMode.ARTISTS) {
            activity.adapter.clear();
            List<MainActivity.DiscoveryArtist> filtered = new ArrayList<>();
            // A null query becomes empty, so every non-null artist passes; otherwise the query is
            // trimmed and lowercased with a fixed US locale.
            String q = activity.currentSongQuery == null ? "" : activity.currentSongQuery.trim().toLowerCase(Locale.US);
            for (MainActivity.DiscoveryArtist artist : activity.discoveryArtistSource) {
                if (artist == null) continue;
                if (!q.isEmpty()
                        && !activity.contains(artist.name, q)) {
                    continue;
                }
                filtered.add(artist);
            }
            // discoveryArtists ends up holding exactly the rows added to the adapter in the same
            // order, which keeps adapter positions valid as indexes for openArtist.
            activity.discoveryArtists.clear();
            activity.discoveryArtists.addAll(filtered);
            for (MainActivity.DiscoveryArtist artist : activity.discoveryArtists) {
                // Zero counts are left out, e.g. songCount 3 and playCount 0 give "Name - 3
                // song(s)".
                String songs = artist.songCount > 0 ? " - " + artist.songCount + " song(s)" : "";
                String plays = artist.playCount > 0 ? " \u00b7 " + artist.playCount + " play(s)" : "";
                activity.adapter.add(artist.name + songs + plays);
            }
            activity.adapter.notifyDataSetChanged();
            activity.setBusy(false, AppStrings.t(activity, "artists") + ": " + activity.discoveryArtists.size());
        } else if (activity.discoveryMode == MainActivity.DiscoveryMode.FAVORITES) {
            // Favorites are reloaded from the store on every refresh under a fixed playlist key; a
            // null result is treated as an empty list.
            List<Song> saved = activity.libraryStore().loadPlaylistSongs("__favorites__");
            if (saved == null) saved = new ArrayList<>();
            activity.songs.clear();
            activity.songs.addAll(saved);
            // songSource keeps the full list while songs holds what is shown; with a query, a song
            // stays if it matches title, artist, album or file name.
            activity.songSource.clear();
            activity.songSource.addAll(saved);
            if (!activity.currentSongQuery.isEmpty()) {
                List<Song> filtered = new ArrayList<>();
                for (Song song : activity.songSource) {
                    if (song == null) continue;
                    if (activity.contains(song.title, activity.currentSongQuery)
                            || activity.contains(song.artist, activity.currentSongQuery)
                            || activity.contains(song.album, activity.currentSongQuery)
                            || activity.contains(song.fileName, activity.currentSongQuery)) {
                        filtered.add(song);
                    }
                }
                activity.songs.clear();
                activity.songs.addAll(filtered);
            }
            activity.refreshSongList();
            activity.setBusy(false, AppStrings.t(activity, "favorites") + ": " + activity.songs.size() + " " + AppStrings.t(activity, "songs_unit"));
        } else {
            // Other modes show the preloaded discoverySongs with the same filtering as favorites.
            activity.songs.clear();
            activity.songs.addAll(activity.discoverySongs);
            activity.songSource.clear();
            activity.songSource.addAll(activity.discoverySongs);
            if (!activity.currentSongQuery.isEmpty()) {
                List<Song> filtered = new ArrayList<>();
                for (Song song : activity.songSource) {
                    if (song == null) continue;
                    if (activity.contains(song.title, activity.currentSongQuery)
                            || activity.contains(song.artist, activity.currentSongQuery)
                            || activity.contains(song.album, activity.currentSongQuery)
                            || activity.contains(song.fileName, activity.currentSongQuery)) {
                        filtered.add(song);
                    }
                }
                activity.songs.clear();
                activity.songs.addAll(filtered);
            }
            activity.refreshSongList();
            activity.setBusy(false, activity.discoveryMode.label(activity) + ": " + activity.songs.size() + " " + AppStrings.t(activity, "songs_unit"));
        }
        activity.refreshLibraryChromeTitle();
    }

    static void openArtist(MainActivity activity, int index) {
        // Out-of-range indexes are ignored.
        if (index < 0 || index >= activity.discoveryArtists.size()) return;
        MainActivity.DiscoveryArtist artist = activity.discoveryArtists.get(index);
        if (artist == null) return;
        List<Song> artistSongs = new ArrayList<>();
        String target = artist.name == null ? "" : artist.name.trim();
        for (Song song : activity.discoverySongs) {
            if (song == null) continue;
            String name = song.artist == null ? "" : song.artist.trim();
            // Songs with a blank artist count as "Unknown artist", so they match an entry of that
            // name; both sides are trimmed and compared ignoring case.
            if (name.isEmpty()) name = "Unknown artist";
            if (name.equalsIgnoreCase(target)) artistSongs.add(song);
        }
        // With no match the current view stays and only the status text reports it.
        if (artistSongs.isEmpty()) {
            activity.statusText.setText("No songs for artist: " + artist.name);
            return;
        }
        // Switches to the songs section in discovery context, clears the query so the artist's
        // full list shows, and makes back return to discovery.
        activity.librarySection = MainActivity.LibrarySection.SONGS;
        activity.currentSongViewContext = MainActivity.SongViewContext.DISCOVERY;
        activity.currentSongQuery = "";
        activity.backAction = () -> activity.showDiscovery();
        activity.sortSongsByTitle(artistSongs);
        activity.showSongs(artistSongs, artist.name, false);
    }
}
