/*
 * Checks LyricsCacheStore's per-song JSON files and its list of blocked songs in the Robolectric
 * app's private storage. It then checks LyricsRepository's rule for when cached API lyrics may be
 * served. The fields share one store, and tests create a second store or repository over the same
 * context where persistence across instances matters.
 */
package com.miretor.navidrome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LyricsCacheStore, and the cache rules LyricsRepository applies to what it holds. */
@RunWith(RobolectricTestRunner.class)
public class LyricsCacheStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final LyricsCacheStore store = new LyricsCacheStore(context);
    /**
     * A plain numeric id, set against the local song below whose id is a URI.
     */
    private final Song song = new Song("42", "Song", "Ann", "Alb", "mp3", "");

    @Test
    public void lyricsAreKeptPerSongAlsoForLocalSongsWhoseIdIsAUri() throws Exception {
        // This id contains ':', '/' and '%', yet it still maps to its own file under lyrics_cache.
        Song local = new Song("local:file:///music/Ann%20-%20Song.wav", "Song", "Ann", "Alb", "wav", "");
        store.saveApiLyrics(local, new JSONObject().put("_api", "local"));
        store.saveApiLyrics(song, new JSONObject().put("_api", "first"));
        // A second save replaces the first for the same song.
        store.saveApiLyrics(song, new JSONObject().put("_api", "second"));
        assertEquals("local", store.loadApiLyrics(local).getString("_api"));
        assertEquals("second", store.loadApiLyrics(song).getString("_api"));
        assertEquals(new File(context.getFilesDir(), "lyrics_cache"), store.lyricsFile(local).getParentFile());
    }

    @Test
    public void aMissingEmptyOrBrokenFileIsAMiss() throws Exception {
        // No file, an empty file and invalid JSON all read back as null.
        assertNull(store.loadApiLyrics(song));
        Files.write(store.lyricsFile(song).toPath(), new byte[0]);
        assertNull(store.loadApiLyrics(song));
        Files.write(store.lyricsFile(song).toPath(), "{broken".getBytes("UTF-8"));
        assertNull(store.loadApiLyrics(song));
    }

    @Test
    public void blockedSongsAreKeptByIdAndASongWithoutIdIsNeverBlocked() {
        Song noId = new Song("", "Song", "Ann", "Alb", "mp3", "");
        store.blockApiLyrics(song);
        store.blockApiLyrics(noId);
        // A fresh store still sees the block, so it is persisted and not only held in memory.
        assertTrue(new LyricsCacheStore(context).isApiLyricsBlocked(song));
        assertFalse(store.isApiLyricsBlocked(new Song("43", "Other", "Ann", "Alb", "mp3", "")));
        assertFalse(store.isApiLyricsBlocked(noId));
        // A corrupt stored list reads as nothing blocked.
        context.getSharedPreferences("navidrome", 0).edit().putString("blockedApiLyricsSongs", "[broken").commit();
        assertFalse(store.isApiLyricsBlocked(song));
    }

    @Test
    public void cachedLyricsServeOnlyTheProfileThatFetchedThemAndNotLocalOnly() throws Exception {
        LyricsApiProfile vkeys = new LyricsApiProfile("v", "Mine", "vkeys", "http://127.0.0.1:9/vkeys");
        LyricsApiProfile oiapi = new LyricsApiProfile("o", "Other", "oiapi", "http://127.0.0.1:9/oiapi");
        // The cache entry records through _api which profile fetched it.
        store.saveApiLyrics(song, new JSONObject().put("_api", vkeys.cacheKey())
                .put("data", new JSONObject().put("lrc", "[00:01.00]cached")));
        LyricsRepository repository = new LyricsRepository(new SongCacheManager(context), store, null);
        repository.setActiveProfile(vkeys);
        LyricsDocument cached = repository.loadLyrics(song, LyricsSourceMode.AUTO, false);
        assertEquals("cached", cached.entries.get(0).primaryText);
        // The source label is the display name of the active profile.
        assertEquals("Mine", cached.sourceLabel);
        // EMBEDDED mode does not serve API cache entries.
        assertTrue(repository.loadLyrics(song, LyricsSourceMode.EMBEDDED, false).isEmpty());
        repository.setActiveProfile(oiapi);
        // A different profile misses even though the cache file exists.
        assertTrue(repository.loadLyrics(song, LyricsSourceMode.AUTO, false).isEmpty());
    }
}
