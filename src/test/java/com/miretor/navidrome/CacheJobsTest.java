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
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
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

/** Jobs 47-53: mobile data, auto-cache, downloads, the downloads page, restore, cache manager, clear cache. */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private MusicServer server;
    private int port;

    @Before
    public void setUp() throws Exception {
        File music = tmp.newFolder("music");
        writeSong(music, "a.wav", "Alpha", "Ann", "First", 3);
        writeSong(music, "b.wav", "Bravo", "Ann", "First", 60);
        writeSong(music, "c.wav", "Charlie", "Bob", "Second", 3);
        Files.write(new File(music, "Road Trip.m3u").toPath(), "a.wav\nc.wav\n".getBytes(StandardCharsets.UTF_8));
        server = new MusicServer(music, "alice", "secret");
        port = server.start(0);
        // Lyrics come from the songs' own tags, so playing never asks a lyrics API.
        RuntimeEnvironment.getApplication().getSharedPreferences("navidrome", Context.MODE_PRIVATE).edit()
                .putString("lyrics_source_mode", "EMBEDDED").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void job47_mobileDataBoxAndWifiAllowDownloads() {
        MainActivity a = launchAndLogin();
        openSongs(a);
        longPress(a, "Alpha");
        click(dialogRoot(), t(a, "download_song"));
        // Robolectric's network is cellular: the download waits for permission, and Allow retries it.
        assertTrue(shows(dialogRoot(), t(a, "mobile_data_download_message")));
        assertFalse(cached(a, "Alpha"));
        click(dialogRoot(), t(a, "allow_mobile_data"));
        waitFor("Alpha downloaded", () -> cached(a, "Alpha"));
        CheckBox box = a.allowNonWifiCachingBox;
        assertTrue(box.isChecked());
        // Unticking on the System page blocks again; Wi-Fi needs no permission.
        byDescription(root(a), t(a, "system")).performClick();
        click(root(a), t(a, "allow_mobile_data"));
        assertFalse(box.isChecked());
        assertFalse(a.canCacheSongNow());
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        assertTrue(a.canCacheSongNow());
        // The choice is kept for the next start.
        click(root(a), t(a, "allow_mobile_data"));
        assertTrue(launch().allowNonWifiCachingBox.isChecked());
    }

    @Test
    public void job48_playingASongCachesIt() {
        MainActivity a = launchAndLogin();
        allowMobileData(a);
        openSongs(a);
        tap(a, "Bravo");
        waitFor("Bravo cached while playing", () -> cached(a, "Bravo"));
        waitFor("cache cell", () -> a.playerCacheStatusText.getText().toString().equals(t(a, "cached")));
        assertFalse(new File(file(a, "Bravo").getPath() + ".part").exists());
        assertFalse(cached(a, "Alpha"));
    }

    @Test
    public void job49_downloadOneSongThenPlayItFromItsFile() {
        MainActivity a = launchAndLogin();
        allowMobileData(a);
        openSongs(a);
        longPress(a, "Alpha");
        click(dialogRoot(), t(a, "download_song"));
        assertEquals(t(a, "downloading_song") + "Alpha", status(a));
        waitFor("downloaded", () -> status(a).equals(t(a, "downloaded_count") + "1 " + t(a, "songs_unit")));
        assertTrue(cached(a, "Alpha"));
        // Offered again, the action says Downloaded and only toasts.
        longPress(a, "Alpha");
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
    public void job50_downloadWholePlaylistWithProgress() throws Exception {
        MainActivity a = launchAndLogin();
        allowMobileData(a);
        openPlaylists(a);
        // Its songs are stored once the playlist has been opened.
        clickExact(root(a), "Road Trip");
        waitFor("playlist songs", () -> a.songs.size() == 2);
        a.onBackPressed();
        idle();
        CountDownLatch busy = hold(a, 3);
        playlistActions(a, "Road Trip");
        click(dialogRoot(), t(a, "download_all_songs"));
        // The scan has run on the one free thread; the worker waits until the device is free again.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) a.executor;
        while (pool.getActiveCount() > 3 || !pool.getQueue().isEmpty()) Thread.sleep(10);
        CountDownLatch last = hold(a, 1);
        idle();
        assertEquals(MainActivity.SongViewContext.DOWNLOADS, a.currentSongViewContext);
        assertEquals("Road Trip · 0/2", a.downloadsStatusText.getText().toString());
        assertEquals(t(a, "downloading"), rowStatus(a, "Alpha"));
        assertEquals(t(a, "pending"), rowStatus(a, "Charlie"));
        busy.countDown();
        last.countDown();
        waitFor("all downloaded", () -> status(a).equals(t(a, "downloaded_count") + "2 " + t(a, "songs_unit")));
        assertTrue(cached(a, "Alpha") && cached(a, "Charlie"));
        assertEquals(t(a, "done"), rowStatus(a, "Charlie"));
        assertEquals(t(a, "no_active_downloads"), a.downloadsStatusText.getText().toString());
    }

    @Test
    public void job51_pauseResumeCancelOnDownloadsPage() throws Exception {
        MainActivity a = launchAndLogin();
        allowMobileData(a);
        openSongs(a);
        CountDownLatch busy = hold(a, 4);
        longPress(a, "Alpha");
        click(dialogRoot(), t(a, "download_song"));
        openDownloads(a);
        byDescription(root(a), "Pause").performClick();
        idle();
        busy.countDown();
        waitFor("paused", () -> status(a).equals(t(a, "downloads_paused_at") + "0 " + t(a, "songs_unit")));
        assertEquals(t(a, "paused"), a.downloadsStatusText.getText().toString());
        assertEquals(t(a, "paused"), rowStatus(a, "Alpha"));
        assertFalse(cached(a, "Alpha"));
        byDescription(root(a), "Pause").performClick();
        waitFor("resumed and done", () -> status(a).equals(t(a, "downloaded_count") + "1 " + t(a, "songs_unit")));
        assertTrue(cached(a, "Alpha"));
        // A running task stopped with X ends as cancelled, leaving no file.
        a.onBackPressed();
        openSongs(a);
        busy = hold(a, 4);
        longPress(a, "Bravo");
        click(dialogRoot(), t(a, "download_song"));
        openDownloads(a);
        byDescription(root(a), "Cancel all").performClick();
        idle();
        busy.countDown();
        waitFor("cancelled", () -> status(a).equals(t(a, "download_cancelled_after") + "0 " + t(a, "songs_unit")));
        assertFalse(cached(a, "Bravo"));
        assertEquals(t(a, "no_active_downloads"), a.downloadsStatusText.getText().toString());
    }

    @Test
    public void job51_taskLeftRunningIsRestoredAtStart() throws Exception {
        MainActivity a = launchAndLogin();
        allowMobileData(a);
        openSongs(a);
        hold(a, 4);
        longPress(a, "Charlie");
        click(dialogRoot(), t(a, "download_song"));
        // The app is killed before its worker ran: only the stored task is left.
        a.executor.shutdownNow();
        MainActivity again = launch();
        assertEquals(t(again, "restoring_download_task") + "Charlie", status(again));
        waitFor("restored task done", () -> status(again).equals(t(again, "downloaded_count") + "1 " + t(again, "songs_unit")));
        assertTrue(cached(again, "Charlie"));
        assertTrue(launch().downloadTaskStore().load() == null);
    }

    @Test
    public void job52_cacheManagerDeletesSelectedSongs() {
        MainActivity a = launchAndLogin();
        allowMobileData(a);
        openSongs(a);
        download(a, "Alpha");
        download(a, "Charlie");
        byDescription(root(a), t(a, "system")).performClick();
        clickExact(root(a), t(a, "cache_manager"));
        assertEquals(2, a.songs.size());
        assertFalse(a.cacheDeleteSelectedButton.isEnabled());
        tap(a, "Charlie");
        assertTrue(a.cacheDeleteSelectedButton.isEnabled());
        a.cacheDeleteSelectedButton.performClick();
        idle();
        assertTrue(shows(dialogRoot(), t(a, "delete_cache_selected_message_prefix") + "1"));
        clickExact(dialogRoot(), t(a, "delete"));
        assertEquals(t(a, "deleted_cache") + "1 " + t(a, "songs_unit"), status(a));
        assertFalse(cached(a, "Charlie"));
        assertTrue(cached(a, "Alpha"));
        assertEquals(1, a.songs.size());
    }

    @Test
    public void job53_clearCacheEmptiesMusicCacheAndShowsSize() throws Exception {
        MainActivity a = launchAndLogin();
        allowMobileData(a);
        openSongs(a);
        download(a, "Bravo");
        File cover = new File(a.getFilesDir(), "cover_cache/kept.jpg");
        Files.write(cover.toPath(), new byte[]{1});
        byDescription(root(a), t(a, "system")).performClick();
        idle();
        assertEquals(t(a, "cache") + ": 0.5 MB", a.cacheText.getText().toString());
        clickExact(root(a), t(a, "clear_cache"));
        assertTrue(shows(dialogRoot(), t(a, "clear_cache_message")));
        clickExact(dialogRoot(), t(a, "clear"));
        assertEquals(t(a, "cleared_cached_files") + "1", status(a));
        assertFalse(cached(a, "Bravo"));
        assertTrue(cover.exists());
        assertEquals(t(a, "cache") + ": 0.0 MB", a.cacheText.getText().toString());
    }

    // ---- driving the app ----

    private MainActivity launchAndLogin() {
        MainActivity a = launch();
        byDescription(root(a), t(a, "system")).performClick();
        idle();
        clickExact(root(a), t(a, "add_server"));
        View sheet = dialogRoot();
        input(sheet, t(a, "server_url")).setText("http://127.0.0.1:" + port);
        input(sheet, t(a, "username")).setText("alice");
        input(sheet, t(a, "password")).setText("secret");
        clickExact(sheet, t(a, "save"));
        waitFor("login and library", () -> a.loggedIn && a.loadCachedSongList().size() == 3
                && a.refreshTaskCoordinator.refreshTaskStatusText().isEmpty());
        return a;
    }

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
        while (a.librarySection != MainActivity.LibrarySection.HOME) {
            a.onBackPressed();
            idle();
        }
    }

    private static void download(MainActivity a, String title) {
        longPress(a, title);
        click(dialogRoot(), t(a, "download_song"));
        waitFor(title + " downloaded", () -> cached(a, title) && !a.playlistCacheTaskActive);
    }

    private static int row(MainActivity a, String title) {
        for (int i = 0; i < a.songs.size(); i++) {
            if (title.equals(a.songs.get(i).title)) return i;
        }
        throw new AssertionError("no row " + title);
    }

    private static void tap(MainActivity a, String title) {
        int position = row(a, title);
        a.libraryListView.performItemClick(null, position, position);
        idle();
    }

    private static void longPress(MainActivity a, String title) {
        int position = row(a, title);
        a.libraryListView.getOnItemLongClickListener().onItemLongClick(a.libraryListView, null, position, position);
        idle();
    }

    private static void playlistActions(MainActivity a, String name) {
        for (int i = 0; i < a.playlists.size(); i++) {
            if (name.equals(a.playlists.get(i).name)) {
                a.libraryListView.getOnItemLongClickListener().onItemLongClick(a.libraryListView, null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no playlist " + name);
    }

    /** The status line of a Downloads row, as the list draws it. */
    private static String rowStatus(MainActivity a, String title) {
        int position = row(a, title);
        View view = a.libraryListView.getAdapter().getView(position, null, a.libraryListView);
        for (TextView text : texts(view, "")) {
            if (!text.getText().toString().equals(title) && text.getText().length() > 0) return text.getText().toString();
        }
        return "";
    }

    private static File file(MainActivity a, String title) {
        return a.cacheManager().musicFile(a.songs.get(row(a, title)));
    }

    private static boolean cached(MainActivity a, String title) {
        for (Song song : a.loadCachedSongList()) {
            if (title.equals(song.title)) return a.cacheManager().isSongCached(song);
        }
        throw new AssertionError("no song " + title);
    }

    private static String status(MainActivity a) {
        return a.statusText.getText().toString();
    }

    /** Keeps n of the app's background threads busy, as a loaded device would, until the latch opens. */
    private static CountDownLatch hold(MainActivity a, int n) throws InterruptedException {
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch started = new CountDownLatch(n);
        for (int i = 0; i < n; i++) {
            a.executor.execute(() -> {
                started.countDown();
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        started.await();
        return release;
    }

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
