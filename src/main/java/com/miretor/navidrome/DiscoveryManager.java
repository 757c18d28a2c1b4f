/*
 * Gathers songs from the cached song list, from each local folder, and from each stored playlist
 * of the active server profile into one list with no duplicate ids. It then derives the discovery
 * views from that list. loadDiscoveryData clears the activity's discovery lists and refills
 * discoveryArtistSource and discoverySongs. It aggregates per-artist counts through
 * DiscoveryArtistBuilder and sorts both lists with the comparators below. The sort for songs
 * depends on activity.discoveryMode.
 */
package com.miretor.navidrome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// DiscoveryManager builds artist discovery buckets and sorted song views from
// the current cached, local, and playlist song sources.
class DiscoveryManager {
    /**
     * Source of every list and store read here, and owner of the lists written.
     */
    private final MainActivity activity;

    DiscoveryManager(MainActivity activity) {
        this.activity = activity;
    }

    List<Song> loadDiscoverySourceSongs() {
        // Keyed by song id, so a later source replaces an earlier one: playlist songs win over
        // local folder songs, which win over cached songs.
        Map<String, Song> byId = new HashMap<>();
        addDiscoverySongs(byId, activity.loadCachedSongList());
        for (LocalFolder folder : activity.loadAllLocalFolders()) {
            if (folder == null || folder.uri == null || folder.uri.isEmpty()) continue;
            List<Song> localSongs = activity.libraryStore().loadLocalFolderSongs(folder.uri);
            addDiscoverySongs(byId, activity.mergeLocalFolderSongs(folder.uri, localSongs));
        }
        // With no active server profile, playlists are read under the "global" id.
        String profileId = activity.activeServerProfileId != null && !activity.activeServerProfileId.isEmpty()
                ? activity.activeServerProfileId
                : "global";
        List<Playlist> cachedPlaylists = activity.libraryStore().loadPlaylists(profileId);
        for (Playlist playlist : cachedPlaylists) {
            if (playlist == null || playlist.id == null || playlist.id.isEmpty()) continue;
            addDiscoverySongs(byId, activity.libraryStore().loadPlaylistSongs(profileId, playlist.id));
        }
        // The order follows the map, not the sources, so callers must sort the result.
        return new ArrayList<>(byId.values());
    }

    /**
     * Songs without an id are skipped because they cannot be deduplicated. Null arguments are
     * ignored.
     */
    void addDiscoverySongs(Map<String, Song> target, List<Song> songs) {
        if (target == null || songs == null) return;
        for (Song song : songs) {
            if (song == null || song.id == null || song.id.isEmpty()) continue;
            target.put(song.id, song);
        }
    }

    void loadDiscoveryData(List<Song> discoverySource) {
        activity.discoveryArtistSource.clear();
        activity.discoveryArtists.clear();
        activity.discoverySongs.clear();
        // The lists are cleared before this check, so null or empty input leaves all three empty.
        if (discoverySource == null || discoverySource.isEmpty()) return;

        Map<String, DiscoveryArtistBuilder> artistMap = new HashMap<>();
        for (Song song : discoverySource) {
            if (song == null) continue;
            // The artist key is trimmed and case-sensitive, so "Adele" and "adele" form separate
            // buckets. A null or blank artist becomes "Unknown artist".
            String artist = song.artist != null && !song.artist.trim().isEmpty()
                    ? song.artist.trim()
                    : "Unknown artist";
            DiscoveryArtistBuilder builder = artistMap.get(artist);
            if (builder == null) {
                builder = new DiscoveryArtistBuilder(artist);
                artistMap.put(artist, builder);
            }
            // Negative play counts add 0, and the latest play time wins. For example, songs with
            // plays 3 and -1 and last played 100 and 250 give songCount 2, playCount 3 and
            // lastPlayedAt 250.
            builder.songCount++;
            builder.playCount += Math.max(0, song.playCount);
            builder.lastPlayedAt = Math.max(builder.lastPlayedAt, Math.max(0L, song.lastPlayedAt));
        }

        activity.discoveryArtistSource.addAll(builderValues(artistMap));
        sortDiscoveryArtists(activity.discoveryArtistSource);

        activity.discoverySongs.addAll(discoverySource);
        sortDiscoverySongs(activity.discoverySongs, activity.discoveryMode);
    }

    private List<MainActivity.DiscoveryArtist> builderValues(Map<String, DiscoveryArtistBuilder> artistMap) {
        List<MainActivity.DiscoveryArtist> output = new ArrayList<>();
        if (artistMap == null) return output;
        for (DiscoveryArtistBuilder builder : artistMap.values()) output.add(builder.build());
        return output;
    }

    void sortDiscoveryArtists(List<MainActivity.DiscoveryArtist> artists) {
        if (artists == null) return;
        // Most plays first, then most songs, then name A to Z ignoring case. Artists with 5 plays
        // and 2 songs rank above 5 plays and 1 song.
        Collections.sort(artists, (a, b) -> {
            int playCompare = Integer.compare(b.playCount, a.playCount);
            if (playCompare != 0) return playCompare;
            int songCompare = Integer.compare(b.songCount, a.songCount);
            if (songCompare != 0) return songCompare;
            return a.name.compareToIgnoreCase(b.name);
        });
    }

    void sortDiscoverySongs(List<Song> songs, MainActivity.DiscoveryMode mode) {
        if (songs == null) return;
        // A null mode sorts as ARTISTS.
        MainActivity.DiscoveryMode safeMode = mode != null ? mode : MainActivity.DiscoveryMode.ARTISTS;
        switch (safeMode) {
            case RECENT:
                // Most recently played first, then most recently added, then title ignoring case.
                // Titles are compared directly, so every song needs a non-null title here and in
                // the other modes.
                Collections.sort(songs, (a, b) -> {
                    int playedCompare = Long.compare(b.lastPlayedAt, a.lastPlayedAt);
                    if (playedCompare != 0) return playedCompare;
                    int addedCompare = Long.compare(b.addedAt, a.addedAt);
                    if (addedCompare != 0) return addedCompare;
                    return a.title.compareToIgnoreCase(b.title);
                });
                break;
            case TOP_PLAYED:
                // Highest play count first, with the latest play time and then the title as
                // tie-breakers.
                Collections.sort(songs, (a, b) -> {
                    int countCompare = Integer.compare(b.playCount, a.playCount);
                    if (countCompare != 0) return countCompare;
                    int lastPlayedCompare = Long.compare(b.lastPlayedAt, a.lastPlayedAt);
                    if (lastPlayedCompare != 0) return lastPlayedCompare;
                    return a.title.compareToIgnoreCase(b.title);
                });
                break;
            case ARTISTS:
            default:
                Collections.sort(songs, (a, b) -> {
                    // Artist A to Z ignoring case, then title.
                    int artistCompare = activity.safeText(a.artist).compareToIgnoreCase(activity.safeText(b.artist));
                    if (artistCompare != 0) return artistCompare;
                    return a.title.compareToIgnoreCase(b.title);
                });
                break;
        }
    }

    /**
     * Mutable running totals for one artist while songs are scanned; build freezes them into a
     * DiscoveryArtist.
     */
    static final class DiscoveryArtistBuilder {
        final String name;
        int songCount;
        int playCount;
        long lastPlayedAt;

        DiscoveryArtistBuilder(String name) {
            this.name = name;
        }

        MainActivity.DiscoveryArtist build() {
            return new MainActivity.DiscoveryArtist(name, songCount, playCount, lastPlayedAt);
        }
    }

    /**
     * Only the value is lower-cased, so the query must already be lower case (Locale.US) to match.
     * A null value never matches.
     */
    boolean contains(String value, String query) {
        return value != null && value.toLowerCase(Locale.US).contains(query);
    }

    /**
     * Maps null to an empty string and leaves other values as they are.
     */
    static String safeText(String value) {
        return value != null ? value : "";
    }
}
