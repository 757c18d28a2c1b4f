/*
 * Checks of playlist and favorites storage, called directly on the data managers, the JSON helpers
 * and the library store rather than through the screens: duplicate songs, local playlist ids and
 * names, the favorites list's order and rebuild, the JSON round trip, and how the store filters
 * ids and copes with broken data. Tests launch the activity when they need its managers; the JSON
 * test runs without it, and the store test uses only the application context. Results are read
 * back from the store and from the latest toast.
 */
package com.miretor.navidrome;

import static com.miretor.navidrome.AppTestSupport.*;
import static com.miretor.navidrome.PlaylistsTest.listRow;
import static com.miretor.navidrome.PlaylistsTest.openPlaylists;
import static com.miretor.navidrome.PlaylistsTest.tap;
import static org.junit.Assert.*;

import android.content.Context;
import android.os.SystemClock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeSet;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules under playlists and favorites: duplicates, playlist ids, the favorites list, and how they are stored. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * Builds a song whose fields are fixed apart from id and title; the file name is the title
     * plus .mp3, and the last three numbers read back as addedAt 5, playCount 2 and lastPlayedAt 7
     * in the JSON test.
     */
    private static Song song(String id, String title) {
        return new Song(id, title, "Ann", "First", "mp3", "", "", "", "", title + ".mp3", "subsonic:p1", 5L, 2, 7L);
    }

    /**
     * Wraps the songs in an ArrayList, giving a resizable list rather than Arrays.asList's
     * fixed-size view.
     */
    private static List<Song> songs(Song... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    @Test
    public void songAddedTwiceIsStoredOnce() {
        MainActivity activity = launch();
        PlaylistDataManager manager = activity.playlistDataManager();
        // The new playlist is the only local one, so it is read back at index 0 for its id and
        // name.
        manager.createLocalPlaylist("Mix");
        Playlist mix = activity.libraryStore().loadLocalPlaylists().get(0);
        manager.addSongToPlaylist(song("a", "Alpha"), mix.id, mix.name, true);
        // Adding the same id a second time still leaves one stored copy, and the stored song
        // carries the playlist's id.
        manager.addSongToPlaylist(song("a", "Alpha"), mix.id, mix.name, true);
        assertEquals("Alpha added to Mix", ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.libraryStore().loadPlaylistSongs(mix.id).size());
        assertEquals(mix.id, activity.libraryStore().loadPlaylistSongs(mix.id).get(0).playlistId);

        // Bulk: the song already there, a new one twice, and one without an id: one is added.
        manager.addSongsToLocalPlaylist(songs(song("a", "Alpha"), song("b", "Beta"), song("b", "Beta"), song("", "Blank")), mix.id, mix.name);
        assertEquals(t(activity, "added_songs_prefix") + "1 " + t(activity, "songs_unit") + t(activity, "to") + "Mix",
                ShadowToast.getTextOfLatestToast());
        // Of the four songs only Beta is new: Alpha is already there, the second Beta repeats the
        // first, and the blank id is skipped, so 1 + 1 = 2 songs, matching the playlist's count.
        assertEquals(2, activity.libraryStore().loadPlaylistSongs(mix.id).size());
        assertEquals(2, activity.libraryStore().loadLocalPlaylists().get(0).songCount);

        // Creating a playlist with two copies of Beta also stores one, and the new playlist is
        // second in the local list.
        manager.createLocalPlaylistAndAddSongs(songs(song("b", "Beta"), song("b", "Beta")), "Solo");
        assertEquals(1, activity.libraryStore().loadLocalPlaylists().get(1).songCount);

        // A server playlist gets a copy on this device only; the local list does not change.
        manager.addSongToPlaylist(song("a", "Alpha"), "srv7", "Server mix", false);
        // Passing false stores one song under srv7 but adds no third local playlist.
        assertEquals(1, activity.libraryStore().loadPlaylistSongs("srv7").size());
        assertEquals(2, activity.libraryStore().loadLocalPlaylists().size());
    }

    @Test
    public void localPlaylistIdsAndNames() {
        MainActivity activity = launch();
        PlaylistDataManager manager = activity.playlistDataManager();
        // The expected id below is built from this time, so the first playlist must be created at
        // the same clock reading.
        long now = System.currentTimeMillis();
        manager.createLocalPlaylist("Mix");
        // Sleeping moves the clock on, so the second Mix gets a different time and therefore a
        // different id; equal names are allowed.
        SystemClock.sleep(5);
        manager.createLocalPlaylist("Mix");
        // A name of only spaces is refused with a toast and adds nothing, leaving two playlists.
        manager.createLocalPlaylist("   ");
        assertEquals(t(activity, "playlist_name_required"), ShadowToast.getTextOfLatestToast());
        List<Playlist> local = activity.libraryStore().loadLocalPlaylists();
        assertEquals("same names are allowed", 2, local.size());
        assertEquals("local_" + AppUtil.md5("Mix|" + now), local.get(0).id);
        assertNotEquals(local.get(0).id, local.get(1).id);
        assertTrue(manager.isLocalPlaylistId(local.get(1).id));
        // The favorites id is not a local one, and neither is an id that only contains local_
        // after a prefix.
        assertFalse(manager.isLocalPlaylistId("__favorites__"));
        assertFalse(manager.isLocalPlaylistId("qqhot:local_1"));

        // A blank rename is ignored; the next one is trimmed to Road.
        manager.renameLocalPlaylist(local.get(1).id, "  ");
        manager.renameLocalPlaylist(local.get(1).id, " Road ");
        assertEquals("Road", activity.libraryStore().loadLocalPlaylists().get(1).name);
        manager.deleteLocalPlaylist("local_missing");
        assertEquals(t(activity, "playlist_not_found"), ShadowToast.getTextOfLatestToast());
        // Deleting a playlist that holds a song also clears its stored songs.
        manager.addSongToPlaylist(song("a", "Alpha"), local.get(0).id, "Mix", true);
        manager.deleteLocalPlaylist(local.get(0).id);
        assertEquals(1, activity.libraryStore().loadLocalPlaylists().size());
        assertTrue(activity.libraryStore().loadPlaylistSongs(local.get(0).id).isEmpty());
    }

    @Test
    public void favoritesListNewestFirstAndRebuiltFromTheLibrary() throws Exception {
        LibraryStore store = new LibraryStore(RuntimeEnvironment.getApplication());
        // The library and the favorite ids are stored before launch, with no stored favorites
        // list.
        store.saveSongs("", songs(song("a", "Alpha"), song("b", "Beta")));
        store.saveFavoriteSongIds(new LinkedHashSet<>(Arrays.asList("b")));
        MainActivity activity = launch();
        // With no current song, toggling the current song's favorite only shows a toast.
        FavoriteManager.toggleCurrentSongFavorite(activity);
        assertEquals(t(activity, "no_song_selected"), ShadowToast.getTextOfLatestToast());

        // Stored ids with no stored list: opening Favorites rebuilds it from the synced songs.
        openPlaylists(activity);
        tap(listRow(activity, t(activity, "favorites")));
        assertEquals("b", store.loadPlaylistSongs("__favorites__").get(0).id);

        // Each toggle of a song that is not yet a favorite adds it at the front, so after a and
        // then c the list starts c, a; Gamma is added even though it is not in the synced library.
        activity.toggleSongFavorite(song("a", "Alpha"));
        activity.toggleSongFavorite(song("c", "Gamma"));
        List<Song> favorites = store.loadPlaylistSongs("__favorites__");
        assertEquals("c", favorites.get(0).id);
        assertEquals("a", favorites.get(1).id);
        // Toggling a again removes it from both the list and the id set, leaving b and c.
        activity.toggleSongFavorite(song("a", "Alpha"));
        assertEquals(2, store.loadPlaylistSongs("__favorites__").size());
        assertEquals("[b, c]", new TreeSet<>(store.loadFavoriteSongIds()).toString());
        // The count is the larger of the stored list and the id set.
        store.savePlaylistSongs("__favorites__", songs(song("c", "Gamma")));
        assertEquals(2, FavoriteManager.buildFavoritesPlaylist(activity).songCount);
    }

    @Test
    public void libraryJsonRoundTrip() throws Exception {
        Song alpha = song("a", "Alpha");
        // Songs go to JSON and back with these fields kept, and the second argument of parseSongs
        // sets each song's playlistId.
        Song back = LibraryJson.parseSongs(LibraryJson.songsToJson(songs(alpha)), "").get(0);
        assertEquals(Arrays.asList(alpha.id, alpha.title, alpha.artist, alpha.album, alpha.suffix, alpha.fileName, alpha.backendSource, "5", "2", "7"),
                Arrays.asList(back.id, back.title, back.artist, back.album, back.suffix, back.fileName, back.backendSource,
                        String.valueOf(back.addedAt), String.valueOf(back.playCount), String.valueOf(back.lastPlayedAt)));
        assertEquals("local_x", LibraryJson.parseSongs(LibraryJson.songsToJson(songs(alpha)), "local_x").get(0).playlistId);
        // A bare entry with only an id and a title gets mp3 as its suffix and its title as its
        // file name.
        Song bare = LibraryJson.parseSongs(new JSONArray("[{\"id\":\"z\",\"title\":\"Zed\"}]")).get(0);
        assertEquals("mp3", bare.suffix);
        assertEquals("Zed", bare.fileName);

        // On the way back, names are trimmed while id, count and source are kept, and a blank name
        // becomes Unknown playlist.
        List<Playlist> playlists = LibraryJson.parsePlaylists(LibraryJson.playlistsToJson(Arrays.asList(
                new Playlist("qqhot:1", "  Hot  ", 9, "qqmusic:hot"), new Playlist("local_1", " ", 0))));
        assertEquals("qqhot:1|Hot|9|qqmusic:hot", playlists.get(0).id + "|" + playlists.get(0).name + "|"
                + playlists.get(0).songCount + "|" + playlists.get(0).backendSource);
        assertEquals("Unknown playlist", playlists.get(1).name);
    }

    @Test
    public void libraryStorePlaylistRules() {
        LibraryStore store = new LibraryStore(RuntimeEnvironment.getApplication());
        // Four entries go in but only two come back, and the first local_1 keeps its name One.
        store.saveLocalPlaylists(Arrays.asList(new Playlist("local_1", "One", 1), new Playlist(" local_1 ", "Again", 2),
                new Playlist("", "Blank", 0), new Playlist("local_1", "Other source", 0, "x")));
        assertEquals(2, store.loadLocalPlaylists().size());
        assertEquals("One", store.loadLocalPlaylists().get(0).name);
        // A server's list saved under profile p1 drops the local_ id and keeps only srv1.
        store.savePlaylists("p1", Arrays.asList(new Playlist("srv1", "Server", 3), new Playlist("local_2", "Stray", 0)));
        assertEquals(1, store.loadServerPlaylists("p1").size());
        // The general playlist list keeps a local_ id as given.
        store.savePlaylists(Arrays.asList(new Playlist("local_1", "Server copy", 5)));
        assertEquals("Server copy", store.loadPlaylists().get(0).name);

        // The empty key is dropped and the rest keep their insertion order.
        store.saveHiddenQQPlaylistKeys(new LinkedHashSet<>(Arrays.asList("b|2", "", "a|1")));
        assertEquals("[b|2, a|1]", store.loadHiddenQQPlaylistKeys().toString());
        // Broken JSON under the stored keys loads as empty lists instead of failing; commit writes
        // it before the reads.
        RuntimeEnvironment.getApplication().getSharedPreferences("navidrome", Context.MODE_PRIVATE).edit()
                .putString("localPlaylistListJson", "{broken").putString("plSongs_local_1", "[1").commit();
        assertTrue(store.loadLocalPlaylists().isEmpty());
        assertTrue(store.loadPlaylistSongs("local_1").isEmpty());
    }
}
