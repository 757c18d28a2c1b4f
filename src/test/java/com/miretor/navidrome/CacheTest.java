/*
 * Drives MainActivity end to end under Robolectric against a local MusicServer that serves three
 * WAV songs and a Road Trip playlist, checking how songs get cached: mobile-data permission,
 * caching while playing, single and playlist downloads, the Downloads page, restoring a stored
 * task, the Cache Manager and Clear cache. Each test logs in through the System page's add-server
 * sheet, then taps rows and dialog buttons by their translated texts and waits on status lines.
 * Background work is made predictable by filling the activity's executor with tasks that block on
 * a CountDownLatch, so a test can inspect a download before its worker runs and then release it.
 */
package com.miretor.navidrome;

import static com.miretor.navidrome.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import standin.MusicServer;

/** Mobile data, auto-cache, downloads, the downloads page, restore, cache manager, clear cache. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * A fresh folder per test, so a song file one test deletes is present again in the next.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Kept so a test can delete a song file and restart the server over the same folder.
     */
    private File music;
    private MusicServer server;
    /**
     * Port the server first bound; tests that replace the server restart it on this port so the
     * server URL saved at login still reaches it.
     */
    private int port;

    @Before
    public void setUp() throws Exception {
        music = tmp.newFolder("music");
        // Alpha is later expected to play for 3000 ms, so the last argument is the length in
        // seconds; Bravo is the long one at 60.
        writeSong(music, "a.wav", "Alpha", "Ann", "First", 3);
        writeSong(music, "b.wav", "Bravo", "Ann", "First", 60);
        writeSong(music, "c.wav", "Charlie", "Bob", "Second", 3);
        // The playlist order Alpha, Bravo, Charlie is the order the playlist tests expect: Alpha
        // downloading first while Charlie is still pending.
        Files.write(new File(music, "Road Trip.m3u").toPath(), "a.wav\nb.wav\nc.wav\n".getBytes(StandardCharsets.UTF_8));
        server = new MusicServer(music, "alice", "secret");
        // Port 0 lets the server choose a free port, which start returns.
        port = server.start(0);
        // Lyrics come from the songs' own tags, so playing never asks a lyrics API.
        RuntimeEnvironment.getApplication().getSharedPreferences("navidrome", Context.MODE_PRIVATE).edit()
                .putString("lyrics_source_mode", "EMBEDDED").commit();
    }

    @After
    public void tearDown() {
        // Stops whichever server the test started last, since several tests replace the server
        // field mid-test.
        server.stop();
    }

    @Test
    public void mobileDataBoxAndWifiAllowDownloads() {
        MainActivity a = launchAndLogin();
        openSongs(a);
        longPress(a, "Alpha");
        // Without the mobile-data permission this action opens a permission dialog instead of
        // downloading at once.
        click(dialogRoot(), t(a, "download_song"));
        // Robolectric's network is cellular: the download waits for permission, and Allow retries it.
        assertTrue(shows(dialogRoot(), t(a, "mobile_data_download_message")));
        assertFalse(cached(a, "Alpha"));
        clickExact(dialogRoot(), t(a, "allow_mobile_data"));
        waitFor("Alpha downloaded", () -> cached(a, "Alpha"));
        // Allowing in the dialog also ticks the System page box, so the permission is kept rather
        // than granted for one download only.
        CheckBox box = a.allowNonWifiCachingBox;
        assertTrue(box.isChecked());
        // Unticking on the System page blocks again; Wi-Fi needs no permission.
        byDescription(root(a), t(a, "system")).performClick();
        click(root(a), t(a, "allow_mobile_data"));
        assertFalse(box.isChecked());
        assertFalse(a.canCacheSongNow());
        // The network is switched to Wi-Fi in both the legacy active NetworkInfo and the
        // capabilities of the active network, so the check sees Wi-Fi whichever of the two it
        // reads.
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        assertTrue(a.canCacheSongNow());
        // The choice is kept for the next start.
        click(root(a), t(a, "allow_mobile_data"));
        // A newly launched activity shows the box ticked again, so the setting is stored, not only
        // held by the old activity.
        assertTrue(launch().allowNonWifiCachingBox.isChecked());
    }

    @Test
    public void playingASongCachesIt() {
        MainActivity a = launchAndLogin();
        allowMobileData(a);
        openSongs(a);
        tap(a, "Bravo");
        waitFor("Bravo cached while playing", () -> cached(a, "Bravo"));
        waitFor("cache cell", () -> a.playerCacheStatusText.getText().toString().equals(t(a, "cached")));
        // No .part file is left beside the cached song once caching has finished.
        assertFalse(new File(file(a, "Bravo").getPath() + ".part").exists());
        // Only the played song is cached; its neighbours in the list are not fetched.
        assertFalse(cached(a, "Alpha"));
    }

    @Test
    public void downloadOneSongThenPlayItFromItsFile() {
        MainActivity a = launchAndLogin();
        allowMobileData(a);
        openSongs(a);
        longPress(a, "Alpha");
        click(dialogRoot(), t(a, "download_song"));
        // The status line is the downloaded_count text, the count, a space and the songs unit; one
        // song here.
        waitFor("downloaded", () -> status(a).equals(t(a, "downloaded_count") + "1 " + t(a, "songs_unit")));
        assertTrue(cached(a, "Alpha"));
        // Offered again, the action says Downloaded and only toasts.
        longPress(a, "Alpha");
        // Once the song is cached, the sheet shows the downloaded text where download_song was.
        click(dialogRoot(), t(a, "downloaded"));
        assertEquals(t(a, "already_downloaded"), ShadowToast.getTextOfLatestToast());
        // With the server gone, the song still plays, from its cached file.
        server.stop();
        tap(a, "Alpha");
        waitFor("playing", () -> a.player != null && a.player.isPlaying());
        assertEquals(file(a, "Alpha").getAbsolutePath(), a.player.getCurrentMediaItem().localConfiguration.uri.getPath());
        assertEquals(3000, a.player.getDuration(), 50);
    }

    @Test
    public void downloadWholePlaylistWithProgress() throws Exception {
        MainActivity a = launchAndLogin();
        allowMobileData(a);
        openRoadTrip(a);
        // Returns with the scan done and the worker still blocked, so the Downloads page can be
        // checked at 0 of 3.
        CountDownLatch worker = startPlaylistDownloadHeld(a);
        assertEquals(MainActivity.SongViewContext.DOWNLOADS, a.currentSongViewContext);
        // The status joins the playlist name, a middle dot and done over total.
        assertEquals("Road Trip · 0/3", a.downloadsStatusText.getText().toString());
        assertEquals(t(a, "downloading"), rowStatus(a, "Alpha"));
        assertEquals(t(a, "pending"), rowStatus(a, "Charlie"));
        // Opening the latch ends the held tasks, so the queued worker can take a thread and fetch
        // all three songs.
        worker.countDown();
        waitFor("all downloaded", () -> status(a).equals(t(a, "downloaded_count") + "3 " + t(a, "songs_unit")));
        assertTrue(cached(a, "Alpha") && cached(a, "Bravo") && cached(a, "Charlie"));
        assertEquals(t(a, "no_active_downloads"), a.downloadsStatusText.getText().toString());
        // Asked again, nothing is left to fetch.
        openPlaylists(a);
        playlistActions(a, "Road Trip");
        click(dialogRoot(), t(a, "download_all_songs"));
        // A second Download all finds every song cached, reports none to fetch and leaves no
        // playlist task active.
        waitFor("nothing left", () -> status(a).equals(t(a, "no_downloadable_songs_in") + "Road Trip"));
        assertFalse(a.playlistCacheTaskActive);
    }

    @Test
    public void playlistTaskCountsSkippedAndFailedSongsAsDone() throws Exception {
        MainActivity a = launchAndLogin();
        allowMobileData(a);
        openRoadTrip(a);
        // The server loses Charlie after the playlist was read: its stream answers 404.
        server.stop();
        // Deleting c.wav after the playlist's songs were stored means the app still queues
        // Charlie, but the restarted server cannot stream it.
        assertTrue(new File(music, "c.wav").delete());
        server = new MusicServer(music, "alice", "secret");
        server.start(port);
        CountDownLatch worker = startPlaylistDownloadHeld(a);
        // Tapping a pending row skips it.
        rowView(a, "Bravo").performClick();
        idle();
        assertEquals(t(a, "skipped"), rowStatus(a, "Bravo"));
        worker.countDown();
        // Alpha downloaded, Bravo skipped and Charlie failed all count toward 3 done, with Charlie
        // also reported as 1 failed.
        waitFor("task end", () -> status(a).equals(t(a, "downloaded_count") + "3 " + t(a, "songs_unit")
                + ", 1" + t(a, "failed_count_suffix")));
        assertTrue(cached(a, "Alpha"));
        assertFalse(cached(a, "Bravo") || cached(a, "Charlie"));
        // Exactly one file, Alpha's, is in music_cache, so the skipped and the failed song leave
        // nothing there.
        assertEquals(1, new File(a.getFilesDir(), "music_cache").list().length);
    }

    @Test
    public void cancellingTheRunningSongMidDownloadGoesOnWithTheNext() throws Exception {
        MainActivity a = launchAndLogin();
        allowMobileData(a);
        openRoadTrip(a);
        CountDownLatch worker = startPlaylistDownloadHeld(a);
        // The server is slow: it takes the request for Alpha's audio and has not answered yet.
        server.stop();
        // A bare ServerSocket on the server's port takes Alpha's stream request and holds it
        // unanswered, so the download is in flight when the row is tapped.
        try (ServerSocket slow = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            // The 15 s accept timeout makes the test fail instead of hanging if the request never
            // comes.
            slow.setSoTimeout(15000);
            // Released only once the socket listens, so the worker's first request reaches it.
            worker.countDown();
            try (Socket alpha = slow.accept()) {
                String request = new BufferedReader(new InputStreamReader(alpha.getInputStream())).readLine();
                // The request line must be a stream call for Alpha's audio, not some other API
                // request.
                assertTrue(request, request.startsWith("GET /rest/stream"));
                assertEquals(t(a, "downloading"), rowStatus(a, "Alpha"));
                // Tapping the running row cancels Alpha while its download is under way.
                rowView(a, "Alpha").performClick();
                idle();
                // The listener is closed and the real server restarted before Alpha is answered,
                // so Bravo and Charlie, fetched next, reach a working server.
                slow.close();
                server = new MusicServer(music, "alice", "secret");
                server.start(port);
                // A complete 200 reply of four bytes ends Alpha's request; the cancel must still
                // keep the song out of the cache.
                alpha.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 4\r\n\r\nRIFF".getBytes(StandardCharsets.US_ASCII));
            }
        }
        // Alpha counts as done and the queue goes on with Bravo and Charlie.
        waitFor("task end", () -> status(a).equals(t(a, "downloaded_count") + "3 " + t(a, "songs_unit")));
        assertFalse(cached(a, "Alpha"));
        assertTrue(cached(a, "Bravo") && cached(a, "Charlie"));
    }

    @Test
    public void pauseResumeCancelOnDownloadsPage() throws Exception {
        MainActivity a = launchAndLogin();
        allowMobileData(a);
        openSongs(a);
        // Four held tasks keep the download from starting, so the task can be paused before its
        // worker runs.
        CountDownLatch worker = hold(a, 4);
        longPress(a, "Alpha");
        click(dialogRoot(), t(a, "download_song"));
        longPress(a, "Bravo");
        click(dialogRoot(), t(a, "download_song"));
        // A second single download while one is queued is refused with a toast, so only Alpha's
        // task exists.
        assertEquals(t(a, "download_task_already_running"), ShadowToast.getTextOfLatestToast());
        openDownloads(a);
        // Pause toggles: pressed here it pauses, pressed again further down it resumes.
        byDescription(root(a), "Pause").performClick();
        idle();
        // Released threads let the worker run; it finds the task paused and stops at 0 songs.
        worker.countDown();
        waitFor("paused", () -> status(a).equals(t(a, "downloads_paused_at") + "0 " + t(a, "songs_unit")));
        assertEquals(t(a, "paused"), a.downloadsStatusText.getText().toString());
        assertEquals(t(a, "paused"), rowStatus(a, "Alpha"));
        assertFalse(cached(a, "Alpha"));
        // Resuming on mobile data without the box asks first; Allow resumes.
        byDescription(root(a), t(a, "system")).performClick();
        // Unticking the box before resuming makes the resume ask for mobile-data permission again.
        click(root(a), t(a, "allow_mobile_data"));
        openDownloads(a);
        byDescription(root(a), "Pause").performClick();
        idle();
        assertEquals(t(a, "downloads_waiting_mobile"), status(a));
        clickExact(dialogRoot(), t(a, "allow_mobile_data"));
        waitFor("resumed and done", () -> status(a).equals(t(a, "downloaded_count") + "1 " + t(a, "songs_unit")));
        assertTrue(cached(a, "Alpha"));
        // A running task stopped with X ends as cancelled, leaving no file.
        openSongs(a);
        // A new hold keeps Bravo's task queued, so Cancel all stops it before any byte is fetched.
        worker = hold(a, 4);
        longPress(a, "Bravo");
        click(dialogRoot(), t(a, "download_song"));
        openDownloads(a);
        byDescription(root(a), "Cancel all").performClick();
        idle();
        worker.countDown();
        waitFor("cancelled", () -> status(a).equals(t(a, "download_cancelled_after") + "0 " + t(a, "songs_unit")));
        assertFalse(cached(a, "Bravo"));
        assertEquals(t(a, "no_active_downloads"), a.downloadsStatusText.getText().toString());
    }

    @Test
    public void pendingTaskIsRestoredAtStart() throws Exception {
        MainActivity a = launchAndLogin();
        allowMobileData(a);
        openSongs(a);
        // Held threads keep Charlie's worker from running, so only the task stored for it exists.
        hold(a, 4);
        longPress(a, "Charlie");
        click(dialogRoot(), t(a, "download_song"));
        // The app is killed before its worker ran: only the stored task is left, and it resumes.
        a.executor.shutdownNow();
        // A new activity finds the stored task and runs it to the end.
        MainActivity b = launch();
        waitFor("restored task done", () -> status(b).equals(t(b, "downloaded_count") + "1 " + t(b, "songs_unit")));
        assertTrue(cached(b, "Charlie"));
        // A task paused before the app was killed comes back paused, until resumed.
        openSongs(b);
        hold(b, 4);
        longPress(b, "Alpha");
        click(dialogRoot(), t(b, "download_song"));
        openDownloads(b);
        // Paused before shutdown, so the stored task keeps the paused state.
        byDescription(root(b), "Pause").performClick();
        b.executor.shutdownNow();
        MainActivity c = launch();
        // At start the restored paused task is only reported, not run.
        assertEquals(t(c, "downloads_paused"), status(c));
        openDownloads(c);
        assertEquals(t(c, "paused"), rowStatus(c, "Alpha"));
        // The same toggle resumes the restored task.
        byDescription(root(c), "Pause").performClick();
        waitFor("resumed", () -> status(c).equals(t(c, "downloaded_count") + "1 " + t(c, "songs_unit")));
        assertTrue(cached(c, "Alpha"));
        // A finished task is removed from the store, so a later start restores nothing.
        assertTrue(c.downloadTaskStore().load() == null);
    }

    @Test
    public void cacheManagerDeletesSelectedSongs() {
        MainActivity a = launchAndLogin();
        allowMobileData(a);
        openSongs(a);
        download(a, "Alpha");
        download(a, "Charlie");
        byDescription(root(a), t(a, "system")).performClick();
        clickExact(root(a), t(a, "cache_manager"));
        // The Cache Manager lists only the two cached songs.
        assertEquals(2, a.songs.size());
        // Delete selected stays disabled until a row is selected; tapping a row here selects it
        // rather than playing it.
        assertFalse(a.cacheDeleteSelectedButton.isEnabled());
        tap(a, "Charlie");
        assertTrue(a.cacheDeleteSelectedButton.isEnabled());
        a.cacheDeleteSelectedButton.performClick();
        idle();
        // The confirmation ends with the number of songs selected, one.
        assertTrue(shows(dialogRoot(), t(a, "delete_cache_selected_message_prefix") + "1"));
        clickExact(dialogRoot(), t(a, "delete"));
        assertEquals(t(a, "deleted_cache") + "1 " + t(a, "songs_unit"), status(a));
        assertFalse(cached(a, "Charlie"));
        assertTrue(cached(a, "Alpha"));
        assertEquals(1, a.songs.size());
        // Back leaves the Cache Manager for the System page it was opened from.
        a.onBackPressed();
        idle();
        assertFalse(a.isCacheManagerView());
        assertEquals(2, a.currentPage);
    }

    @Test
    public void clearCacheEmptiesMusicCacheAndShowsSize() throws Exception {
        MainActivity a = launchAndLogin();
        allowMobileData(a);
        openSongs(a);
        download(a, "Bravo");
        // A file under cover_cache checks that Clear cache empties music_cache only and keeps
        // cover images.
        File cover = new File(a.getFilesDir(), "cover_cache/kept.jpg");
        cover.getParentFile().mkdirs();
        Files.write(cover.toPath(), new byte[]{1});
        byDescription(root(a), t(a, "system")).performClick();
        idle();
        // With Bravo cached the line reads 0.5 MB; after clearing it reads 0.0 MB.
        assertEquals(t(a, "cache") + ": 0.5 MB", a.cacheText.getText().toString());
        clickExact(root(a), t(a, "clear_cache"));
        assertTrue(shows(dialogRoot(), t(a, "clear_cache_message")));
        clickExact(dialogRoot(), t(a, "clear"));
        // Reports how many files were removed: one, Bravo's.
        assertEquals(t(a, "cleared_cached_files") + "1", status(a));
        assertFalse(cached(a, "Bravo"));
        assertTrue(cover.exists());
        assertEquals(t(a, "cache") + ": 0.0 MB", a.cacheText.getText().toString());
    }

    // ---- driving the app ----

    private MainActivity launchAndLogin() {
        // Adds the server through the System page sheet, then waits until the app is logged in,
        // all three songs are stored locally and no refresh task still shows a status, so each
        // test starts from a settled library.
        MainActivity a = launch();
        byDescription(root(a), t(a, "system")).performClick();
        idle();
        clickExact(root(a), t(a, "add_server"));
        View sheet = dialogRoot();
        // Fields are found by their hint text.
        input(sheet, t(a, "server_url")).setText("http://127.0.0.1:" + port);
        input(sheet, t(a, "username")).setText("alice");
        input(sheet, t(a, "password")).setText("secret");
        clickExact(sheet, t(a, "save"));
        waitFor("login and library", () -> a.loggedIn && a.loadCachedSongList().size() == 3
                && a.refreshTaskCoordinator.refreshTaskStatusText().isEmpty());
        return a;
    }

    /**
     * Ticks the System page mobile-data box; clicking it when already ticked would untick it, as
     * the first test shows.
     */
    private static void allowMobileData(MainActivity a) {
        byDescription(root(a), t(a, "system")).performClick();
        click(root(a), t(a, "allow_mobile_data"));
        assertTrue(a.canCacheSongNow());
    }

    private static void openSongs(MainActivity a) {
        home(a);
        clickExact(root(a), t(a, "songs"));
    }

    private static void openPlaylists(MainActivity a) {
        home(a);
        clickExact(root(a), t(a, "playlists"));
        // Refreshing fetches the playlists from the server; the wait ends once at least one is
        // listed.
        byDescription(root(a), "Refresh current list").performClick();
        waitFor("playlists", () -> !a.playlists.isEmpty());
    }

    private static void openDownloads(MainActivity a) {
        home(a);
        a.libraryDownloadButton.performClick();
        idle();
    }

    private static void home(MainActivity a) {
        byDescription(root(a), t(a, "songs")).performClick();
        idle();
        // Back is pressed until the library shows its home section, whatever page was open.
        while (a.librarySection != MainActivity.LibrarySection.HOME) {
            a.onBackPressed();
            idle();
        }
    }

    private static void download(MainActivity a, String title) {
        longPress(a, title);
        click(dialogRoot(), t(a, "download_song"));
        // Waits both for the file and for no task to be active, so a following download is not
        // refused as already running.
        waitFor(title + " downloaded", () -> cached(a, title) && !a.playlistCacheTaskActive);
    }

    private static void openRoadTrip(MainActivity a) {
        openPlaylists(a);
        // Its songs are stored once the playlist has been opened.
        clickExact(root(a), "Road Trip");
        waitFor("playlist songs", () -> a.songs.size() == 3);
        // Back returns to the playlist list, so playlistActions can find Road Trip by its index.
        a.onBackPressed();
        idle();
    }

    /** Playlist actions -> Download all songs; the worker waits until the returned latch opens. */
    private static CountDownLatch startPlaylistDownloadHeld(MainActivity a) throws Exception {
        CountDownLatch worker = new CountDownLatch(1);
        CountDownLatch scan = new CountDownLatch(1);
        // With the scan hold, four threads are taken before Download all is pressed, so the scan
        // task it queues cannot start yet.
        hold(a, worker, 3);
        hold(a, scan, 1);
        playlistActions(a, "Road Trip");
        click(dialogRoot(), t(a, "download_all_songs"));
        // The scan gets the one thread let go; the next hold starts only once the scan is done.
        scan.countDown();
        // This hold returns only once its task gets a thread, which is after the scan finishes;
        // then all four held threads wait on worker, so the download worker stays queued.
        hold(a, worker, 1);
        idle();
        // The status text is the failure message if the page did not switch to Downloads.
        assertEquals(status(a), MainActivity.SongViewContext.DOWNLOADS, a.currentSongViewContext);
        return worker;
    }

    /**
     * Index of the first song with this title in the activity's current songs list, used as the
     * list position; throws if there is none.
     */
    private static int row(MainActivity a, String title) {
        for (int i = 0; i < a.songs.size(); i++) {
            if (title.equals(a.songs.get(i).title)) return i;
        }
        throw new AssertionError("no row " + title);
    }

    private static void tap(MainActivity a, String title) {
        int position = row(a, title);
        // A null view is passed; the item click listener is reached at that position without a
        // laid-out row.
        a.libraryListView.performItemClick(null, position, position);
        idle();
    }

    private static void longPress(MainActivity a, String title) {
        int position = row(a, title);
        // Calls the long-click listener directly with a null row view, skipping touch handling.
        a.libraryListView.getOnItemLongClickListener().onItemLongClick(a.libraryListView, null, position, position);
        idle();
    }

    private static void playlistActions(MainActivity a, String name) {
        for (int i = 0; i < a.playlists.size(); i++) {
            if (name.equals(a.playlists.get(i).name)) {
                // The index in playlists is used as the list position.
                a.libraryListView.getOnItemLongClickListener().onItemLongClick(a.libraryListView, null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no playlist " + name);
    }

    private static View rowView(MainActivity a, String title) {
        int position = row(a, title);
        // The adapter builds a fresh row with no convertView, so it reflects current state without
        // a laid-out list.
        return a.libraryListView.getAdapter().getView(position, null, a.libraryListView);
    }

    /** The status line of a Downloads row, as the list draws it. */
    private static String rowStatus(MainActivity a, String title) {
        // The first non-empty text that is not the title is taken as the status; an empty string
        // comes back if none.
        for (TextView text : texts(rowView(a, title), "")) {
            if (!text.getText().toString().equals(title) && text.getText().length() > 0) return text.getText().toString();
        }
        return "";
    }

    private static File file(MainActivity a, String title) {
        // Path the cache manager gives the song at that row; the file need not exist.
        return a.cacheManager().musicFile(a.songs.get(row(a, title)));
    }

    private static boolean cached(MainActivity a, String title) {
        // Looks the title up in the stored song list, not the one on screen, so it works on any
        // page; throws for an unknown title.
        for (Song song : a.loadCachedSongList()) {
            if (title.equals(song.title)) return a.cacheManager().isSongCached(song);
        }
        throw new AssertionError("no song " + title);
    }

    private static String status(MainActivity a) {
        return a.statusText.getText().toString();
    }

    private static CountDownLatch hold(MainActivity a, int n) throws InterruptedException {
        // One countDown on the returned latch releases all n tasks.
        return hold(a, new CountDownLatch(1), n);
    }

    /** Keeps n of the app's background threads busy, as a loaded device would, until release opens. */
    private static CountDownLatch hold(MainActivity a, CountDownLatch release, int n) throws InterruptedException {
        // Counts tasks actually running; awaiting it makes hold return only once all n have
        // threads.
        CountDownLatch started = new CountDownLatch(n);
        for (int i = 0; i < n; i++) {
            a.executor.execute(() -> {
                started.countDown();
                try {
                    // An interrupt, as from shutdownNow, ends the task just as a release would.
                    release.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        started.await();
        return release;
    }

    /**
     * Needs the whole text to match, then climbs from the TextView to its nearest clickable
     * ancestor, since a label often sits inside a clickable row.
     */
    private static void clickExact(View root, String text) {
        for (TextView view : texts(root, text)) {
            if (!view.getText().toString().equals(text)) continue;
            View target = view;
            while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
            target.performClick();
            idle();
            return;
        }
        throw new AssertionError("no view shows exactly \"" + text + "\"");
    }

    /**
     * Depth-first search for the first EditText whose hint is exactly this text; null if none.
     */
    private static EditText input(View root, String hint) {
        if (root instanceof EditText && hint.equals(String.valueOf(((EditText) root).getHint()))) return (EditText) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText found = input(((ViewGroup) root).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }
}
