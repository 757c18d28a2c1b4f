/*
 * Checks the song list's tools against two local music servers started from temporary folders:
 * three songs for the Subsonic profile "Sub" and two for the Jellyfin profile "Jelly". Before each
 * test, setup writes the songs, starts both servers, adds both profiles through the System page
 * and waits for each to connect and sync, then opens the Songs tile. Both servers are stopped
 * after every test. The tests play songs, open tiles, tap menus and dialogs, and compare the row
 * titles from ServerTestSupport.rows with expected lists.
 */
package com.miretor.navidrome;

import static com.miretor.navidrome.AppTestSupport.byDescription;
import static com.miretor.navidrome.AppTestSupport.dialogRoot;
import static com.miretor.navidrome.AppTestSupport.launch;
import static com.miretor.navidrome.AppTestSupport.root;
import static com.miretor.navidrome.AppTestSupport.t;
import static com.miretor.navidrome.AppTestSupport.waitFor;
import static com.miretor.navidrome.AppTestSupport.writeSong;
import static com.miretor.navidrome.ServerTestSupport.PASSWORD;
import static com.miretor.navidrome.ServerTestSupport.USER;
import static com.miretor.navidrome.ServerTestSupport.addServer;
import static com.miretor.navidrome.ServerTestSupport.clickRow;
import static com.miretor.navidrome.ServerTestSupport.openSystemPage;
import static com.miretor.navidrome.ServerTestSupport.openTile;
import static com.miretor.navidrome.ServerTestSupport.rows;
import static com.miretor.navidrome.ServerTestSupport.tap;
import static com.miretor.navidrome.ServerTestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import java.io.File;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import standin.MusicServer;

/** The song list's tools on the songs synced from a Subsonic server ("Sub") and a Jellyfin one ("Jelly"). */
@RunWith(RobolectricTestRunner.class)
public class SongListToolsTest {
    /**
     * All five titles in title order, as the unsorted, unfiltered Songs list shows them here.
     */
    private static final java.util.List<String> ALL =
            Arrays.asList("Café Noir", "Evening Tide", "Morning Light", "Rain Song", "Sun Song");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MusicServer sub;
    private MusicServer jelly;
    private MainActivity a;

    @Before
    public void startServers() throws Exception {
        File subDir = tmp.newFolder("sub");
        // Ann Arbor has three songs across both servers, Bo Diddle and Cy Young one each; the
        // discovery, artist, sort and search tests rely on these counts.
        writeSong(subDir, "morning.wav", "Morning Light", "Ann Arbor", "Dawn", 1);
        writeSong(subDir, "evening.wav", "Evening Tide", "Ann Arbor", "Dawn", 1);
        writeSong(subDir, "cafe.wav", "Café Noir", "Bo Diddle", "Night", 1);
        File jellyDir = tmp.newFolder("jelly");
        writeSong(jellyDir, "rain.wav", "Rain Song", "Cy Young", "Storm", 1);
        writeSong(jellyDir, "sun.wav", "Sun Song", "Ann Arbor", "Storm", 1);
        sub = new MusicServer(subDir, USER, PASSWORD);
        jelly = new MusicServer(jellyDir, USER, PASSWORD);
        // Lyrics from local files only: no lyrics API is asked while songs play.
        RuntimeEnvironment.getApplication().getSharedPreferences("navidrome", 0).edit()
                .putString("lyrics_source_mode", "EMBEDDED").commit();
        a = launch();
        // Type 0 adds a Subsonic profile and 1 a Jellyfin one. The URL uses the port each server's
        // start returns, and addServer waits until the row reads Connected and the song refresh is
        // done.
        addServer(a, 0, "Sub", "http://127.0.0.1:" + sub.start(0));
        addServer(a, 1, "Jelly", "http://127.0.0.1:" + jelly.start(0));
        openSystemPage(a);
        // Clicks allowNonWifiCachingBox on the System page; the cache tests below wait for a
        // played song to be cached.
        a.allowNonWifiCachingBox.performClick();
        openTile(a, t(a, "songs"));
    }

    @After
    public void stopServers() {
        sub.stop();
        jelly.stop();
    }

    private void play(String title) {
        clickRow(a, title);
        // Waits until the player runs and currentSong is the tapped title, not just any song.
        waitFor("playing " + title, () -> a.player != null && a.player.isPlaying()
                && a.currentSong != null && title.equals(a.currentSong.title));
    }

    /** A played song shows in History; the Songs list around it stays whole. */
    @Test
    public void historyListsThePlayedSong() {
        play("Rain Song");
        // Playing must not change the Songs list: all five rows stay.
        assertEquals(ALL, rows(a));
        openTile(a, t(a, "history"));
        waitFor("history", () -> rows(a).equals(Arrays.asList("Rain Song")));
    }

    /** Discovery lists artists and opens one; its mode button cycles the modes. */
    @Test
    public void discoveryListsArtistsAndOpensOne() {
        openTile(a, t(a, "discovery"));
        // Three artists: Ann Arbor, Bo Diddle and Cy Young.
        waitFor("artists", () -> rows(a).size() == 3);
        // Ann Arbor comes first with 3 songs, two from Sub and one from Jelly.
        assertEquals("Ann Arbor - 3 song(s)", rows(a).get(0));
        clickRow(a, "Cy Young - 1 song(s)");
        assertEquals(Arrays.asList("Rain Song"), rows(a));
        a.libraryBackButton.performClick();
        waitFor("artists", () -> rows(a).size() == 3);
        // One click moves the mode button from its first mode to recent.
        a.libraryModeButton.performClick();
        AppTestSupport.idle();
        assertEquals(t(a, "recent"), a.libraryModeButton.getText().toString());
    }

    /** The artist under the playing song lists that artist's songs from every server. */
    @Test
    public void artistOfThePlayingSongListsTheirSongs() {
        play("Morning Light");
        // Tapping the mini player's artist opens a list titled with that artist. It holds Ann
        // Arbor's songs from both servers, including Jelly's Sun Song.
        a.compactArtistText.performClick();
        waitFor("artist songs", () -> "Ann Arbor".equals(a.libraryTitleText.getText().toString()));
        assertEquals(Arrays.asList("Evening Tide", "Morning Light", "Sun Song"), rows(a));
    }

    /** Sorting Songs by artist reorders the list and is kept for the next visit. */
    @Test
    public void sortByArtistIsAppliedAndKept() {
        a.librarySortButton.performClick();
        AppTestSupport.idle();
        tap(dialogRoot(), t(a, "sort_artist"));
        // Grouped by artist (Ann Arbor, Bo Diddle, Cy Young), with each artist's songs in title
        // order.
        java.util.List<String> byArtist = Arrays.asList("Evening Tide", "Morning Light", "Sun Song", "Café Noir", "Rain Song");
        assertEquals(byArtist, rows(a));
        // Reopening the Songs tile keeps the artist order.
        openTile(a, t(a, "songs"));
        assertEquals(byArtist, rows(a));
    }

    /** Unticking a server in the source filter hides its songs. */
    @Test
    public void sourceFilterHidesAnUntickedServer() {
        // Café Noir, a Sub song, is playing, and the song menu's source row reads ": Sub".
        play("Café Noir");
        byDescription(root(a), t(a, "more")).performClick();
        AppTestSupport.idle();
        tap(dialogRoot(), t(a, "song"));
        tap(dialogRoot(), t(a, "song_source") + ": Sub");
        CheckBox jellyBox = (CheckBox) AppTestSupport.texts(dialogRoot(), "Jelly (Jellyfin)").get(0);
        // Jelly's box counts its two songs; unticking it and applying leaves only Sub's three.
        assertEquals("Jelly (Jellyfin) — 2 songs", jellyBox.getText().toString());
        jellyBox.performClick();
        tap(dialogRoot(), t(a, "apply"));
        assertEquals(Arrays.asList("Café Noir", "Evening Tide", "Morning Light"), rows(a));
    }

    /** "Cached only" shows the song that playing cached, and "All" everything again. */
    @Test
    public void cachedOnlyToggleShowsTheCachedSong() {
        play("Evening Tide");
        waitFor("cached", () -> a.cacheManager().isSongCached(a.currentSong));
        // The mode button starts at all. One click switches to cached and lists only the cached
        // Evening Tide, and a second click shows all five again.
        assertEquals(t(a, "all"), a.libraryModeButton.getText().toString());
        a.libraryModeButton.performClick();
        AppTestSupport.idle();
        assertEquals(t(a, "cached"), a.libraryModeButton.getText().toString());
        assertEquals(Arrays.asList("Evening Tide"), rows(a));
        a.libraryModeButton.performClick();
        AppTestSupport.idle();
        assertEquals(ALL, rows(a));
    }

    /** A long press in the Cache Manager picks the song; the Songs list's actions sheet, whose row it reuses, stays shut. */
    @Test
    public void longPressInCacheManagerOnlySelectsTheSong() {
        play("Evening Tide");
        waitFor("cached", () -> a.cacheManager().isSongCached(a.currentSong));
        openSystemPage(a);
        tap(root(a), t(a, "cache_manager"));
        assertEquals(Arrays.asList("Evening Tide"), rows(a));
        // The latest dialog is kept so the check below can tell that the long press opened none.
        Dialog before = ShadowDialog.getLatestDialog();
        AppTestSupport.longPress(a.libraryListView.getChildAt(0));
        // The long press selects the row, which enables delete-selected.
        assertTrue(a.cacheDeleteSelectedButton.isEnabled());
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    /** Tapped search results go, after "+", into a new local playlist. */
    @Test
    public void pickedSearchResultsGoToANewLocalPlaylist() {
        byDescription(root(a), t(a, "search")).performClick();
        AppTestSupport.idle();
        // The query "ann" matches Ann Arbor's three songs through their artist.
        ServerTestSupport.input(dialogRoot(), t(a, "search_hint")).setText("ann");
        tap(dialogRoot(), t(a, "search"));
        waitFor("results", () -> a.isSearchResultsView());
        assertEquals(Arrays.asList("Evening Tide", "Morning Light", "Sun Song"), rows(a));
        View create = byDescription(root(a), t(a, "create_playlist"));
        // With nothing picked, "+" only shows a toast.
        create.performClick();
        assertEquals(t(a, "select_songs_first"), toast());

        // Row taps in the results view pick songs; the sheet then counts 2 selected.
        clickRow(a, "Morning Light");
        clickRow(a, "Sun Song");
        create.performClick();
        AppTestSupport.idle();
        assertTrue(AppTestSupport.shows(dialogRoot(), "2 " + t(a, "selected")));
        tap(dialogRoot(), t(a, "create_new_local_playlist"));
        // The name dialog is the latest alert, and the first EditText in its window gets the name.
        android.app.AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ServerTestSupport.find(nameDialog.getWindow().getDecorView(), EditText.class)).setText("Picks");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertTrue(toast().endsWith("Picks"));

        openTile(a, t(a, "playlists"));
        clickRow(a, "Picks");
        // The new playlist holds just the two picked songs.
        assertEquals(Arrays.asList("Morning Light", "Sun Song"), rows(a));
    }
}
