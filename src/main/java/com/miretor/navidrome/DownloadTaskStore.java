/*
 * Keeps at most one download task as a JSON string in the "navidrome" shared preferences under the
 * "downloadTaskJson" key, and reads it back. save writes only active snapshots; a null or inactive
 * one erases the key instead. load returns null when nothing is stored, when the stored task is
 * not active, or when parsing fails. Snapshot turns nulls into empty strings and empty collections
 * and copies what it is given, so callers can read every field without null checks.
 */
package com.miretor.navidrome;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class DownloadTaskStore {
    private final SharedPreferences prefs;

    DownloadTaskStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("navidrome", Context.MODE_PRIVATE);
    }

    void save(Snapshot snapshot) {
        // Clearing here keeps inactive tasks out of storage, so load can treat a present key as a
        // task to resume.
        if (snapshot == null || !snapshot.active) {
            clear();
            return;
        }
        // Any exception while building the JSON is swallowed before the write, so the previously
        // stored task, if any, stays in place.
        try {
            JSONObject json = new JSONObject();
            json.put("active", snapshot.active);
            json.put("paused", snapshot.paused);
            json.put("kind", snapshot.kind);
            json.put("sourceId", snapshot.sourceId);
            json.put("sourceName", snapshot.sourceName);
            json.put("total", snapshot.total);
            json.put("done", snapshot.done);
            json.put("currentIndex", snapshot.currentIndex);
            json.put("currentSong", snapshot.currentSong);
            json.put("songs", LibraryJson.songsToJson(snapshot.songs));
            json.put("skipped", setToJson(snapshot.skippedSongIds));
            json.put("cancelled", setToJson(snapshot.cancelledSongIds));
            json.put("failed", setToJson(snapshot.failedSongIds));
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            prefs.edit().putString("downloadTaskJson", json.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    Snapshot load() {
        // A missing key yields the empty default, which is treated as "no task".
        String raw = prefs.getString("downloadTaskJson", "");
        if (raw.isEmpty()) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(raw);
            // A missing "active" flag counts as inactive.
            if (!json.optBoolean("active", false)) {
                return null;
            }
            // Missing fields fall back to defaults: 0 for total and done, -1 for currentIndex, and
            // empty strings and collections elsewhere.
            return new Snapshot(
                    true,
                    json.optBoolean("paused", false),
                    json.optString("kind", ""),
                    json.optString("sourceId", ""),
                    json.optString("sourceName", ""),
                    json.optInt("total", 0),
                    json.optInt("done", 0),
                    json.optInt("currentIndex", -1),
                    json.optString("currentSong", ""),
                    LibraryJson.parseSongs(json.optJSONArray("songs")),
                    jsonToSet(json.optJSONArray("skipped")),
                    jsonToSet(json.optJSONArray("cancelled")),
                    jsonToSet(json.optJSONArray("failed"))
            );
        } catch (Exception ignored) {
            // Unreadable JSON is reported as no task, but the stored string is left as it is.
            return null;
        }
    }

    void clear() {
        prefs.edit().remove("downloadTaskJson").apply();
    }

    /**
     * A null set becomes an empty array, and null or empty ids are dropped, so they never come
     * back from jsonToSet.
     */
    private JSONArray setToJson(Set<String> values) {
        JSONArray array = new JSONArray();
        if (values == null) {
            return array;
        }
        for (String value : values) {
            if (value != null && !value.isEmpty()) {
                array.put(value);
            }
        }
        return array;
    }

    /**
     * LinkedHashSet keeps the array's order and drops repeated ids; empty entries are skipped.
     */
    private Set<String> jsonToSet(JSONArray array) {
        Set<String> values = new LinkedHashSet<>();
        if (array == null) {
            return values;
        }
        for (int i = 0; i < array.length(); i++) {
            String value = array.optString(i, "");
            if (!value.isEmpty()) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * Fields are final, but the list and sets are mutable copies that belong to the snapshot.
     */
    static final class Snapshot {
        final boolean active;
        final boolean paused;
        final String kind;
        final String sourceId;
        final String sourceName;
        final int total;
        final int done;
        final int currentIndex;
        final String currentSong;
        final List<Song> songs;
        final Set<String> skippedSongIds;
        final Set<String> cancelledSongIds;
        final Set<String> failedSongIds;

        Snapshot(boolean active,
                 boolean paused,
                 String kind,
                 String sourceId,
                 String sourceName,
                 int total,
                 int done,
                 int currentIndex,
                 String currentSong,
                 List<Song> songs,
                 Set<String> skippedSongIds,
                 Set<String> cancelledSongIds,
                 Set<String> failedSongIds) {
            this.active = active;
            this.paused = paused;
            this.kind = kind == null ? "" : kind;
            this.sourceId = sourceId == null ? "" : sourceId;
            this.sourceName = sourceName == null ? "" : sourceName;
            // Negative counts are clamped: a total of -3 is stored as 0. currentIndex is not
            // clamped, so the -1 default from load survives.
            this.total = Math.max(0, total);
            this.done = Math.max(0, done);
            this.currentIndex = currentIndex;
            this.currentSong = currentSong == null ? "" : currentSong;
            // Copying means later edits to the caller's list or sets do not change this snapshot.
            this.songs = songs == null ? new ArrayList<>() : new ArrayList<>(songs);
            this.skippedSongIds = skippedSongIds == null ? new LinkedHashSet<>() : new LinkedHashSet<>(skippedSongIds);
            this.cancelledSongIds = cancelledSongIds == null ? new LinkedHashSet<>() : new LinkedHashSet<>(cancelledSongIds);
            this.failedSongIds = failedSongIds == null ? new LinkedHashSet<>() : new LinkedHashSet<>(failedSongIds);
        }
    }
}
