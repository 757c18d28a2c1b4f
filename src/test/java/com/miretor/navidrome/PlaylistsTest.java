/*
 * End-to-end tests of local playlists through the screens. Every test starts a music server with
 * two songs, logs in to it, then works the Playlists page, the playlist and song action sheets,
 * the rename and delete prompts, and the player's song sheet, checking toasts, status text and
 * what the library store holds. The static helpers open pages, find list rows, and search a view
 * tree for an EditText or a ListView, and PlaylistRulesTest reuses them. Most steps that change
 * the screen are followed by idle, so pending UI work has run before the next check.
 */
package com.miretor.navidrome;

import static com.miretor.navidrome.AppTestSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.MusicServer;

/** Local playlists, driven from the Playlists page and the song sheets. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * Started in setUp and stopped in tearDown for every test.
     */
    private MusicServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        activity = launchLoggedIn(server);
    }

    /** A stand-in music server with two songs, Alpha Song and Beta Song. */
    static MusicServer startServer() throws Exception {
        // The songs go into a new temporary directory; each writeSong call gives a title, an
        // artist, an album and a length argument of 2.
        File music = Files.createTempDirectory("pl-music").toFile();
        writeSong(music, "a.wav", "Alpha Song", "Ann", "First", 2);
        writeSong(music, "b.wav", "Beta Song", "Bob", "Second", 2);
        MusicServer server = new MusicServer(music, "alice", "secret");
        server.start(0);
        return server;
    }

    /**
     * Starts the app with the server's profile stored (lyrics from the songs only, mobile data
     * allowed) and logs in with the server card's button.
     */
    static MainActivity launchLoggedIn(MusicServer server) {
        // Stores one server profile, p1, and makes it active before launch, so the app starts with
        // that server selected; commit writes at once, so the values are in place when the
        // activity reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("navidrome", Context.MODE_PRIVATE).edit()
                .putString("serverProfilesJson", "[{\"id\":\"p1\",\"name\":\"Stand-in\",\"serverBase\":\"" + server.baseUrl()
                        + "\",\"username\":\"alice\",\"password\":\"secret\",\"backendType\":\"SUBSONIC\"}]")
                .putString("activeServerProfileId", "p1")
                .putString("lyrics_source_mode", "EMBEDDED")
                .putBoolean("allowNonWifiCaching", true)
                .commit();
        MainActivity activity = launch();
        // The login button sits on the system page, reached through its content description.
        byDescription(root(activity), t(activity, "system")).performClick();
        idle();
        click(root(activity), "Login");
        // Login and the library sync finish later, so the wait ends only when the app is logged in
        // and both songs are in the cached song list.
        waitFor("login and library sync", () -> activity.loggedIn && activity.loadCachedSongList().size() == 2);
        return activity;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void createEmptyPlaylistRefusesEmptyName() {
        openPlaylists(activity);
        byDescription(root(activity), t(activity, "create_playlist")).performClick();
        idle();
        View sheet = dialogRoot();
        click(sheet, t(activity, "create_local_playlist"));
        // An empty name is refused with a toast, and the sheet stays open for another try.
        assertEquals(t(activity, "playlist_name_required"), ShadowToast.getTextOfLatestToast());
        assertTrue("the sheet stays open", ShadowDialog.getLatestDialog().isShowing());
        // Spaces around the name are trimmed, and the new row shows a count of 0.
        editText(sheet).setText("  Road Trip ");
        click(sheet, t(activity, "create_local_playlist"));
        assertTrue(shows(listRow(activity, "Road Trip"), "0"));
        List<Playlist> local = activity.libraryStore().loadLocalPlaylists();
        assertEquals(1, local.size());
        assertEquals("Road Trip", local.get(0).name);
        // The id is local_ followed by 32 lowercase hex characters.
        assertTrue(local.get(0).id, local.get(0).id.matches("local_[0-9a-f]{32}"));
    }

    @Test
    public void playlistActionsSheetFitsTheKind() {
        createPlaylist("Road Trip");
        // A local playlist's sheet offers rename and delete but no open entry.
        tap(byDescription(listRow(activity, "Road Trip"), t(activity, "more_actions")));
        View sheet = dialogRoot();
        assertTrue(shows(sheet, t(activity, "local_playlist")));
        assertTrue(shows(sheet, t(activity, "rename_playlist")));
        assertTrue(shows(sheet, t(activity, "delete_playlist")));
        assertFalse(shows(sheet, t(activity, "open_playlist")));
        // With no song playing, adding the current song only shows a toast and closes the sheet.
        click(sheet, t(activity, "add_current_song"));
        assertEquals(t(activity, "no_song_selected"), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Making the first cached song a favorite gives Favorites one song; its sheet has no
        // rename, and opening it loads __favorites__ with that song.
        activity.toggleSongFavorite(activity.loadCachedSongList().get(0));
        openPlaylists(activity);
        tap(byDescription(listRow(activity, t(activity, "favorites")), t(activity, "more_actions")));
        assertFalse(shows(dialogRoot(), t(activity, "rename_playlist")));
        click(dialogRoot(), t(activity, "open_playlist"));
        assertEquals("__favorites__", activity.currentPlaylistId);
        assertEquals(1, activity.songs.size());
    }

    @Test
    public void renameOpenLocalPlaylist() {
        createPlaylist("Road Trip");
        tap(listRow(activity, "Road Trip"));
        // Manage playlist is found by its content description on the open playlist's page.
        tap(byDescription(root(activity), "Manage playlist"));
        click(dialogRoot(), t(activity, "rename_playlist"));
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText name = editText(prompt.getWindow().getDecorView());
        // The rename prompt starts with the current name filled in.
        assertEquals("Road Trip", name.getText().toString());
        name.setText("Night Drive");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After renaming, the page title, the status line, the sheet and the list row all use the
        // new name.
        assertEquals("Night Drive", activity.libraryTitleText.getText().toString());
        assertEquals(t(activity, "renamed_playlist") + "Night Drive", activity.statusText.getText().toString());
        tap(byDescription(root(activity), "Manage playlist"));
        assertTrue("the sheet names it anew", shows(dialogRoot(), "Night Drive"));
        activity.libraryBackButton.performClick();
        assertNotNull(listRow(activity, "Night Drive"));
    }

    @Test
    public void deleteLocalPlaylistAsksFirst() {
        createPlaylist("Road Trip");
        tap(byDescription(listRow(activity, "Road Trip"), t(activity, "more_actions")));
        click(dialogRoot(), t(activity, "delete_playlist"));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shows(confirm.getWindow().getDecorView(), "Road Trip"));
        // Cancelling keeps the playlist; only the positive button deletes it.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, activity.libraryStore().loadLocalPlaylists().size());

        tap(byDescription(listRow(activity, "Road Trip"), t(activity, "more_actions")));
        click(dialogRoot(), t(activity, "delete_playlist"));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.libraryStore().loadLocalPlaylists().isEmpty());
        // After deletion the Playlists section stays shown and the row is gone.
        assertEquals(MainActivity.LibrarySection.PLAYLISTS, activity.librarySection);
        assertFalse(shows(activity.libraryListView, "Road Trip"));
        assertEquals(t(activity, "deleted_playlist_status"), activity.statusText.getText().toString());
    }

    @Test
    public void addSongFromSongActionsAndFromPlayer() {
        openSongs(activity);
        tap(byDescription(listRow(activity, "Alpha Song"), t(activity, "more_actions")));
        click(dialogRoot(), t(activity, "add_playlist"));
        // Creating a new playlist from the song's sheet both makes the playlist and adds Alpha
        // Song to it.
        click(dialogRoot(), t(activity, "create_new_local_playlist"));
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        editText(prompt.getWindow().getDecorView()).setText("Road Trip");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Alpha Song added to Road Trip", ShadowToast.getTextOfLatestToast());

        tap(listRow(activity, "Beta Song"));
        // Tapping the row starts playback; the wait covers the moment the current song is set.
        waitFor("Beta Song playing", () -> activity.currentSong != null && "Beta Song".equals(activity.currentSong.title));
        activity.miniSettingsButton.performClick();
        idle();
        click(dialogRoot(), t(activity, "song"));
        click(dialogRoot(), t(activity, "add_playlist"));
        // The player's sheet lists local playlists by the local_prefix label plus the name;
        // picking Road Trip adds Beta Song.
        pickInList(dialogRoot(), t(activity, "local_prefix") + "Road Trip");
        assertEquals("Beta Song added to Road Trip", ShadowToast.getTextOfLatestToast());

        openPlaylists(activity);
        // The playlist now shows 2 and keeps its songs in the order they were added.
        assertTrue(shows(listRow(activity, "Road Trip"), "2"));
        List<Song> stored = activity.libraryStore().loadPlaylistSongs(activity.libraryStore().loadLocalPlaylists().get(0).id);
        assertEquals("Alpha Song", stored.get(0).title);
        assertEquals("Beta Song", stored.get(1).title);
    }

    @Test
    public void removeSongFromLocalPlaylist() {
        createPlaylist("Road Trip");
        String id = activity.libraryStore().loadLocalPlaylists().get(0).id;
        // Both cached songs are added through the manager directly, without the sheets.
        activity.playlistDataManager().addSongsToLocalPlaylist(activity.loadCachedSongList(), id, "Road Trip");
        openPlaylists(activity);
        tap(listRow(activity, "Road Trip"));
        waitFor("playlist songs", () -> activity.songs.size() == 2);
        tap(byDescription(listRow(activity, "Alpha Song"), t(activity, "more_actions")));
        // Removing updates the open list, the stored songs and the playlist's count, each down to
        // one.
        click(dialogRoot(), t(activity, "remove_playlist"));
        assertEquals("Alpha Song removed from playlist", ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.songs.size());
        assertEquals(1, activity.libraryStore().loadPlaylistSongs(id).size());
        assertEquals(1, activity.libraryStore().loadLocalPlaylists().get(0).songCount);
    }

    // ---- helpers ----

    static void openPlaylists(MainActivity activity) {
        // Each opener goes home first, so it works from whatever page is showing.
        activity.showHome();
        idle();
        click(root(activity), t(activity, "browse_lists"));
    }

    static void openSongs(MainActivity activity) {
        activity.showHome();
        idle();
        click(root(activity), t(activity, "all_tracks"));
        // Returns only once both songs are listed.
        waitFor("songs listed", () -> activity.songs.size() == 2);
    }

    /**
     * Creates a playlist through the create sheet, leaving the Playlists page showing.
     */
    private void createPlaylist(String name) {
        openPlaylists(activity);
        byDescription(root(activity), t(activity, "create_playlist")).performClick();
        idle();
        View sheet = dialogRoot();
        editText(sheet).setText(name);
        click(sheet, t(activity, "create_local_playlist"));
    }

    /** The row of the library list that shows the text. */
    static View listRow(MainActivity activity, String text) {
        // Only rows laid out as children are searched, so a row scrolled out of view is not found;
        // idle first lets the list finish updating.
        idle();
        ListView list = activity.libraryListView;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        // fail throws, so the null return is never reached.
        fail("no list row shows \"" + text + "\"");
        return null;
    }

    static void tap(View view) {
        // A missing view fails the test here, before the click.
        assertNotNull(view);
        view.performClick();
        idle();
    }

    static EditText editText(View root) {
        // Depth-first search that returns the first EditText in the tree, or null if there is
        // none.
        if (root instanceof EditText) return (EditText) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = editText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The same depth-first search as editText, for a ListView.
     */
    private static ListView listView(View root) {
        if (root instanceof ListView) return (ListView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = listView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the row of the sheet's list whose label is text. */
    static void pickInList(View sheet, String text) {
        ListView list = listView(sheet);
        // Matches against the adapter's items rather than the row views, so a row that is not laid
        // out can still be picked; performItemClick is given no view.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Fails when no item's text equals the label exactly.
        fail("no row \"" + text + "\" in the sheet's list");
    }
}
