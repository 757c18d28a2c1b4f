/*
 * Runs every test twice, once with the first server profile of type 0 and once of type 1, the
 * second profile always taking the other type. Before each test two MusicServers start on
 * temporary folders: the first holds three songs and a Road Trip playlist, the second a song of
 * its own, a Quiet playlist and a Morning Light matching the first server's. Tests open library
 * tiles, refresh and search, then compare the row titles and the title bar with the merged library
 * of both servers.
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
import static com.miretor.navidrome.ServerTestSupport.openTile;
import static com.miretor.navidrome.ServerTestSupport.rows;
import static com.miretor.navidrome.ServerTestSupport.serverRow;
import static com.miretor.navidrome.ServerTestSupport.tap;
import static com.miretor.navidrome.ServerTestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import standin.MusicServer;

/**
 * Songs, Albums, Playlists, refreshing and search against two stand-in servers: "First" (the
 * active profile, of the type under test) and "Second" (the other type), each with songs and a
 * playlist of its own.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LibraryBrowseTest {
    @Parameters(name = "active type {0}")
    public static Collection<Object[]> types() {
        // Each int becomes the constructor's type and shows in the run's label.
        return Arrays.asList(new Object[][] {{0}, {1}});
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final int type;
    private File secondDir;
    private MusicServer first;
    private MusicServer second;
    /**
     * Kept so the second server can be restarted on the same port after its folder changes.
     */
    private int secondPort;
    private MainActivity a;

    public LibraryBrowseTest(int type) {
        this.type = type;
    }

    @Before
    public void startServers() throws Exception {
        File firstDir = tmp.newFolder("first");
        writeSong(firstDir, "morning.wav", "Morning Light", "Ann Arbor", "Dawn", 1);
        writeSong(firstDir, "evening.wav", "Evening Tide", "Ann Arbor", "Dawn", 1);
        writeSong(firstDir, "cafe.wav", "Café Noir", "Bo Diddle", "Night", 1);
        Files.write(new File(firstDir, "Road Trip.m3u").toPath(), "evening.wav\ncafe.wav\n".getBytes(StandardCharsets.UTF_8));
        secondDir = tmp.newFolder("second");
        writeSong(secondDir, "rain.wav", "Rain Song", "Cy Young", "Storm", 1);
        // Same title, artist and album as a first-server song, so the merged Songs list must show
        // it once.
        writeSong(secondDir, "morning.wav", "Morning Light", "Ann Arbor", "Dawn", 1);
        Files.write(new File(secondDir, "Quiet.m3u").toPath(), "rain.wav\n".getBytes(StandardCharsets.UTF_8));
        first = new MusicServer(firstDir, USER, PASSWORD);
        second = new MusicServer(secondDir, USER, PASSWORD);
        String firstUrl = "http://127.0.0.1:" + first.start(0);
        secondPort = second.start(0);
        a = launch();
        addServer(a, type, "First", firstUrl);
        // 1 - type gives the other type: 1 when type is 0, 0 when it is 1.
        addServer(a, 1 - type, "Second", "http://127.0.0.1:" + secondPort);
    }

    @After
    public void stopServers() {
        first.stop();
        second.stop();
    }

    /** Songs lists every server's synced songs, a song on both servers once. */
    @Test
    public void songsTileListsEveryServersSongsOnce() {
        openTile(a, t(a, "songs"));
        // Four rows from five songs, in title order, with Morning Light listed once.
        assertEquals(Arrays.asList("Café Noir", "Evening Tide", "Morning Light", "Rain Song"), rows(a));
        assertEquals(t(a, "songs") + " (4)", a.libraryTitleText.getText().toString());
    }

    /** The refresh button on Songs syncs again and shows what changed on a server. */
    @Test
    public void refreshButtonSyncsWhatChangedOnTheServers() throws Exception {
        // The second server is restarted on its port with a new song, so only a fresh sync can see
        // it.
        second.stop();
        writeSong(secondDir, "sun.wav", "Sun Song", "Cy Young", "Storm", 1);
        second = new MusicServer(secondDir, USER, PASSWORD);
        second.start(secondPort);
        openTile(a, t(a, "songs"));
        // Before the refresh the list still shows the four synced songs.
        assertEquals(4, rows(a).size());
        a.libraryRefreshButton.performClick();
        waitFor("sync", () -> rows(a).contains("Sun Song"));
        assertEquals(5, rows(a).size());
        // The Second server's row now counts its three songs.
        assertTrue(serverRow(a, "Second").contains("3 songs"));
    }

    /** Albums lists the synced albums; an album of the active server opens with its songs. */
    @Test
    public void albumsTileListsAlbumsAndOpensOne() {
        openTile(a, t(a, "albums"));
        // Albums may load after the tile opens, so the wait needs both the ALBUMS section and some
        // rows.
        waitFor("albums", () -> a.librarySection == MainActivity.LibrarySection.ALBUMS && !rows(a).isEmpty());
        assertTrue(rows(a).containsAll(Arrays.asList("Dawn", "Night", "Storm")));
        clickRow(a, "Dawn");
        waitFor("album songs", () -> rows(a).size() == 2);
        // Dawn opens with two songs in title order and the title bar takes the album name.
        assertEquals(Arrays.asList("Evening Tide", "Morning Light"), rows(a));
        assertEquals("Dawn", a.libraryTitleText.getText().toString());
    }

    /** A search of the servers only on Albums narrows the album list instead of listing songs. */
    @Test
    public void serverSearchOnAlbumsNarrowsTheAlbumList() {
        openTile(a, t(a, "albums"));
        waitFor("albums", () -> a.librarySection == MainActivity.LibrarySection.ALBUMS && rows(a).contains("Night"));
        byDescription(root(a), t(a, "search")).performClick();
        AppTestSupport.idle();
        ((CheckBox) AppTestSupport.texts(dialogRoot(), t(a, "servers")).get(0)).setChecked(true);
        ((CheckBox) AppTestSupport.texts(dialogRoot(), "QQ Music").get(0)).setChecked(false);
        ServerTestSupport.input(dialogRoot(), t(a, "search_hint")).setText("night");
        tap(dialogRoot(), t(a, "search"));
        AppTestSupport.idle();
        assertEquals(MainActivity.LibrarySection.ALBUMS, a.librarySection);
        // The section stays Albums and lists only the album matching night.
        assertEquals(Arrays.asList("Night"), rows(a));
    }

    /** Refreshing Playlists lists both servers' playlists; each opens from its server. */
    @Test
    public void playlistsTileListsAndOpensEveryServersPlaylists() {
        openTile(a, t(a, "playlists"));
        // Playlists appear after a refresh, one from each server.
        a.libraryRefreshButton.performClick();
        waitFor("playlists", () -> rows(a).size() == 2);
        assertTrue(rows(a).containsAll(Arrays.asList("Road Trip", "Quiet")));
        // Quiet belongs to the second server, not the active one, and still opens with its song.
        clickRow(a, "Quiet");
        waitFor("Quiet songs", () -> rows(a).equals(Arrays.asList("Rain Song")));
        // Back returns to the playlist list before the other playlist is opened.
        a.libraryBackButton.performClick();
        AppTestSupport.idle();
        clickRow(a, "Road Trip");
        waitFor("Road Trip songs", () -> rows(a).equals(Arrays.asList("Café Noir", "Evening Tide")));
    }

    /**
     * A query that no synced song holds as a whole is sent to the active server, which
     * matches its words across fields (a space and a non-ASCII letter in the term).
     */
    @Test
    public void searchAsksTheServerWhenTheCacheHasNoMatch() {
        openTile(a, t(a, "songs"));
        byDescription(root(a), t(a, "search")).performClick();
        AppTestSupport.idle();
        CheckBox servers = (CheckBox) AppTestSupport.texts(dialogRoot(), t(a, "servers")).get(0);
        CheckBox qq = (CheckBox) AppTestSupport.texts(dialogRoot(), "QQ Music").get(0);
        servers.setChecked(false);
        qq.setChecked(false);
        // With both sources unticked the search is refused with a toast asking for a source.
        tap(dialogRoot(), t(a, "search"));
        assertEquals(t(a, "select_search_source"), toast());

        byDescription(root(a), t(a, "search")).performClick();
        AppTestSupport.idle();
        ((CheckBox) AppTestSupport.texts(dialogRoot(), t(a, "servers")).get(0)).setChecked(true);
        ServerTestSupport.input(dialogRoot(), t(a, "search_hint")).setText("café bo");
        tap(dialogRoot(), t(a, "search"));
        waitFor("results", () -> a.isSearchResultsView());
        List<String> found = rows(a);
        assertEquals(Arrays.asList("Café Noir"), found);
        // The row's item text also carries the artist, Bo Diddle.
        assertTrue(String.valueOf(a.adapter.getItem(0)).contains("Bo Diddle"));
        // The title bar shows the search prefix, the query and the result count in brackets.
        assertEquals(t(a, "search_prefix") + "café bo (1)", a.libraryTitleText.getText().toString());
    }
}
