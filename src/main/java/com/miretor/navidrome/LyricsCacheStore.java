/*
 * Lets a failed load or save pass as a soft miss. A missing, empty or unparsable cache file reads
 * as null, a failed write is dropped, and an unparsable block list reads as empty. Each block-list
 * change reads the whole set from preferences, edits it and writes it back only if it changed.
 */
package com.miretor.navidrome;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Caches API lyrics as one "<song.id>.json" file per song under the app files dir (an id with a
 * path separator, as local songs have, is hashed). Blocked song ids are kept as a JSON array
 * string in preferences.
 */
final class LyricsCacheStore {
    /**
     * Holding the application context rather than the one passed in keeps the store from
     * referencing an activity.
     */
    private final Context appContext;
    private final SharedPreferences prefs;

    LyricsCacheStore(Context context) {
        appContext = context.getApplicationContext();
        // This is the same "navidrome" preferences file that the lyrics coordinator and profile
        // manager read.
        prefs = appContext.getSharedPreferences("navidrome", Context.MODE_PRIVATE);
    }

    /**
     * Creates the cache directory on first use. song and song.id must be non-null.
     */
    File lyricsFile(Song song) {
        File dir = new File(appContext.getFilesDir(), "lyrics_cache");
        if (!dir.exists()) dir.mkdirs();
        // Id "abc123" maps to "abc123.json". An id containing '/' or '\' maps to its md5 plus
        // ".json", so it cannot point into a subdirectory.
        String name = song.id.indexOf('/') >= 0 || song.id.indexOf('\\') >= 0 ? AppUtil.md5(song.id) : song.id;
        return new File(dir, name + ".json");
    }

    JSONObject loadApiLyrics(Song song) {
        File file = lyricsFile(song);
        // A zero-length file is treated as no cache.
        if (file.exists() && file.length() != 0) {
            try (FileInputStream fis = new FileInputStream(file)) {
                byte[] bytes = AppUtil.readAll(fis);
                // Any read or JSON parse error returns null, the same as a missing file.
                return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Replaces the whole file with the JSON text. A null song or null data is ignored.
     */
    void saveApiLyrics(Song song, JSONObject lrcData) {
        if (song == null || lrcData == null) return;
        File file = lyricsFile(song);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(lrcData.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }

    /**
     * A null or empty id is never blocked. Preferences are parsed on every call.
     */
    boolean isApiLyricsBlocked(Song song) {
        return song != null && song.id != null && !song.id.isEmpty()
                && blockedSongIds().contains(song.id);
    }

    void blockApiLyrics(Song song) {
        if (song == null || song.id == null || song.id.isEmpty()) return;
        Set<String> ids = blockedSongIds();
        // add returns false for an id already present, which skips the write.
        if (ids.add(song.id)) {
            saveBlockedSongIds(ids);
        }
    }

    /** Reads and writes the block list once for all the songs. */
    void unblockApiLyrics(List<Song> songs) {
        Set<String> ids = blockedSongIds();
        boolean changed = false;
        // songs itself must be non-null; null songs and null ids are skipped.
        for (Song song : songs) {
            if (song != null && song.id != null) changed |= ids.remove(song.id);
        }
        if (changed) {
            saveBlockedSongIds(ids);
        }
    }

    /**
     * Returns a fresh mutable set. A malformed string yields an empty set, and empty strings in
     * the array are dropped.
     */
    private Set<String> blockedSongIds() {
        Set<String> ids = new HashSet<>();
        String raw = prefs.getString("blockedApiLyricsSongs", "");
        if (raw == null || raw.isEmpty()) return ids;
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                String id = array.optString(i, "");
                if (!id.isEmpty()) {
                    ids.add(id);
                }
            }
        } catch (Exception ignored) {
        }
        return ids;
    }

    private void saveBlockedSongIds(Set<String> ids) {
        try {
            JSONArray array = new JSONArray();
            for (String id : ids) {
                array.put(id);
            }
            // apply saves asynchronously. The array order follows the HashSet, so it is arbitrary.
            prefs.edit().putString("blockedApiLyricsSongs", array.toString()).apply();
        } catch (Exception ignored) {
        }
    }
}
