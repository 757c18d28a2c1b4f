/*
 * Keeps the app's library state in one private SharedPreferences file: song, album and playlist
 * lists, song lists per playlist, album and local folder, view settings, and server and lyrics API
 * profiles. Lists are stored as JSON strings under fixed keys or under keys built from a bucket,
 * an id or an AppUtil.md5 value. Loads return an empty list or a default when the key is missing
 * or the JSON does not parse. Saves swallow serialization exceptions. Song and playlist lists pass
 * through the dedupe helpers, which keep the first entry for each key in input order. Every write
 * goes through apply(), and each upsert reads the whole stored list and writes the whole list
 * back.
 */
package com.miretor.navidrome;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryStore {
    /**
     * Every method reads and writes this one preferences file, so key names must stay unique
     * across all the kinds of data stored here.
     */
    private final SharedPreferences prefs;

    LibraryStore(Context context) {
        // The application context is used, so the store holds no reference to whatever Activity or
        // Service created it.
        prefs = context.getApplicationContext().getSharedPreferences("navidrome", Context.MODE_PRIVATE);
    }

    /**
     * The unbucketed song list lives under "songListJson". An empty string means nothing was ever
     * saved. Results are deduped on read as well as on save, so callers get no duplicates even if
     * the stored array has them.
     */
    List<Song> loadSongs() {
        String raw = prefs.getString("songListJson", "");
        if (raw.isEmpty()) return new ArrayList<>();
        try {
            return dedupeSongs(LibraryJson.parseSongs(new JSONArray(raw)));
        } catch (Exception ignored) {
            return new ArrayList<>();
        }
    }

    void saveSongs(List<Song> songs) {
        try {
            prefs.edit().putString("songListJson", LibraryJson.songsToJson(dedupeSongs(songs)).toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * A null or empty bucket maps to "songListJson_global". That key is separate from the
     * unbucketed "songListJson" read by loadSongs().
     */
    List<Song> loadSongs(String bucket) {
        String raw = prefs.getString(songBucketKey(bucket), "");
        if (raw.isEmpty()) return new ArrayList<>();
        try {
            return dedupeSongs(LibraryJson.parseSongs(new JSONArray(raw)));
        } catch (Exception ignored) {
            return new ArrayList<>();
        }
    }

    void saveSongs(String bucket, List<Song> songs) {
        try {
            prefs.edit().putString(songBucketKey(bucket), LibraryJson.songsToJson(dedupeSongs(songs)).toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Matches on the exact id. The first match is replaced in place, which keeps its position;
     * otherwise the song is appended. saveSongs then dedupes by metadata, so a new id whose
     * backendSource, title, artist, album, suffix and fileName all equal an existing entry's is
     * appended and then dropped, and the earlier entry stays.
     */
    void upsertSong(Song song) {
        if (song == null || song.id == null || song.id.isEmpty()) return;
        List<Song> songs = loadSongs();
        boolean replaced = false;
        for (int i = 0; i < songs.size(); i++) {
            if (song.id.equals(songs.get(i).id)) {
                songs.set(i, song);
                replaced = true;
                break;
            }
        }
        if (!replaced) songs.add(song);
        saveSongs(songs);
    }

    /**
     * Same read-replace-or-append-write sequence as upsertSong(Song), applied to the bucket's own
     * song key.
     */
    void upsertSong(String bucket, Song song) {
        if (song == null || song.id == null || song.id.isEmpty()) return;
        List<Song> songs = loadSongs(bucket);
        boolean replaced = false;
        for (int i = 0; i < songs.size(); i++) {
            if (song.id.equals(songs.get(i).id)) {
                songs.set(i, song);
                replaced = true;
                break;
            }
        }
        if (!replaced) songs.add(song);
        saveSongs(bucket, songs);
    }

    /**
     * Unlike songs, albums are neither deduped on load nor on save.
     */
    List<Album> loadAlbums() {
        String raw = prefs.getString("albumListJson", "");
        if (raw.isEmpty()) return new ArrayList<>();
        try {
            return LibraryJson.parseAlbums(new JSONArray(raw));
        } catch (Exception ignored) {
            return new ArrayList<>();
        }
    }

    void saveAlbums(List<Album> albums) {
        try {
            prefs.edit().putString("albumListJson", LibraryJson.albumsToJson(albums).toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Server playlists come first and local ones second. Because dedupe keeps the first entry, a
     * server playlist wins over a local one with the same trimmed backendSource and id.
     */
    List<Playlist> loadPlaylists() {
        List<Playlist> result = new ArrayList<>();
        result.addAll(loadPlaylistBucket("playlistListJson"));
        result.addAll(loadPlaylistBucket("localPlaylistListJson"));
        return dedupePlaylists(result);
    }

    /**
     * Only the server list is scoped by bucket. The local playlist list is the same for every
     * bucket.
     */
    List<Playlist> loadPlaylists(String bucket) {
        List<Playlist> result = new ArrayList<>();
        result.addAll(loadPlaylistBucket(playlistBucketKey(bucket)));
        result.addAll(loadPlaylistBucket("localPlaylistListJson"));
        return dedupePlaylists(result);
    }

    /**
     * Reads only the bucket's server list and drops entries whose id is null or starts with
     * "local_". The local playlist key is not read here.
     */
    List<Playlist> loadServerPlaylists(String bucket) {
        List<Playlist> all = loadPlaylistBucket(playlistBucketKey(bucket));
        List<Playlist> result = new ArrayList<>();
        for (Playlist p : all) {
            if (p != null && p.id != null && !p.id.startsWith("local_")) result.add(p);
        }
        return dedupePlaylists(result);
    }

    /**
     * Writes the whole list, after dedupe, to the unbucketed "playlistListJson" key. Local entries
     * passed in are stored there too.
     */
    void savePlaylists(List<Playlist> playlists) {
        savePlaylistBucket("playlistListJson", playlists);
    }

    void savePlaylists(String bucket, List<Playlist> playlists) {
        savePlaylistBucket(playlistBucketKey(bucket), playlists);
    }

    void saveLocalPlaylists(List<Playlist> playlists) {
        savePlaylistBucket("localPlaylistListJson", playlists);
    }

    List<Playlist> loadLocalPlaylists() {
        return dedupePlaylists(loadPlaylistBucket("localPlaylistListJson"));
    }

    void saveSavedQQPlaylists(List<Playlist> playlists) {
        savePlaylistBucket("qqSavedPlaylistListJson", playlists);
    }

    List<Playlist> loadSavedQQPlaylists() {
        return dedupePlaylists(loadPlaylistBucket("qqSavedPlaylistListJson"));
    }

    void saveQQUserPlaylists(List<Playlist> playlists) {
        savePlaylistBucket("qqUserPlaylistListJson", playlists);
    }

    List<Playlist> loadQQUserPlaylists() {
        return dedupePlaylists(loadPlaylistBucket("qqUserPlaylistListJson"));
    }

    /**
     * The LinkedHashSet keeps stored order and collapses repeats. Empty strings are skipped.
     * Malformed JSON fails in the JSONArray constructor, before any key is added, so the result is
     * either every non-empty key or an empty set.
     */
    Set<String> loadHiddenQQPlaylistKeys() {
        Set<String> keys = new LinkedHashSet<>();
        String raw = prefs.getString("qqHiddenPlaylistKeysJson", "");
        if (raw.isEmpty()) return keys;
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                String key = arr.optString(i, "");
                if (!key.isEmpty()) keys.add(key);
            }
        } catch (Exception ignored) {
        }
        return keys;
    }

    /**
     * A null or empty set stores "[]", which clears all hidden keys. Null and empty entries are
     * skipped, so they never come back from the loader.
     */
    void saveHiddenQQPlaylistKeys(Set<String> keys) {
        JSONArray arr = new JSONArray();
        if (keys != null) {
            for (String key : keys) {
                if (key == null || key.isEmpty()) continue;
                arr.put(key);
            }
        }
        prefs.edit().putString("qqHiddenPlaylistKeysJson", arr.toString()).apply();
    }

    /**
     * The key is the trimmed backendSource, a "|" and the trimmed id. For example, ("a","7") and
     * ("a"," 7 ") collide and only the first is kept, while ("b","7") stays separate. Playlists
     * with a blank id are dropped, and the kept objects are returned untrimmed.
     */
    private List<Playlist> dedupePlaylists(List<Playlist> source) {
        List<Playlist> result = new ArrayList<>();
        if (source == null || source.isEmpty()) return result;
        Map<String, Playlist> seen = new LinkedHashMap<>();
        for (Playlist playlist : source) {
            if (playlist == null) continue;
            String id = playlist.id == null ? "" : playlist.id.trim();
            if (id.isEmpty()) continue;
            String backendSource = playlist.backendSource == null ? "" : playlist.backendSource.trim();
            String key = backendSource + "|" + id;
            if (!seen.containsKey(key)) seen.put(key, playlist);
        }
        result.addAll(seen.values());
        return result;
    }

    /**
     * Returns the raw parsed list without dedupe. Every public loader applies dedupePlaylists
     * itself.
     */
    private List<Playlist> loadPlaylistBucket(String key) {
        String raw = prefs.getString(key, "");
        if (raw.isEmpty()) return new ArrayList<>();
        try {
            return LibraryJson.parsePlaylists(new JSONArray(raw));
        } catch (Exception ignored) {
            return new ArrayList<>();
        }
    }

    /**
     * Dedupes before writing, so a stored playlist array holds no two entries with the same
     * backendSource and id.
     */
    private void savePlaylistBucket(String key, List<Playlist> playlists) {
        try {
            prefs.edit().putString(key, LibraryJson.playlistsToJson(dedupePlaylists(playlists)).toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * The key uses the id as is, with no hashing. The id is also passed to parseSongs. Playlist
     * song lists are not deduped, so duplicates and order are kept.
     */
    List<Song> loadPlaylistSongs(String playlistId) {
        String raw = prefs.getString("plSongs_" + playlistId, "");
        if (raw.isEmpty()) return new ArrayList<>();
        try {
            return LibraryJson.parseSongs(new JSONArray(raw), playlistId);
        } catch (Exception ignored) {
            return new ArrayList<>();
        }
    }

    /**
     * A null array stores "[]", which the loader turns back into an empty list.
     */
    void savePlaylistSongs(String playlistId, JSONArray arr) {
        prefs.edit().putString("plSongs_" + playlistId, arr == null ? "[]" : arr.toString()).apply();
    }

    /**
     * Writes the list as given. Unlike saveSongs, there is no dedupe, so repeated tracks in a
     * playlist survive.
     */
    void savePlaylistSongs(String playlistId, List<Song> songs) {
        try {
            prefs.edit().putString("plSongs_" + playlistId, LibraryJson.songsToJson(songs).toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads "plSongs_<scope>_<id>". With a null bucket this is "plSongs_global_<id>", which
     * differs from the unbucketed "plSongs_<id>" key.
     */
    List<Song> loadPlaylistSongs(String bucket, String playlistId) {
        String raw = prefs.getString(playlistSongsKey(bucket, playlistId), "");
        if (raw.isEmpty()) return new ArrayList<>();
        try {
            return LibraryJson.parseSongs(new JSONArray(raw), playlistId);
        } catch (Exception ignored) {
            return new ArrayList<>();
        }
    }

    void savePlaylistSongs(String bucket, String playlistId, List<Song> songs) {
        try {
            prefs.edit().putString(playlistSongsKey(bucket, playlistId), LibraryJson.songsToJson(songs).toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * 0 means never played or no id. The key hashes the id through AppUtil.md5.
     */
    long loadPlaylistLastPlayedAt(String playlistId) {
        if (playlistId == null || playlistId.isEmpty()) return 0L;
        return prefs.getLong(playlistLastPlayedKey(playlistId), 0L);
    }

    /**
     * Timestamps of zero or below are ignored, so this method cannot reset a stored time back to
     * 0.
     */
    void savePlaylistLastPlayedAt(String playlistId, long timestampMillis) {
        if (playlistId == null || playlistId.isEmpty() || timestampMillis <= 0) return;
        prefs.edit().putLong(playlistLastPlayedKey(playlistId), timestampMillis).apply();
    }

    /**
     * Keeps stored order and skips empty ids. Because the result is a List, repeated ids are kept.
     */
    List<String> loadHomeCardOrder() {
        List<String> out = new ArrayList<>();
        String raw = prefs.getString("homeCardOrderJson", "");
        if (raw.isEmpty()) return out;
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                String id = arr.optString(i, "");
                if (!id.isEmpty()) out.add(id);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    void saveHomeCardOrder(List<String> orderIds) {
        JSONArray arr = new JSONArray();
        if (orderIds != null) {
            for (String id : orderIds) {
                if (id == null || id.isEmpty()) continue;
                arr.put(id);
            }
        }
        prefs.edit().putString("homeCardOrderJson", arr.toString()).apply();
    }

    /**
     * -1 means unknown. saveServerSongCount rejects negative counts, so -1 is never stored and
     * always means no value.
     */
    int loadServerSongCount(String serverProfileId) {
        if (serverProfileId == null || serverProfileId.isEmpty()) return -1;
        return prefs.getInt(serverSongCountKey(serverProfileId), -1);
    }

    void saveServerSongCount(String serverProfileId, int count) {
        if (serverProfileId == null || serverProfileId.isEmpty() || count < 0) return;
        prefs.edit().putInt(serverSongCountKey(serverProfileId), count).apply();
    }

    /**
     * Removes only the bucket-scoped song list. The unbucketed "plSongs_<id>" entry is left alone.
     */
    void removePlaylistSongs(String bucket, String playlistId) {
        if (playlistId == null || playlistId.isEmpty()) return;
        prefs.edit().remove(playlistSongsKey(bucket, playlistId)).apply();
    }

    /**
     * Removes only the unbucketed "plSongs_<id>" key, not any bucket-scoped copies.
     */
    void removePlaylistSongs(String playlistId) {
        if (playlistId == null || playlistId.isEmpty()) return;
        prefs.edit().remove("plSongs_" + playlistId).apply();
    }

    private String playlistBucketKey(String bucket) {
        return "playlistListJson_" + scopeKey(bucket);
    }

    private String playlistSongsKey(String bucket, String playlistId) {
        return "plSongs_" + scopeKey(bucket) + "_" + (playlistId == null ? "" : playlistId);
    }

    /**
     * Null and empty both map to "global". For example, scopeKey("srv1") gives "srv1", so
     * playlistBucketKey("srv1") is "playlistListJson_srv1".
     */
    private String scopeKey(String bucket) {
        return bucket == null || bucket.isEmpty() ? "global" : bucket;
    }

    private String songBucketKey(String bucket) {
        return "songListJson_" + scopeKey(bucket);
    }

    private String serverSongCountKey(String serverProfileId) {
        return "serverSongCount_" + serverProfileId;
    }

    private String playlistLastPlayedKey(String playlistId) {
        return "playlistLastPlayed_" + AppUtil.md5(playlistId);
    }

    /**
     * The id is not part of the key when metadata is present. Two songs with different ids but
     * equal trimmed backendSource, title, artist, album, suffix and fileName collapse into the
     * first. The same title in "mp3" and in "flac" stays as two entries.
     */
    private List<Song> dedupeSongs(List<Song> source) {
        List<Song> result = new ArrayList<>();
        if (source == null || source.isEmpty()) return result;
        Map<String, Song> seen = new LinkedHashMap<>();
        for (Song song : source) {
            if (song == null) continue;
            String backendSource = song.backendSource == null ? "" : song.backendSource.trim();
            String sourceUri = song.sourceUri == null ? "" : song.sourceUri.trim();
            String id = song.id == null ? "" : song.id.trim();
            String fileName = song.fileName == null ? "" : song.fileName.trim();
            String title = song.title == null ? "" : song.title.trim();
            String artist = song.artist == null ? "" : song.artist.trim();
            String album = song.album == null ? "" : song.album.trim();
            String suffix = song.suffix == null ? "" : song.suffix.trim();
            String key = backendSource + "|" + title + "|" + artist + "|" + album + "|" + suffix + "|" + fileName;
            // Songs without any metadata fall back to their URI, or their id.
            if (title.isEmpty() && artist.isEmpty() && album.isEmpty()) {
                // If sourceUri and id are both blank, every such song with the same backendSource
                // gets the same key, and only the first one survives.
                key = !sourceUri.isEmpty() ? backendSource + "|" + sourceUri : backendSource + "|" + id;
            }
            if (!seen.containsKey(key)) seen.put(key, song);
        }
        result.addAll(seen.values());
        return result;
    }

    /**
     * A null id is read as the AppUtil.md5 value of "". saveAlbumSongs rejects null and empty ids,
     * so this class never writes that key. Album song lists are not deduped.
     */
    List<Song> loadAlbumSongs(String albumId) {
        String raw = prefs.getString("albumSongs_" + AppUtil.md5(albumId == null ? "" : albumId), "");
        if (raw.isEmpty()) return new ArrayList<>();
        try {
            return LibraryJson.parseSongs(new JSONArray(raw));
        } catch (Exception ignored) {
            return new ArrayList<>();
        }
    }

    void saveAlbumSongs(String albumId, List<Song> songs) {
        if (albumId == null || albumId.isEmpty()) return;
        try {
            prefs.edit().putString("albumSongs_" + AppUtil.md5(albumId), LibraryJson.songsToJson(songs).toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * The local song list has no bucket and no dedupe, and is stored as given.
     */
    List<Song> loadLocalSongs() {
        String raw = prefs.getString("localSongListJson", "");
        if (raw.isEmpty()) return new ArrayList<>();
        try {
            return LibraryJson.parseSongs(new JSONArray(raw));
        } catch (Exception ignored) {
            return new ArrayList<>();
        }
    }

    void saveLocalSongs(List<Song> songs) {
        try {
            prefs.edit().putString("localSongListJson", LibraryJson.songsToJson(songs).toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Falls back to "localFolderUris" when the newer key is empty, and passes that array to the
     * same parser. A parse failure returns an empty list.
     */
    List<LocalFolder> loadLocalFolders() {
        String raw = prefs.getString("localFoldersJson", "");
        if (raw.isEmpty()) raw = prefs.getString("localFolderUris", "");
        List<LocalFolder> result = new ArrayList<>();
        if (raw.isEmpty()) return result;
        try {
            result.addAll(LibraryJson.parseLocalFolders(new JSONArray(raw)));
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Both keys go into one editor and one apply(), so they are written together. The second array
     * holds only the non-empty folder URIs.
     */
    void saveLocalFolders(List<LocalFolder> folders) {
        try {
            JSONArray arr = LibraryJson.localFoldersToJson(folders);
            JSONArray legacy = new JSONArray();
            if (folders != null) {
                for (LocalFolder folder : folders) {
                    if (folder == null || folder.uri == null || folder.uri.isEmpty()) continue;
                    legacy.put(folder.uri);
                }
            }
            prefs.edit()
                    .putString("localFoldersJson", arr.toString())
                    .putString("localFolderUris", legacy.toString())
                    .apply();
        } catch (Exception ignored) {
        }
    }

    List<Song> loadLocalFolderSongs(String folderUri) {
        String raw = prefs.getString(localFolderSongsKey(folderUri), "");
        if (raw.isEmpty()) return new ArrayList<>();
        try {
            return LibraryJson.parseSongs(new JSONArray(raw));
        } catch (Exception ignored) {
            return new ArrayList<>();
        }
    }

    void saveLocalFolderSongs(String folderUri, List<Song> songs) {
        try {
            prefs.edit().putString(localFolderSongsKey(folderUri), LibraryJson.songsToJson(songs).toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes only the folder's cached song list. The folder list itself is unchanged until
     * saveLocalFolders is called with the folder removed.
     */
    void removeLocalFolder(String folderUri) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(localFolderSongsKey(folderUri));
        editor.apply();
    }

    /**
     * Hashing the URI through AppUtil.md5 keeps arbitrary URI text out of the preference key. A
     * null URI is hashed as "".
     */
    private String localFolderSongsKey(String folderUri) {
        return "localFolderSongs_" + AppUtil.md5(folderUri == null ? "" : folderUri);
    }

    /**
     * Returns the stored SortMode name, or "" when none was saved. Converting it back to a
     * SortMode is left to the caller.
     */
    String loadPlaylistSortMode(String playlistId) {
        return prefs.getString("playlistSortMode_" + AppUtil.md5(playlistId == null ? "" : playlistId), "");
    }

    void savePlaylistSortMode(String playlistId, SortMode mode) {
        if (playlistId == null || playlistId.isEmpty() || mode == null) return;
        prefs.edit().putString("playlistSortMode_" + AppUtil.md5(playlistId), mode.name()).apply();
    }

    /**
     * Defaults to false for ids that were never saved.
     */
    boolean loadPlaylistCachedOnly(String playlistId) {
        return prefs.getBoolean("playlistCachedOnly_" + AppUtil.md5(playlistId == null ? "" : playlistId), false);
    }

    void savePlaylistCachedOnly(String playlistId, boolean cachedOnly) {
        if (playlistId == null || playlistId.isEmpty()) return;
        prefs.edit().putBoolean("playlistCachedOnly_" + AppUtil.md5(playlistId), cachedOnly).apply();
    }

    boolean loadSongsCachedOnly() {
        return prefs.getBoolean("songsCachedOnly", false);
    }

    void saveSongsCachedOnly(boolean cachedOnly) {
        prefs.edit().putBoolean("songsCachedOnly", cachedOnly).apply();
    }

    /**
     * saveSongsCachedOnly ignores a null or empty bucket, so for those buckets this always returns
     * the false default.
     */
    boolean loadSongsCachedOnly(String bucket) {
        return prefs.getBoolean("songsCachedOnly_" + AppUtil.md5(bucket == null ? "" : bucket), false);
    }

    void saveSongsCachedOnly(String bucket, boolean cachedOnly) {
        if (bucket == null || bucket.isEmpty()) return;
        prefs.edit().putBoolean("songsCachedOnly_" + AppUtil.md5(bucket), cachedOnly).apply();
    }

    /**
     * Returns the stored SortMode name, or "" when none was saved.
     */
    String loadSongsSortMode() {
        return prefs.getString("songsSortMode", "");
    }

    void saveSongsSortMode(SortMode mode) {
        if (mode == null) return;
        prefs.edit().putString("songsSortMode", mode.name()).apply();
    }

    /**
     * Defaults to false until the user enables caching off Wi-Fi.
     */
    boolean loadAllowNonWifiCaching() {
        return prefs.getBoolean("allowNonWifiCaching", false);
    }

    void saveAllowNonWifiCaching(boolean enabled) {
        prefs.edit().putBoolean("allowNonWifiCaching", enabled).apply();
    }

    /**
     * Takes a Set on save but returns a List, keeping stored order and skipping empty ids.
     */
    List<String> loadFavoriteSongIds() {
        String raw = prefs.getString("favoriteSongIdsJson", "");
        List<String> list = new ArrayList<>();
        if (raw.isEmpty()) return list;
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                String id = arr.optString(i, "");
                if (!id.isEmpty()) list.add(id);
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    void saveFavoriteSongIds(Set<String> ids) {
        JSONArray arr = new JSONArray();
        try {
            if (ids != null) {
                for (String id : ids) {
                    if (id == null || id.isEmpty()) continue;
                    arr.put(id);
                }
            }
            prefs.edit().putString("favoriteSongIdsJson", arr.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * The try sits outside the loop. If an entry is not a JSON object, getJSONObject throws and
     * the profiles parsed before it are returned. A missing id becomes "", and backendType is
     * resolved by BackendType.fromString.
     */
    List<ServerProfile> loadServerProfiles() {
        String raw = prefs.getString("serverProfilesJson", "");
        List<ServerProfile> list = new ArrayList<>();
        if (raw.isEmpty()) return list;
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.getJSONObject(i);
                ServerProfile profile = new ServerProfile(
                        item.optString("id"),
                        item.optString("name", "Server"),
                        item.optString("serverBase", ""),
                        item.optString("username", ""),
                        item.optString("password", ""),
                        BackendType.fromString(item.optString("backendType", "")),
                        item.optString("token", "")
                );
                list.add(profile);
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    /**
     * The array is written only after every profile is built. Any exception while building it,
     * such as from a null profile or backendType, skips the write and leaves the previously stored
     * profiles in place.
     */
    void saveServerProfiles(List<ServerProfile> profiles) {
        JSONArray arr = new JSONArray();
        try {
            if (profiles != null) {
                for (ServerProfile profile : profiles) {
                    JSONObject item = new JSONObject();
                    item.put("id", profile.id);
                    item.put("name", profile.name);
                    item.put("serverBase", profile.serverBase);
                    item.put("username", profile.username);
                    item.put("password", profile.password);
                    item.put("backendType", profile.backendType.name());
                    item.put("token", profile.token);
                    arr.put(item);
                }
            }
            prefs.edit().putString("serverProfilesJson", arr.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * "" means no active profile.
     */
    String loadActiveServerProfileId() {
        return prefs.getString("activeServerProfileId", "");
    }

    void saveActiveServerProfileId(String profileId) {
        prefs.edit().putString("activeServerProfileId", profileId == null ? "" : profileId).apply();
    }

    /**
     * As with server profiles, a non-object entry stops parsing and returns the profiles read so
     * far. Missing fields get defaults: "API" for the name, a fixed default provider string, and
     * "" for the base URL.
     */
    List<LyricsApiProfile> loadLyricsApiProfiles() {
        String raw = prefs.getString("lyricsApiProfilesJson", "");
        List<LyricsApiProfile> list = new ArrayList<>();
        if (raw.isEmpty()) return list;
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.getJSONObject(i);
                list.add(new LyricsApiProfile(
                        item.optString("id"),
                        item.optString("name", "API"),
                        item.optString("provider", "vkeys"),
                        item.optString("baseUrl", "")
                ));
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    void saveLyricsApiProfiles(List<LyricsApiProfile> profiles) {
        JSONArray arr = new JSONArray();
        try {
            if (profiles != null) {
                for (LyricsApiProfile profile : profiles) {
                    JSONObject item = new JSONObject();
                    item.put("id", profile.id);
                    item.put("name", profile.name);
                    item.put("provider", profile.provider);
                    item.put("baseUrl", profile.baseUrl);
                    arr.put(item);
                }
            }
            prefs.edit().putString("lyricsApiProfilesJson", arr.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * When no id has been saved under "activeLyricsApiProfileId", the value stored under
     * "lyrics_api_source" is returned instead. saveActiveLyricsApiProfileId writes only the first
     * key, so saving "" brings this fallback back into effect.
     */
    String loadActiveLyricsApiProfileId() {
        String diyId = prefs.getString("activeLyricsApiProfileId", "");
        if (diyId == null || diyId.isEmpty()) {
            String source = prefs.getString("lyrics_api_source", "");
            if (source != null && !source.isEmpty()) return source;
        }
        return diyId == null ? "" : diyId;
    }

    void saveActiveLyricsApiProfileId(String profileId) {
        prefs.edit().putString("activeLyricsApiProfileId", profileId == null ? "" : profileId).apply();
    }
}
