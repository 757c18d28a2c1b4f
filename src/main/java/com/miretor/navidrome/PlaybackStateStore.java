/*
 * Persists the play queue, the list it was built from, the current index, the position and the
 * playing flag in private shared preferences, and reads them back as a Snapshot. One global slot
 * uses fixed keys. Per-folder slots build every key from a hash of the folder key, so each folder
 * keeps its own state. Each save puts all five values in one editor batch. Each load returns null
 * rather than a partial snapshot when the stored state is missing, out of range or unparsable.
 */
package com.miretor.navidrome;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.json.JSONArray;

final class PlaybackStateStore {
    /**
     * Value holder for one restored state. The shorter constructors reuse queue as sourceQueue and
     * default playing to false.
     */
    static final class Snapshot {
        final List<Song> queue;
        final List<Song> sourceQueue;
        final int index;
        final long position;
        final boolean playing;

        Snapshot(List<Song> queue, int index, long position) {
            this(queue, queue, index, position, false);
        }

        Snapshot(List<Song> queue, int index, long position, boolean playing) {
            this(queue, queue, index, position, playing);
        }

        Snapshot(List<Song> queue, List<Song> sourceQueue, int index, long position, boolean playing) {
            this.queue = queue;
            this.sourceQueue = sourceQueue;
            this.index = index;
            this.position = position;
            this.playing = playing;
        }
    }

    private final SharedPreferences prefs;

    PlaybackStateStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("navidrome", Context.MODE_PRIVATE);
    }

    void save(List<Song> queue, int index, long position) {
        save(queue, queue, index, position, false);
    }

    void save(List<Song> queue, int index, long position, boolean playing) {
        save(queue, queue, index, position, playing);
    }

    /**
     * Both lists are serialized inside the editor chain before apply, so an exception from
     * serialization drops the whole batch and the previously stored state stays as it was. A null
     * sourceQueue falls back to queue. A negative position is stored as 0, for example -250
     * becomes 0. The index is not checked here; load rejects bad values.
     */
    void save(List<Song> queue, List<Song> sourceQueue, int index, long position, boolean playing) {
        try {
            prefs.edit()
                    .putString("playbackQueueJson", LibraryJson.songsToJson(queue).toString())
                    .putString("playbackQueueSourceJson", LibraryJson.songsToJson(sourceQueue != null ? sourceQueue : queue).toString())
                    .putInt("playbackIndex", index)
                    .putLong("playbackPosition", Math.max(0L, position))
                    .putBoolean("playbackPlaying", playing)
                    .apply();
        } catch (Exception ignored) {
        }
    }

    void saveLocalFolder(String folderKey, List<Song> queue, int index, long position, boolean playing) {
        saveLocalFolder(folderKey, queue, queue, index, position, playing);
    }

    /**
     * A null or empty folder key is ignored silently. Otherwise this writes the same five values
     * as save, under keys built by localKey.
     */
    void saveLocalFolder(String folderKey, List<Song> queue, List<Song> sourceQueue, int index, long position, boolean playing) {
        if (folderKey == null || folderKey.isEmpty()) return;
        try {
            prefs.edit()
                    .putString(localKey(folderKey, "queue"), LibraryJson.songsToJson(queue).toString())
                    .putString(localKey(folderKey, "sourceQueue"), LibraryJson.songsToJson(sourceQueue != null ? sourceQueue : queue).toString())
                    .putInt(localKey(folderKey, "index"), index)
                    .putLong(localKey(folderKey, "position"), Math.max(0L, position))
                    .putBoolean(localKey(folderKey, "playing"), playing)
                    .apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null when no queue was ever saved or the index still has its -1 default.
     */
    Snapshot load() {
        String encoded = prefs.getString("playbackQueueJson", "");
        String encodedSource = prefs.getString("playbackQueueSourceJson", "");
        int index = prefs.getInt("playbackIndex", -1);
        long position = prefs.getLong("playbackPosition", 0L);
        boolean playing = prefs.getBoolean("playbackPlaying", false);
        // Returns null when the saved queue parses to an empty list or the index is past its end.
        // For example, index 3 with a three-song queue gives null, because 3 >= 3.
        if (encoded.isEmpty() || index < 0) return null;
        try {
            List<Song> queue = LibraryJson.parseSongs(new JSONArray(encoded));
            if (queue.isEmpty() || index >= queue.size()) return null;
            List<Song> sourceQueue = queue;
            // An empty stored or parsed source list falls back to queue. A source string that
            // fails to parse throws, and the whole load returns null.
            if (!encodedSource.isEmpty()) {
                List<Song> parsedSource = LibraryJson.parseSongs(new JSONArray(encodedSource));
                if (!parsedSource.isEmpty()) sourceQueue = parsedSource;
            }
            return new Snapshot(queue, sourceQueue, index, Math.max(0L, position), playing);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Applies the same validation as load to the per-folder keys. A null or empty folder key
     * returns null without reading anything.
     */
    Snapshot loadLocalFolder(String folderKey) {
        if (folderKey == null || folderKey.isEmpty()) return null;
        String encoded = prefs.getString(localKey(folderKey, "queue"), "");
        String encodedSource = prefs.getString(localKey(folderKey, "sourceQueue"), "");
        int index = prefs.getInt(localKey(folderKey, "index"), -1);
        long position = prefs.getLong(localKey(folderKey, "position"), 0L);
        boolean playing = prefs.getBoolean(localKey(folderKey, "playing"), false);
        if (encoded.isEmpty() || index < 0) return null;
        try {
            List<Song> queue = LibraryJson.parseSongs(new JSONArray(encoded));
            if (queue.isEmpty() || index >= queue.size()) return null;
            List<Song> sourceQueue = queue;
            if (!encodedSource.isEmpty()) {
                List<Song> parsedSource = LibraryJson.parseSongs(new JSONArray(encodedSource));
                if (!parsedSource.isEmpty()) sourceQueue = parsedSource;
            }
            return new Snapshot(queue, sourceQueue, index, Math.max(0L, position), playing);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The folder key goes through AppUtil.md5, so the same folder always maps to the same five
     * keys. Suffixes are queue, sourceQueue, index, position and playing.
     */
    private String localKey(String folderKey, String suffix) {
        return "localPlayback_" + AppUtil.md5(folderKey) + "_" + suffix;
    }
}
