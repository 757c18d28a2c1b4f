/*
 * Runs server profile flows through the system page and its dialogs against two local MusicServer
 * instances, which share the same two songs and the same credentials. It also checks
 * SubsonicBackend directly for token URLs and login errors. A profile id is md5 of URL and user,
 * so the two servers differ only by URL. The type constants select the backend in the editor and
 * also index the Manage Servers rows where profiles are added in that order.
 */
package com.miretor.navidrome;

import static com.miretor.navidrome.AppTestSupport.dialogRoot;
import static com.miretor.navidrome.AppTestSupport.launch;
import static com.miretor.navidrome.AppTestSupport.root;
import static com.miretor.navidrome.AppTestSupport.t;
import static com.miretor.navidrome.AppTestSupport.waitFor;
import static com.miretor.navidrome.AppTestSupport.writeSong;
import static com.miretor.navidrome.ServerTestSupport.PASSWORD;
import static com.miretor.navidrome.ServerTestSupport.USER;
import static com.miretor.navidrome.ServerTestSupport.addServer;
import static com.miretor.navidrome.ServerTestSupport.fillEditor;
import static com.miretor.navidrome.ServerTestSupport.openSystemPage;
import static com.miretor.navidrome.ServerTestSupport.serverRow;
import static com.miretor.navidrome.ServerTestSupport.tap;
import static com.miretor.navidrome.ServerTestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import standin.MusicServer;

/** Server profiles, their test and login, and the rules they rest on, for Subsonic and Jellyfin. */
@RunWith(RobolectricTestRunner.class)
public class ServerProfilesTest {
    /**
     * These backend positions are passed to fillEditor; tests also use them as indexes into names
     * and into profile rows.
     */
    private static final int SUBSONIC = 0;
    private static final int JELLYFIN = 1;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MusicServer server;
    private MusicServer server2;
    private String url;
    /** A second server on the same songs: profiles are told apart by URL and user. */
    private String url2;

    @Before
    public void startServer() throws Exception {
        File music = tmp.newFolder("music");
        writeSong(music, "a.wav", "Morning Light", "Ann Arbor", "Dawn", 1);
        writeSong(music, "b.wav", "Evening Tide", "Ann Arbor", "Dawn", 1);
        server = new MusicServer(music, USER, PASSWORD);
        // start(0) returns the port it bound, which makes up the base URL.
        url = "http://127.0.0.1:" + server.start(0);
        server2 = new MusicServer(music, USER, PASSWORD);
        url2 = "http://127.0.0.1:" + server2.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
        server2.stop();
    }

    /** An empty URL or user keeps the editor open; a full form saves, activates and logs in. */
    @Test
    public void addServerRefusesMissingUrlOrUserThenSavesAndConnects() {
        MainActivity a = launch();
        openSystemPage(a);
        tap(root(a), t(a, "add_server"));
        Dialog editor = ShadowDialog.getLatestDialog();
        // A URL of only spaces counts as missing, like the empty user on the next try.
        fillEditor(a, SUBSONIC, "Home", "  ", USER, PASSWORD);
        assertEquals(t(a, "server_required"), toast());
        fillEditor(a, SUBSONIC, "Home", url, "", PASSWORD);
        assertEquals(t(a, "server_required"), toast());
        assertTrue(editor.isShowing());
        assertTrue(a.serverProfiles.isEmpty());

        // The trailing slash is dropped on save: the row shows the plain url, and the id is md5 of
        // url and user.
        fillEditor(a, SUBSONIC, "Home", url + "/", USER, PASSWORD);
        // The 2 songs are a.wav and b.wav from the shared folder.
        waitFor("connected", () -> serverRow(a, "Home").contains("2 songs ● Connected"));
        assertFalse(editor.isShowing());
        assertTrue(serverRow(a, "Home").contains(url + " · " + USER + "\n"));
        assertEquals(AppUtil.md5(url + "|" + USER), a.activeServerProfileId);
    }

    /**
     * A wrong password is not shown as connected and Test says it fails;
     * after Edit fixes the password, Test says OK and the server connects.
     */
    @Test
    public void wrongPasswordFailsLoginAndTestUntilEditFixesIt() {
        MainActivity a = launch();
        String[] names = {"Sub", "Jelly"};
        for (int type : new int[] {SUBSONIC, JELLYFIN}) {
            String name = names[type];
            // Subsonic uses the first server and Jellyfin the second, so their two profiles get
            // different ids.
            String url = type == SUBSONIC ? this.url : url2;
            openSystemPage(a);
            tap(root(a), t(a, "add_server"));
            fillEditor(a, type, name, url, USER, "wrong");
            waitFor("login failure", () -> toast().startsWith(t(a, "login_failed")));
            assertFalse(serverRow(a, name).contains("Connected"));

            manage(a, type);
            tap(dialogRoot(), t(a, "test"));
            waitFor("test failure", () -> toast().startsWith(t(a, "server_test_failed")));

            manage(a, type);
            tap(dialogRoot(), t(a, "edit"));
            // Edit opens the editor filled with the saved URL.
            assertEquals(url, ServerTestSupport.input(dialogRoot(), t(a, "server_url")).getText().toString());
            fillEditor(a, type, name, url, USER, PASSWORD);
            // Also waits for the song refresh to end before the profiles are counted.
            waitFor(name + " connected", () -> serverRow(a, name).contains("Connected") && !a.songsRefreshInProgress);
            // Edit replaces the profile rather than adding one: one profile after Sub, two after
            // Jelly.
            assertEquals(type + 1, a.serverProfiles.size());

            manage(a, type);
            tap(dialogRoot(), t(a, "test"));
            waitFor("test OK", () -> toast().equals(t(a, "server_ok") + name));
        }
    }

    /** Delete acts on the tapped row, asks first, and Cancel keeps the profile. */
    @Test
    public void manageServersDeletesTheTappedProfileAfterConfirming() {
        MainActivity a = launch();
        addServer(a, SUBSONIC, "Sub", url);
        addServer(a, JELLYFIN, "Jelly", url2);
        String jellyId = a.serverProfiles.get(1).id;

        manage(a, 0);
        tap(dialogRoot(), t(a, "delete"));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button cancels, so both profiles stay.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, a.serverProfiles.size());

        manage(a, 0);
        tap(dialogRoot(), t(a, "delete"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals("Deleted server: Sub", toast());
        assertEquals(1, a.serverProfiles.size());
        // Deleting Sub makes the remaining Jelly profile active.
        assertEquals(jellyId, a.activeServerProfileId);
        // serverRow gives an empty string when no row has that name.
        assertEquals("", serverRow(a, "Sub"));
        // The deletion is also persisted, not only removed from memory.
        assertEquals(1, a.libraryStore().loadServerProfiles().size());
    }

    /** The card's Logout and Login buttons, for a Subsonic and a Jellyfin profile. */
    @Test
    public void serverCardLogsOutAndInAgain() {
        MainActivity a = launch();
        addServer(a, SUBSONIC, "Sub", url);
        addServer(a, JELLYFIN, "Jelly", url2);
        // The first Logout tap acts on Sub only, and Jelly stays connected; the next Logout tap
        // reaches Jelly.
        tap(a.serverListContainer, "Logout");
        assertEquals(t(a, "logged_out"), toast());
        assertFalse(serverRow(a, "Sub").contains("Connected"));
        assertTrue(serverRow(a, "Jelly").contains("Connected"));
        tap(a.serverListContainer, "Logout");
        assertFalse(serverRow(a, "Jelly").contains("Connected"));
        // Login brings back Sub alone; Jelly needs its own Login tap.
        tap(a.serverListContainer, "Login");
        waitFor("login", () -> serverRow(a, "Sub").contains("Connected"));
        assertEquals(t(a, "login_ok"), toast());
        assertTrue(a.loggedIn);
        assertFalse(serverRow(a, "Jelly").contains("Connected"));
        tap(a.serverListContainer, "Login");
        waitFor("login", () -> serverRow(a, "Jelly").contains("Connected"));
    }

    /** Token auth: every Subsonic URL carries a new salt and md5(password + salt), never the password. */
    @Test
    public void subsonicUrlsCarryAFreshTokenInsteadOfThePassword() throws Exception {
        SubsonicBackend backend = new SubsonicBackend(url, USER, PASSWORD);
        // The id is md5 of the file name, matching the server's a.wav.
        Song song = new Song(AppUtil.md5("a.wav"), "Morning Light", "Ann Arbor", "Dawn", "wav", "");
        String first = backend.streamUrl(song);
        String second = backend.streamUrl(song);
        // A fresh salt makes two URLs for the same song differ.
        assertNotEquals(first, second);
        assertFalse(first.contains(PASSWORD));
        for (String streamUrl : new String[] {first, second}) {
            HttpURLConnection conn = (HttpURLConnection) new URL(streamUrl).openConnection();
            assertEquals(200, conn.getResponseCode());
            try (InputStream in = conn.getInputStream()) {
                // Both tokens still work, and each returns the whole file.
                assertEquals(new File(tmp.getRoot(), "music/a.wav").length(), AppUtil.readAll(in).length);
            }
        }
        assertEquals("ok", backend.login().getJSONObject("subsonic-response").getString("status"));
        // Wrong credentials come back as error code 40 inside the response, not as an exception.
        assertEquals(40, new SubsonicBackend(url, USER, "wrong").login()
                .getJSONObject("subsonic-response").getJSONObject("error").getInt("code"));
    }

    /** The end of paging: a sync reads past a full page of 100 albums and stops at the short page. */
    @Test
    public void syncReadsEveryPageOfAlbumsForBothServerTypes() throws Exception {
        File big = tmp.newFolder("big");
        // Each of the 101 songs has its own album, which makes one full page of 100 albums and
        // then a page of 1.
        for (int i = 0; i < 101; i++) {
            writeSong(big, "s" + i + ".wav", "Song " + i, "Artist", "Album " + i, 1);
        }
        MusicServer sub = new MusicServer(big, USER, PASSWORD);
        MusicServer jelly = new MusicServer(big, USER, PASSWORD);
        try {
            MainActivity a = launch();
            addServer(a, SUBSONIC, "Sub", "http://127.0.0.1:" + sub.start(0));
            addServer(a, JELLYFIN, "Jelly", "http://127.0.0.1:" + jelly.start(0));
            assertTrue(serverRow(a, "Sub").contains("101 songs"));
            assertTrue(serverRow(a, "Jelly").contains("101 songs"));
            // 101 albums from each server, cached together, make 202.
            assertEquals(202, a.loadCachedAlbumList().size());
        } finally {
            sub.stop();
            jelly.stop();
        }
    }

    /** Opens Manage Servers and taps the profile row at this index. */
    private static void manage(MainActivity a, int index) {
        openSystemPage(a);
        tap(root(a), t(a, "manage_servers"));
        ListView list = (ListView) ServerTestSupport.find(dialogRoot(), ListView.class);
        // Clicks the laid-out child at the index, passing the index as both position and id.
        list.performItemClick(list.getChildAt(index), index, index);
    }
}
