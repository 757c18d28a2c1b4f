package com.miretor.navidrome;

import static com.miretor.navidrome.AppTestSupport.writeSong;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import java.io.File;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.MusicServer;

/** The rules caching and downloads rest on: cache file names, partial downloads, the stored download task. */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private File music;
    private MusicServer server;
    private int port;

    @Before
    public void setUp() throws Exception {
        music = tmp.newFolder("music");
        writeSong(music, "long.wav", "Long", "Ann", "First", 60);
        server = new MusicServer(music, "alice", "secret");
        // Port 0 asks for any free port; the port actually bound is kept for streamUrl.
        port = server.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String streamUrl(String relativePath) {
        return "http://127.0.0.1:" + port + "/rest/stream?id=" + AppUtil.md5(relativePath)
                + "&u=alice&p=secret&v=1.16.1&c=test";
    }

    /**
     * Only id and suffix vary between test songs, and the suffix is checked after the store
     * round-trip.
     */
    private static Song song(String id, String suffix) {
        return new Song(id, "T", "A", "B", suffix, "");
    }

    @Test
    public void idsThatCouldLeaveTheCacheFolderAreHashed() {
        SongCacheManager cache = new SongCacheManager(app);
        File folder = new File(app.getFilesDir(), "music_cache");
        assertEquals(new File(folder, "42.flac"), cache.musicFile(song("42", "flac")));
        // An id with ".." or a path separator is replaced by its md5 so the file stays inside
        // music_cache. A suffix containing "/" falls back to mp3, as does an empty suffix on the
        // next check. A plain id such as "42" keeps its own name.
        assertEquals(new File(folder, AppUtil.md5("../../shared_prefs/x") + ".mp3"),
                cache.musicFile(song("../../shared_prefs/x", "m/p3")));
        assertEquals(new File(folder, AppUtil.md5("a\\b") + ".mp3"), cache.musicFile(song("a\\b", "")));
    }

    @Test
    public void onlyACompleteDownloadCountsAsCached() throws Exception {
        SongCacheManager cache = new SongCacheManager(app);
        // This id matches the stream id of long.wav, so downloads of this song fetch that file.
        Song song = song(AppUtil.md5("long.wav"), "wav");
        File target = cache.musicFile(song);
        // The partial file sits beside the target with ".part" appended.
        File part = new File(target.getPath() + ".part");
        // A leftover partial file and an empty file are not a cached song.
        Files.write(part.toPath(), new byte[100]);
        assertTrue(target.createNewFile());
        assertFalse(cache.isSongCached(song));
        // A failed request leaves no partial file behind.
        try {
            // gone.wav is not in the music folder, so the server answers 404 and downloadSong
            // throws IllegalStateException with "HTTP 404".
            cache.downloadSong(song, streamUrl("gone.wav"), (done, total) -> { });
            fail("404 accepted");
        } catch (IllegalStateException expected) {
            assertEquals("HTTP 404", expected.getMessage());
        }
        assertFalse(part.exists());
        // Cancelled midway: neither a partial file nor a cached song.
        boolean[] started = {false};
        try {
            // The cancel check turns true once progress reports any byte, so the download stops
            // after its first chunk and throws InterruptedIOException.
            cache.downloadSong(song, streamUrl("long.wav"), (done, total) -> started[0] = done > 0, () -> started[0]);
            fail("cancel ignored");
        } catch (InterruptedIOException expected) {
        }
        assertFalse(part.exists());
        assertFalse(cache.isSongCached(song));
        // A full download replaces the empty file with every byte.
        long[] last = {0, 0};
        cache.downloadSong(song, streamUrl("long.wav"), (done, total) -> { last[0] = done; last[1] = total; });
        assertTrue(cache.isSongCached(song));
        assertFalse(part.exists());
        long size = new File(music, "long.wav").length();
        assertEquals(size, target.length());
        // At the end, progress reports both done and total equal to the file size. For example, 60
        // seconds at 8000 one-byte mono samples gives 480000 sample bytes plus the WAV header.
        // musicCacheBytes counts only this one file.
        assertEquals(size, last[0]);
        assertEquals(size, last[1]);
        assertEquals(size, cache.musicCacheBytes());
    }

    @Test
    public void taskStoreKeepsOneTaskAndForgetsInactiveOrUnreadableOnes() {
        DownloadTaskStore store = new DownloadTaskStore(app);
        // The skipped ids include "", which load drops, leaving only "a". The null cancelled set
        // comes back empty.
        store.save(new DownloadTaskStore.Snapshot(true, true, "playlist", "pl1", "Road Trip", 3, 1, 2, "Charlie",
                Arrays.asList(song("a", "wav"), song("c", "flac")), new LinkedHashSet<>(Arrays.asList("a", "")),
                null, Collections.singleton("c")));
        DownloadTaskStore.Snapshot back = new DownloadTaskStore(app).load();
        assertTrue(back.paused);
        assertEquals("playlist|pl1|Road Trip|3|1|2|Charlie",
                back.kind + "|" + back.sourceId + "|" + back.sourceName + "|" + back.total + "|" + back.done
                        + "|" + back.currentIndex + "|" + back.currentSong);
        assertEquals("c", back.songs.get(1).id);
        assertEquals("flac", back.songs.get(1).suffix);
        assertEquals(Collections.singleton("a"), back.skippedSongIds);
        assertTrue(back.cancelledSongIds.isEmpty());
        assertEquals(Collections.singleton("c"), back.failedSongIds);
        // A task that is no longer active is erased, not stored as inactive.
        store.save(new DownloadTaskStore.Snapshot(false, false, "song", "a", "A", 1, 0, 0, "", null, null, null, null));
        assertNull(store.load());
        assertFalse(app.getSharedPreferences("navidrome", Context.MODE_PRIVATE).contains("downloadTaskJson"));
        // Unparseable JSON under the key makes load return null rather than throw.
        app.getSharedPreferences("navidrome", Context.MODE_PRIVATE).edit().putString("downloadTaskJson", "{broken").commit();
        assertNull(store.load());
    }
}
