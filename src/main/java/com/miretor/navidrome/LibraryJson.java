/*
 * Converts between the app's Song, Album, Playlist and LocalFolder objects and org.json arrays in
 * both directions. Each parse method returns an empty list for a null array and fills absent keys
 * with defaults, and each toJson method writes the same keys its parser reads, so stored data can
 * be read back field by field. Parsed songs are passed through SongNameParser.normalizeSongFields
 * before they are returned.
 */
package com.miretor.navidrome;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryJson {
    /**
     * Holds static helpers only and is never instantiated.
     */
    private LibraryJson() {}

    static List<Song> parseSongs(JSONArray array) throws Exception {
        // With an empty fallback, each song keeps the playlistId stored in its own JSON.
        return parseSongs(array, "");
    }

    /**
     * A non-empty playlistId overrides whatever each song object stores.
     */
    static List<Song> parseSongs(JSONArray array, String playlistId) throws Exception {
        List<Song> songs = new ArrayList<>();
        if (array == null) return songs;
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws if an element is not an object, which aborts the whole parse.
            songs.add(songFromJson(array.getJSONObject(i), playlistId));
        }
        return songs;
    }

    /**
     * Writes the same fourteen keys that songFromJson reads back.
     */
    static JSONArray songsToJson(List<Song> songs) throws Exception {
        JSONArray array = new JSONArray();
        for (Song song : songs) {
            JSONObject object = new JSONObject();
            object.put("id", song.id);
            object.put("title", song.title);
            object.put("artist", song.artist);
            object.put("album", song.album);
            object.put("suffix", song.suffix);
            object.put("coverArt", song.coverArt);
            object.put("sourceUri", song.sourceUri);
            object.put("localFolderUri", song.localFolderUri);
            object.put("playlistId", song.playlistId);
            object.put("fileName", song.fileName);
            object.put("backendSource", song.backendSource);
            object.put("addedAt", song.addedAt);
            object.put("playCount", song.playCount);
            object.put("lastPlayedAt", song.lastPlayedAt);
            array.put(object);
        }
        return array;
    }

    static List<LocalFolder> parseLocalFolders(JSONArray array) throws Exception {
        List<LocalFolder> folders = new ArrayList<>();
        if (array == null) return folders;
        for (int i = 0; i < array.length(); i++) {
            // Elements may be full objects or bare URI strings; a string becomes a folder named
            // "Local Folder" that fetches lyrics, has 0 songs and sorts by file name.
            Object value = array.get(i);
            if (value instanceof JSONObject) {
                JSONObject object = (JSONObject) value;
                // sortMode is stored by enum name, as localFoldersToJson writes it, and
                // SortMode.fromString falls back to FILE_NAME.
                folders.add(new LocalFolder(object.optString("uri"), object.optString("name", "Local Folder"), object.optBoolean("fetchLyrics", true), object.optInt("songCount", 0), SortMode.fromString(object.optString("sortMode", SortMode.FILE_NAME.name()), SortMode.FILE_NAME)));
            } else {
                String uri = String.valueOf(value);
                // Empty string entries are skipped instead of creating a folder without a URI.
                if (!uri.isEmpty()) folders.add(new LocalFolder(uri, "Local Folder", true, 0, SortMode.FILE_NAME));
            }
        }
        return folders;
    }

    static JSONArray localFoldersToJson(List<LocalFolder> folders) throws Exception {
        JSONArray array = new JSONArray();
        // A null list gives an empty array, unlike the other toJson methods, which iterate their
        // argument directly.
        if (folders == null) return array;
        for (LocalFolder folder : folders) {
            JSONObject object = new JSONObject();
            object.put("uri", folder.uri);
            object.put("name", folder.name);
            object.put("fetchLyrics", folder.fetchLyrics);
            object.put("songCount", folder.songCount);
            object.put("sortMode", folder.sortMode.name());
            array.put(object);
        }
        return array;
    }

    static List<Album> parseAlbums(JSONArray array) throws Exception {
        List<Album> albums = new ArrayList<>();
        if (array == null) return albums;
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // Missing fields default to "Unknown album", an empty artist and cover, and 0 songs.
            albums.add(new Album(object.optString("id"), object.optString("name", "Unknown album"), object.optString("artist", ""), object.optInt("songCount", 0), object.optString("coverArt", "")));
        }
        return albums;
    }

    static JSONArray albumsToJson(List<Album> albums) throws Exception {
        JSONArray array = new JSONArray();
        for (Album album : albums) {
            JSONObject object = new JSONObject();
            object.put("id", album.id);
            object.put("name", album.name);
            object.put("artist", album.artist);
            object.put("songCount", album.songCount);
            object.put("coverArt", album.coverArt);
            array.put(object);
        }
        return array;
    }

    static List<Playlist> parsePlaylists(JSONArray array) throws Exception {
        List<Playlist> playlists = new ArrayList<>();
        if (array == null) return playlists;
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // Names are trimmed, and a name that is blank after trimming becomes "Unknown
            // playlist".
            String name = object.optString("name", "Unknown playlist").trim();
            if (name.isEmpty()) name = "Unknown playlist";
            playlists.add(new Playlist(object.optString("id"), name, object.optInt("songCount", 0), object.optString("backendSource", "")));
        }
        return playlists;
    }

    static JSONArray playlistsToJson(List<Playlist> playlists) throws Exception {
        JSONArray array = new JSONArray();
        for (Playlist playlist : playlists) {
            JSONObject object = new JSONObject();
            object.put("id", playlist.id);
            object.put("name", playlist.name);
            object.put("songCount", playlist.songCount);
            object.put("backendSource", playlist.backendSource);
            array.put(object);
        }
        return array;
    }

    private static Song songFromJson(JSONObject object, String fallbackPlaylistId) {
        // A playlist id passed by the caller wins; otherwise the song's own playlistId is used, or
        // empty if it has none.
        String playlistId = fallbackPlaylistId == null || fallbackPlaylistId.isEmpty()
                ? object.optString("playlistId", "")
                : fallbackPlaylistId;
        // fileName falls back to the title, and then to "Unknown title".
        return SongNameParser.normalizeSongFields(new Song(
                object.optString("id"),
                object.optString("title", "Unknown title"),
                object.optString("artist", "Unknown artist"),
                object.optString("album", ""),
                object.optString("suffix", "mp3"),
                object.optString("coverArt", ""),
                object.optString("sourceUri", ""),
                object.optString("localFolderUri", ""),
                playlistId,
                object.optString("fileName", object.optString("title", "Unknown title")),
                object.optString("backendSource", ""),
                object.optLong("addedAt", 0L),
                object.optInt("playCount", 0),
                object.optLong("lastPlayedAt", 0L)
        ));
    }
}
