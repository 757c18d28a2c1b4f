/*
 * Robolectric tests that drive the main activity through playback: starting songs from the songs
 * list, an album page and history, the compact and full-player transport buttons, both seek bars,
 * the mode button, the settings sheet's speed, sleep timer and song pages, restoring the queue
 * after a restart, play counts, and how failed reads are handled. Every test gets a fresh
 * temporary folder and runs between two newProcess calls. Tests that need a music server start
 * one, and tearDown stops it. Alpha's seek bar maximum of 5000 shows the threeSongs tracks run
 * about five seconds, and the timings below are set against that.
 */
package com.miretor.navidrome;

import static com.miretor.navidrome.AppTestSupport.click;
import static com.miretor.navidrome.AppTestSupport.dialogRoot;
import static com.miretor.navidrome.AppTestSupport.idle;
import static com.miretor.navidrome.AppTestSupport.root;
import static com.miretor.navidrome.AppTestSupport.shows;
import static com.miretor.navidrome.AppTestSupport.t;
import static com.miretor.navidrome.AppTestSupport.waitFor;
import static com.miretor.navidrome.AppTestSupport.writeSong;
import static com.miretor.navidrome.AppTestSupport.newProcess;
import static com.miretor.navidrome.PlaybackFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import androidx.media3.common.Player;
import java.io.File;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import standin.MusicServer;

/** Playing, the transport controls, the settings sheet, restore, play counts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PlaybackTest {
    /**
     * Holds each test's song folders; the JUnit rule deletes it after the test, so files written
     * here do not reach the next test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Only the tests that need a music server set this; otherwise it stays null, which is why
     * tearDown checks it before stopping.
     */
    private MusicServer server;

    @Before
    public void setUp() {
        // newProcess runs before and after every test; the restart test also calls it between two
        // launches.
        newProcess();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        newProcess();
    }

    @Test
    public void playsASongFromTheSongsListAnAlbumAndHistory() throws Exception {
        threeSongs(tmp.newFolder("server"));
        // The resolved path is the folder newFolder created on the line above, so the server
        // serves those three songs; addServer must log in with the same user and password given
        // here.
        server = new MusicServer(tmp.getRoot().toPath().resolve("server").toFile(), "ann", "pw");
        server.start(0);
        MainActivity a = launch();
        addServer(a, server, "ann", "pw");
        a.songsTabButton.performClick();
        click(root(a), t(a, "songs"));
        // The songs arrive only after the server is added and the list is opened, so the test
        // polls until all three are listed.
        waitFor("songs", () -> a.songs.size() == 3);
        // Tapping a row queues the whole list in its order and starts at the tapped song: Beta is
        // the second of three, so the player sits at index 1 and plays.
        tapRow(a, "Beta");
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), queueTitles(a));
        assertEquals(1, a.player.getCurrentMediaItemIndex());
        assertTrue(a.player.isPlaying());
        String next = a.player.getMediaItemAt(2).localConfiguration.uri.toString();
        // Server songs are queued as stream URLs: the third item must point at the server's
        // /rest/stream endpoint and carry Gamma's id, so it can play without a cached file.
        assertTrue(next, next.startsWith(server.baseUrl() + "/rest/stream") && next.contains("id=" + a.playbackQueue.get(2).id));
        Song beta = a.currentSong;
        // Playing from the stream also fills the cache; the wait ends once Beta's file is cached.
        waitFor("Beta cached from its stream", () -> a.cacheManager().isSongCached(beta));

        a.libraryBackButton.performClick();
        click(root(a), t(a, "albums"));
        // Albums load into the same list view; position 2 is the third album, whose only song is
        // Gamma.
        waitFor("albums", () -> a.librarySection == MainActivity.LibrarySection.ALBUMS && a.adapter.getCount() == 3);
        a.libraryListView.performItemClick(null, 2, 2);
        waitFor("album songs", () -> a.songs.size() == 1);
        tapRow(a, "Gamma");
        // From an album page the queue holds just that album's songs, so it shrinks to one.
        assertEquals(Arrays.asList("Gamma"), queueTitles(a));
        assertEquals("Gamma", a.player.getCurrentMediaItem().mediaMetadata.title);

        a.libraryBackButton.performClick();
        // Two back presses leave the album's songs and then the album list, returning to the page
        // with the history entry.
        a.libraryBackButton.performClick();
        click(root(a), t(a, "history"));
        // History holds the two songs that actually played, Beta and Gamma, and not Alpha, which
        // was only queued; Gamma played last and comes first.
        waitFor("history", () -> a.currentSongViewContext == MainActivity.SongViewContext.HISTORY && a.songs.size() == 2);
        tapRow(a, "Beta");
        // Tapping in history queues the history list in its own order, Gamma then Beta, and starts
        // Beta.
        assertEquals(Arrays.asList("Gamma", "Beta"), queueTitles(a));
        assertEquals("Beta", title(a));
        assertTrue(a.player.isPlaying());
    }

    @Test
    public void playPauseFromBothPlayButtons() throws Exception {
        MainActivity a = launchWithFolder(threeSongs(tmp.newFolder("Music")));
        tapRow(a, "Alpha");
        // One second of play gives a non-zero position, so the test can check that the pause holds
        // it.
        pass(1000);
        a.compactPlayButton.performClick();
        idle();
        assertFalse(a.player.isPlaying());
        assertEquals("Play", a.compactPlayButton.getContentDescription());
        // While paused, the position must stay exactly where it stopped through two seconds of
        // passing time.
        long held = a.player.getCurrentPosition();
        pass(2000);
        assertEquals(held, a.player.getCurrentPosition());
        // The player tab's own button resumes the same player, and the compact button's
        // description flips back to Pause.
        a.playerTabButton.performClick();
        a.miniPlayButton.performClick();
        idle();
        assertTrue(a.player.isPlaying());
        assertEquals("Pause", a.compactPlayButton.getContentDescription());
    }

    @Test
    public void tracksFollowOnAndNextPreviousWrapAroundTheQueue() throws Exception {
        MainActivity a = launchWithFolder(threeSongs(tmp.newFolder("Music")));
        tapRow(a, "Alpha");
        // Alpha lasts 5000 ms, so 5300 ms runs past its end and playback follows on to Beta
        // without a tap; the compact title follows as well.
        pass(5300);
        assertEquals("Beta", title(a));
        assertEquals("Beta", a.compactTitleText.getText().toString());
        pass(2000);
        a.compactNextButton.performClick();
        idle();
        assertEquals("Gamma", title(a));
        assertEquals("Gamma", a.compactTitleText.getText().toString());
        // Next starts Gamma from its beginning, so less than 500 ms of it has played.
        assertTrue(a.player.getCurrentPosition() < 500);
        // Next on the last song wraps to the first, at index 0.
        a.compactNextButton.performClick();
        idle();
        assertEquals("Alpha", title(a));
        assertEquals(0, a.player.getCurrentMediaItemIndex());
        a.playerTabButton.performClick();
        // Previous on the first song wraps to the last, and playback keeps going.
        a.miniPrevButton.performClick();
        idle();
        assertEquals("Gamma", title(a));
        assertTrue(a.player.isPlaying());
    }

    @Test
    public void seekWithEitherSeekBar() throws Exception {
        MainActivity a = launchWithFolder(threeSongs(tmp.newFolder("Music")));
        tapRow(a, "Alpha");
        pass(300);
        // The compact seek bar's range is the song's length in milliseconds.
        assertEquals(5000, a.compactSeekBar.getMax());
        // Dragging to 60% of 5000 seeks to 3000; the 150 ms tolerance covers any play between the
        // drag and the read.
        drag(a.compactSeekBar, 0.6f);
        assertEquals(3000, a.player.getCurrentPosition(), 150);
        pass(250);
        // After 250 ms more the position is about 3250 ms, which the time label shows in whole
        // seconds as 0:03.
        assertEquals("0:03", a.compactCurrentTimeText.getText().toString());
        a.playerTabButton.performClick();
        idle();
        // The full player's seek bar works the same way: 20% of 5000 is 1000, and the song stays
        // the same.
        drag(a.seekBar, 0.2f);
        assertEquals(1000, a.player.getCurrentPosition(), 150);
        assertEquals("Alpha", title(a));
    }

    @Test
    public void modeCyclesRepeatOneThenShuffleThenOrder() throws Exception {
        MainActivity a = launchWithFolder(threeSongs(tmp.newFolder("Music")));
        tapRow(a, "Beta");
        pass(1000);
        // The first press of the mode button turns on repeat-one.
        a.compactModeButton.performClick();
        idle();
        assertEquals(Player.REPEAT_MODE_ONE, a.player.getRepeatMode());
        // 1000 + 4500 = 5500 ms have passed on a 5000 ms song, so Beta has ended and restarted
        // about 500 ms in rather than moving on to Gamma.
        pass(4500);
        assertEquals("Beta", title(a));
        assertTrue(a.player.getCurrentPosition() < 1000);

        // The second press switches to shuffle: repeat goes off, the playing song moves to the
        // head of the queue at index 0, and the player's items keep the queue's order, so both
        // indexes agree.
        a.compactModeButton.performClick();
        idle();
        assertEquals(Player.REPEAT_MODE_OFF, a.player.getRepeatMode());
        assertEquals("Beta", a.playbackQueue.get(0).title);
        assertEquals(0, a.currentIndex);
        assertEquals(queueTitles(a), playerTitles(a));
        assertTrue(a.player.isPlaying());

        // The third press returns to list order: the queue is rebuilt as Alpha, Beta, Gamma, and
        // Beta, still current, moves back to index 1 in both the queue and the player.
        a.compactModeButton.performClick();
        idle();
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), queueTitles(a));
        assertEquals(1, a.currentIndex);
        assertEquals(queueTitles(a), playerTitles(a));
        assertEquals(1, a.player.getCurrentMediaItemIndex());
    }

    @Test
    public void settingsSheetPagesAndSongActions() throws Exception {
        MainActivity a = launch();
        // With nothing played yet, the sheet's Song page has no song to show.
        a.compactMoreButton.performClick();
        clickExact(dialogRoot(), t(a, "song"));
        assertTrue(shows(dialogRoot(), t(a, "no_song_selected")));

        // A second launch with a folder of songs; the sheet's first page shows the default speed
        // of 1.00x and the sleep timer off.
        a = launchWithFolder(threeSongs(tmp.newFolder("Music")));
        tapRow(a, "Alpha");
        a.compactMoreButton.performClick();
        assertTrue(shows(dialogRoot(), t(a, "playback_speed") + ": 1.00x"));
        assertTrue(shows(dialogRoot(), t(a, "sleep_timer_label") + ": " + t(a, "off")));
        clickExact(dialogRoot(), t(a, "song"));
        // The Song page names the folder the current song came from, and its add-to-playlist
        // choice offers a new local playlist.
        assertTrue(shows(dialogRoot(), t(a, "song_source") + ": Music"));
        click(dialogRoot(), t(a, "add_playlist"));
        assertTrue(shows(dialogRoot(), t(a, "create_new_local_playlist")));
    }

    @Test
    public void speedFromTheSettingsSheet() throws Exception {
        MainActivity a = launchWithFolder(threeSongs(tmp.newFolder("Music")));
        tapRow(a, "Alpha");
        a.compactMoreButton.performClick();
        click(dialogRoot(), t(a, "playback_speed"));
        click(dialogRoot(), "1.25x");
        // Choosing 1.25x confirms with a toast and sets the player's speed.
        assertEquals("Speed: 1.25x", lastToast());
        assertEquals(1.25f, a.player.getPlaybackParameters().speed, 0.001f);
        long start = a.player.getCurrentPosition();
        pass(2000);
        // At 1.25x, 2000 ms of clock time plays 2000 × 1.25 = 2500 ms of the song, within 100 ms.
        assertEquals(start + 2500, a.player.getCurrentPosition(), 100);
        // The chosen speed is also written to the navidrome preferences as the string 1.25.
        assertEquals("1.25", a.getSharedPreferences("navidrome", Context.MODE_PRIVATE).getString("playback_speed", ""));
    }

    @Test
    public void sleepTimerStopsPlayback() throws Exception {
        File dir = tmp.newFolder("Music");
        // The song lasts 16 minutes, longer than the 15-minute timer, so the stop seen below can
        // come only from the timer and not from the song ending.
        writeSong(dir, "Dee - Night.wav", null, null, null, 16 * 60);
        MainActivity a = launchWithFolder(dir);
        tapRow(a, "Night");
        a.compactMoreButton.performClick();
        click(dialogRoot(), t(a, "sleep_timer_label"));
        click(dialogRoot(), "15 min");
        assertEquals(t(a, "sleep_timer_set") + "15" + t(a, "min_unit"), lastToast());
        // At 14 minutes the timer has not run out; 61 more seconds take it past 15 minutes, and
        // playback stops with the finished message and a Play button.
        pass(14 * 60_000L);
        assertTrue(a.player.isPlaying());
        pass(61_000L);
        assertFalse(a.player.isPlaying());
        assertEquals(t(a, "sleep_timer_finished"), a.statusText.getText().toString());
        assertEquals("Play", a.compactPlayButton.getContentDescription());
    }

    @Test
    public void songSourceNamesTheCurrentSongsSourceAndOpensTheSourceChoice() throws Exception {
        MainActivity a = launchWithFolder(threeSongs(tmp.newFolder("Music")));
        tapRow(a, "Beta");
        a.compactMoreButton.performClick();
        clickExact(dialogRoot(), t(a, "song"));
        // Tapping the source row opens the source choice, which lists the folder with its song
        // count.
        click(dialogRoot(), t(a, "song_source") + ": Music");
        assertTrue(shows(dialogRoot(), "Music — 3 songs"));
    }

    @Test
    public void queueAndPositionComeBackAfterARestart() throws Exception {
        MainActivity a = launchWithFolder(threeSongs(tmp.newFolder("Music")));
        tapRow(a, "Beta");
        pass(2200);
        // Going back and reopening the folder at row 0 must not restart playback: Beta is still
        // current, and the position, 2200 ms in, has moved on by less than 600 ms.
        a.libraryBackButton.performClick();
        a.libraryListView.performItemClick(null, 0, 0);
        waitFor("folder reopened", () -> a.librarySection == MainActivity.LibrarySection.SONGS);
        idle();
        assertEquals("Beta", title(a));
        assertTrue(a.player.getCurrentPosition() >= 2200 && a.player.getCurrentPosition() < 2800);
        a.compactPlayButton.performClick();
        idle();
        // The second launch must restore exactly this paused position.
        long paused = a.player.getCurrentPosition();
        // The activity is paused and stopped before newProcess, and the next launch reads the
        // saved queue, song and position back.
        controller.pause().stop();
        newProcess();

        MainActivity b = launch();
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), queueTitles(b));
        assertEquals("Beta", title(b));
        assertEquals("Beta", b.compactTitleText.getText().toString());
        assertEquals("Beta", b.player.getCurrentMediaItem().mediaMetadata.title);
        // The position is restored to the millisecond and shown as 0:02 for about 2200 ms;
        // playback waits for Play instead of starting on its own.
        assertEquals(paused, b.player.getCurrentPosition());
        assertEquals("0:02", b.compactCurrentTimeText.getText().toString());
        assertFalse(b.player.isPlaying());
        b.compactPlayButton.performClick();
        idle();
        assertTrue(b.player.isPlaying());
    }

    @Test
    public void playsAreCountedAndShowInHistory() throws Exception {
        MainActivity a = launchWithFolder(threeSongs(tmp.newFolder("Music")));
        tapRow(a, "Gamma");
        pass(1000);
        // After one second of Gamma, Previous moves to Beta, the song before it in the queue, so
        // both have now played.
        a.compactPrevButton.performClick();
        idle();
        a.libraryBackButton.performClick();
        a.libraryBackButton.performClick();
        click(root(a), t(a, "history"));
        waitFor("history", () -> a.currentSongViewContext == MainActivity.SongViewContext.HISTORY && a.songs.size() == 2);
        // History lists the most recent play first, Beta then Gamma; Beta's count is one and its
        // last-played time is no earlier than Gamma's, which is set.
        assertEquals("Beta", a.songs.get(0).title);
        assertEquals("Gamma", a.songs.get(1).title);
        assertEquals(1, a.songs.get(0).playCount);
        assertTrue(a.songs.get(0).lastPlayedAt >= a.songs.get(1).lastPlayedAt && a.songs.get(1).lastPlayedAt > 0);
    }

    @Test
    public void rule_shuffleAnchorsTheTappedSongFirst() throws Exception {
        MainActivity a = launchWithFolder(threeSongs(tmp.newFolder("Music")));
        tapRow(a, "Alpha");
        // Two presses of the mode button reach shuffle, since the first press selects repeat-one.
        a.compactModeButton.performClick();
        a.compactModeButton.performClick();
        idle();
        // Tapping a song while shuffled puts it first in the queue at index 0 and keeps all three
        // songs, with the player's items in the queue's order.
        tapRow(a, "Gamma");
        assertEquals("Gamma", a.playbackQueue.get(0).title);
        assertEquals(0, a.currentIndex);
        assertEquals(3, a.playbackQueue.size());
        assertEquals("Gamma", a.player.getCurrentMediaItem().mediaMetadata.title);
        assertEquals(queueTitles(a), playerTitles(a));
    }

    @Test
    public void rule_errorsSkipToTheNextSongAndStopAfterThree() throws Exception {
        File dir = threeSongs(tmp.newFolder("Music"));
        // A fourth song is added to the folder before launch, so the library lists four.
        writeSong(dir, "Dee - Delta.wav", "Delta", "Dee", "Second", 5);
        MainActivity a = launchWithFolder(dir);
        // Beta's file is removed after the library has listed it, so tapping Beta fails to read.
        new File(dir, "Bob - Beta.wav").delete();
        tapRow(a, "Beta");
        idle();
        // The failure skips to the next song, Gamma, which plays, and the status reports the
        // error.
        assertEquals("Gamma", title(a));
        assertTrue(a.player.isPlaying());
        assertTrue(a.statusText.getText().toString().startsWith(t(a, "playback_error")));

        // With every file gone no song can start, so the skipping must come to an end; the run of
        // failures stops playback with the stopped-after-errors message.
        new File(dir, "Dee - Delta.wav").delete();
        new File(dir, "Cy - Gamma.wav").delete();
        new File(dir, "Ann - Alpha.wav").delete();
        tapRow(a, "Alpha");
        idle();
        assertFalse(a.player.isPlaying());
        assertEquals(t(a, "playback_stopped_errors"), a.statusText.getText().toString());
    }

    @Test
    public void aQueuedSongThatCannotStartLeavesNoPlaybackLocksHeld() throws Exception {
        server = new MusicServer(threeSongs(tmp.newFolder("server")), "ann", "pw");
        server.start(0);
        MainActivity a = launch();
        addServer(a, server, "ann", "pw");
        a.songsTabButton.performClick();
        click(root(a), t(a, "songs"));
        waitFor("songs", () -> a.songs.size() == 3);
        tapRow(a, "Alpha");
        Song alpha = a.currentSong;
        // The test waits until Alpha is cached, so Gamma, queued but never played, is the song
        // left without a local file.
        waitFor("Alpha cached", () -> a.cacheManager().isSongCached(alpha));
        // The server is deleted: Gamma, queued but not cached, has no stream left.
        a.systemTabButton.performClick();
        // The server is removed through the system tab's server list: its first row, then Delete,
        // then the confirm button.
        clickExact(root(a), t(a, "manage_servers"));
        ListView servers = (ListView) ServerTestSupport.find(dialogRoot(), ListView.class);
        servers.performItemClick(servers.getChildAt(0), 0, 0);
        clickExact(dialogRoot(), t(a, "delete"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        a.compactQueueButton.performClick();
        idle();
        // Picking Gamma from the queue dialog finds neither a cached file nor a server to stream
        // from, and the status names the song.
        rowIn(a.queueDialogListView, "Gamma", null).performClick();
        idle();
        assertTrue(a.statusText.getText().toString().endsWith(t(a, "no_cached_file_for") + "Gamma"));
        assertFalse(a.player.isPlaying());
        // Nothing plays, so neither the wake lock nor the Wi-Fi lock is held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, shadowOf((WifiManager) a.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
    }
}
