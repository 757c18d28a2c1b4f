/*
 * Adapts a Jellyfin or Emby server to the Subsonic-shaped JSON the rest of the app reads, by
 * answering Subsonic-style paths with data from the server's REST endpoints. login must succeed
 * first: it authenticates, stores the token and user id, finds the music libraries and only then
 * sets loggedIn, which getJson checks before dispatching any path except ping. Albums are built by
 * grouping every audio item by album name; the items are fetched page by page per library and kept
 * in cachedItems, which login clears. The same token and user id also feed the request headers,
 * streamUrl and coverUrl.
 */
package com.miretor.navidrome;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class JellyfinBackend implements MusicBackend {
    private final String serverBase;
    private final String username;
    private final String password;
    private final BackendType backendType;
    private final String profileId;
    /**
     * Set by login; openConnection sends it as a header, and it is also appended as api_key to
     * item, stream and cover URLs.
     */
    private String token;
    private String userId;
    /**
     * Becomes true only after authentication and library discovery both finish; getJson refuses
     * every path but ping while it is false.
     */
    private boolean loggedIn;
    /**
     * Every audio item from fetchAllAudioItems, or null when not yet fetched; getAlbumList2 fills
     * it, getAlbum reads it, and login resets it.
     */
    private List<JSONObject> cachedItems;
    /**
     * Ids of views whose CollectionType is "music"; a single empty string means fetchAllAudioItems
     * queries without a ParentId.
     */
    private List<String> musicLibraryIds;

    JellyfinBackend(String serverBase, String username, String password, BackendType backendType, String profileId) {
        this.serverBase = serverBase;
        this.username = username;
        this.password = password;
        this.backendType = backendType;
        // A null profile id becomes empty, so songFromItem then tags songs as "jellyfin:".
        this.profileId = profileId == null ? "" : profileId;
    }

    @Override
    public JSONObject login() throws Exception {
        // Cleared before the request so a failed login leaves the backend logged out and the next
        // album listing fetches items afresh.
        cachedItems = null;
        loggedIn = false;
        JSONObject payload = new JSONObject();
        payload.put("Username", username);
        payload.put("Pw", password);
        HttpURLConnection conn = (HttpURLConnection) new URL(serverBase + "/Users/AuthenticateByName").openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        // No token exists yet, so the client is identified by this header instead of the
        // X-Emby-Token that openConnection adds.
        conn.setRequestProperty("X-Emby-Authorization",
                "MediaBrowser Client=\"PangThunder\", Device=\"Android\", DeviceId=\"MiretorNavidrome\", Version=\"1.0.0\"");
        conn.setDoOutput(true);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        // The JSON body must be written before connect and getResponseCode send the request.
        conn.getOutputStream().write(payload.toString().getBytes("UTF-8"));
        conn.connect();
        int code = conn.getResponseCode();
        if (code != 200) { loggedIn = false; throw new Exception("Jellyfin login failed: HTTP " + code); }
        try (InputStream stream = conn.getInputStream()) {
            byte[] data = AppUtil.readAll(stream);
            JSONObject json = new JSONObject(new String(data, "UTF-8"));
            token = json.optString("AccessToken", "");
            userId = json.optJSONObject("User").optString("Id", "");
            // Both values are needed for every later URL, so a login without either is treated as
            // failed.
            if (token.isEmpty() || userId.isEmpty()) throw new Exception("Jellyfin login: missing token or userId");
        }
        // Runs before loggedIn is set, so an error while reading the views throws out of login and
        // leaves the backend logged out.
        discoverMusicLibraries();
        AppLog.d("MiretorJellyfin", "Login OK: userId=" + userId + " token=" + !token.isEmpty() + " libraries=" + musicLibraryIds.size());
        loggedIn = true;
        // Returns a minimal Subsonic ok status so callers can treat this login like a Subsonic
        // one.
        return new JSONObject("{\"subsonic-response\":{\"status\":\"ok\"}}");
    }

    /** Auto-discover music library IDs. */
    private void discoverMusicLibraries() throws Exception {
        musicLibraryIds = new ArrayList<>();
        HttpURLConnection conn = openConnection(new URL(serverBase + "/Users/" + userId + "/Views"));
        conn.connect();
        try (InputStream s = conn.getInputStream()) {
            byte[] d = AppUtil.readAll(s);
            JSONArray items = new JSONObject(new String(d, "UTF-8")).optJSONArray("Items");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // Only an exact "music" collection type counts; other views are ignored.
                    if ("music".equals(item.optString("CollectionType", ""))) {
                        musicLibraryIds.add(item.getString("Id"));
                    }
                }
            }
        }
        if (musicLibraryIds.isEmpty()) musicLibraryIds.add(""); // fall back to no ParentId filter
        AppLog.d("MiretorJellyfin", "Music libraries found: " + musicLibraryIds.size() + " ids: " + musicLibraryIds);
    }

    @Override
    public JSONObject getJson(String path, String params) throws Exception {
        if (!loggedIn && !path.equals("/rest/ping.view")) throw new Exception("Not logged in");
        // Reduces a Subsonic path to its method name, for example "/rest/getAlbum.view" becomes
        // "getAlbum".
        String endpoint = path.replace("/rest/", "").replace(".view", "");
        switch (endpoint) {
            case "ping": return ping();
            case "getPlaylists": return getPlaylists();
            case "getAlbumList2": return getAlbumList2(params);
            case "getAlbum": return getAlbum(params);
            case "search3": return search(params);
            case "getPlaylist": return getPlaylist(params);
            default: throw new Exception("Unsupported Jellyfin path: " + path);
        }
    }

    private JSONObject ping() throws Exception { return new JSONObject("{\"subsonic-response\":{\"status\":\"ok\"}}"); }

    private JSONObject getPlaylists() throws Exception {
        // ChildCount is requested so each playlist can report its song count; a missing count
        // becomes 0.
        JSONArray items = queryItems("IncludeItemTypes=Playlist&Recursive=true&Fields=ChildCount");
        JSONObject result = new JSONObject();
        JSONArray playlists = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject playlist = new JSONObject();
            playlist.put("id", item.getString("Id"));
            playlist.put("name", item.optString("Name", "Unknown"));
            playlist.put("songCount", item.optInt("ChildCount", 0));
            playlists.put(playlist);
        }
        // Nests the list as playlists.playlist to match the Subsonic response shape.
        result.put("playlists", new JSONObject().put("playlist", playlists));
        return wrapSubsonic(result);
    }

    /** Group songs into albums by album name.
     *  Uses the same cached fetchAllAudioItems as other methods. */
    private JSONObject getAlbumList2(String query) throws Exception {
        // Defaults of 100 albums from offset 0 apply when the query omits size or offset.
        int sz = 100;
        int off = 0;
        // The greedy regex keeps the digits after the last "size=", so "size=20&offset=40" gives
        // sz 20; a value that is not digits leaves the string unchanged and parseInt throws.
        if (query != null && query.contains("size=")) sz = Integer.parseInt(query.replaceAll(".*size=(\\d+).*", "$1"));
        if (query != null && query.contains("offset=")) off = Integer.parseInt(query.replaceAll(".*offset=(\\d+).*", "$1"));

        // Reuses the cached items when present; storing them afterwards lets later getAlbum calls
        // skip the full fetch.
        List<JSONObject> allItems = cachedItems;
        if (allItems == null) { allItems = fetchAllAudioItems(); }
        cachedItems = allItems; // keep fetched items cached

        // Insertion order keeps albums in first-seen order, which follows the server's Album,
        // SortName sort.
        Map<String, JSONObject> albumMap = new LinkedHashMap<>();
        for (JSONObject item : allItems) {
            String album = item.optString("Album", "");
            // Empty or "?" album names are pooled under "Unknown Album"; getAlbum applies the same
            // rule so its lookup matches.
            if (album.isEmpty() || "?".equals(album)) album = "Unknown Album";
            if (!albumMap.containsKey(album)) {
                JSONObject entry = new JSONObject();
                String artist = "";
                // The album's artist and cover come from the first track seen for that name: its
                // first Artists entry, otherwise AlbumArtist.
                if (item.optJSONArray("Artists") != null) {
                    artist = item.getJSONArray("Artists").optString(0, "");
                } else artist = item.optString("AlbumArtist", "");
                String coverId = "";
                JSONObject tags = item.optJSONObject("ImageTags");
                // The cover id is the track's own Id when it has a Primary image tag, which
                // coverUrl turns into an image URL.
                if (tags != null && tags.has("Primary")) coverId = item.optString("Id", "");
                // The album name doubles as its id, so getAlbum receives the name back and matches
                // on it; same-named albums merge into one entry.
                entry.put("id", album);
                entry.put("name", album);
                entry.put("artist", artist);
                entry.put("songCount", 0);
                entry.put("coverArt", coverId);
                albumMap.put(album, entry);
            }
            // Counts every track, including the first one that created the entry.
            albumMap.get(album).put("songCount", albumMap.get(album).optInt("songCount", 0) + 1);
        }
        List<JSONObject> albumList = new ArrayList<>(albumMap.values());

        // Paginate
        JSONArray pageArray = new JSONArray();
        // With 250 albums, off 200 and sz 100, this returns the last 50; an offset past the end
        // returns an empty page.
        for (int i = off; i < albumList.size() && pageArray.length() < sz; i++) {
            pageArray.put(albumList.get(i));
        }
        AppLog.d("MiretorJellyfin", "getAlbumList2: " + albumMap.size() + " unique albums, offset=" + off + " size=" + sz + " returning " + pageArray.length());
        JSONObject result = new JSONObject();
        result.put("albumList2", new JSONObject().put("album", pageArray));
        return wrapSubsonic(result);
    }

    /** Filter items by Album name. */
    private JSONObject getAlbum(String query) throws Exception {
        String albumName = "";
        if (query != null && query.contains("id=")) {
            // The raw id is echoed back as the album id, while the URL-decoded form is matched, so
            // "Unknown%20Album" matches "Unknown Album".
            albumName = query.replaceAll(".*id=([^&]*).*", "$1");
        }
        String decoded = URLDecoder.decode(albumName, "UTF-8");
        List<JSONObject> allItems = cachedItems;
        // Uses cached items when present but does not store a fresh fetch.
        if (allItems == null) allItems = fetchAllAudioItems();
        JSONArray songsArr = new JSONArray();
        for (JSONObject item : allItems) {
            String album = item.optString("Album", "");
            // same grouping as getAlbumList2
            if (album.isEmpty() || "?".equals(album)) album = "Unknown Album";
            if (album.equals(decoded)) songsArr.put(songFromItem(item, ""));
        }
        JSONObject albumObj = new JSONObject();
        albumObj.put("id", albumName);
        albumObj.put("name", decoded);
        albumObj.put("song", songsArr);
        return wrapSubsonic(new JSONObject().put("album", albumObj));
    }

    /** Search using Emby/Jellyfin /Search/Hints?searchTerm=. */
    private JSONObject search(String query) throws Exception {
        String term = "";
        int limit = 50;
        if (query != null) {
            // The term goes into the URL unchanged; the limit comes from songCount and defaults to
            // 50.
            if (query.contains("query=")) term = query.replaceAll(".*query=([^&]*).*", "$1");
            if (query.contains("songCount=")) limit = Integer.parseInt(query.replaceAll(".*songCount=(\\d+).*", "$1"));
        }
        // The caller (SearchRouter) has already encoded the term.
        HttpURLConnection conn = openConnection(new URL(serverBase + "/Search/Hints?searchTerm=" + term + "&Limit=" + limit));
        conn.connect();
        JSONArray songs = new JSONArray();
        try (InputStream stream = conn.getInputStream()) {
            byte[] data = AppUtil.readAll(stream);
            JSONObject result = new JSONObject(new String(data, "UTF-8"));
            JSONArray hints = result.optJSONArray("SearchHints");
            if (hints != null) {
                for (int i = 0; i < hints.length(); i++) {
                    JSONObject hint = hints.getJSONObject(i);
                    String type = hint.optString("Type", "");
                    // Only Audio hints are kept, and each one costs a further fetchItem request;
                    // items that fail to load are skipped.
                    if ("Audio".equals(type)) {
                        // Fetch full item details
                        String hintId = hint.optString("ItemId", "");
                        if (!hintId.isEmpty()) {
                            JSONObject item = fetchItem(hintId);
                            if (item != null) songs.put(songFromItem(item, ""));
                        }
                    }
                }
            }
        }
        return wrapSubsonic(new JSONObject().put("searchResult3", new JSONObject().put("song", songs)));
    }

    /** Fetch a single item by id. */
    private JSONObject fetchItem(String itemId) throws Exception {
        // The Fields list names the properties songFromItem reads.
        String url = serverBase + "/Users/" + userId + "/Items/" + itemId
                + "?Fields=MediaSources,Path,Album,Artists,AlbumArtist,ImageTags,UserData&api_key=" + token;
        HttpURLConnection conn = openConnection(new URL(url));
        conn.connect();
        // A non-200 reply yields null instead of an exception, so search can skip that hint.
        if (conn.getResponseCode() != 200) return null;
        try (InputStream s = conn.getInputStream()) {
            byte[] d = AppUtil.readAll(s);
            return new JSONObject(new String(d, "UTF-8"));
        }
    }

    private JSONObject getPlaylist(String query) throws Exception {
        String playlistId = "";
        if (query != null && query.contains("id=")) playlistId = query.replaceAll(".*id=([^&]*).*", "$1");
        // The playlist id is used as ParentId to list the playlist's children.
        JSONArray items = queryItems("ParentId=" + playlistId + "&Recursive=true&Fields=MediaSources,Path");
        JSONArray entries = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Non-audio children are dropped, and each song records the playlist it came from.
            if ("Audio".equals(item.optString("Type", ""))) entries.put(songFromItem(item, playlistId));
        }
        JSONObject pl = new JSONObject();
        pl.put("id", playlistId);
        pl.put("entry", entries);
        return wrapSubsonic(new JSONObject().put("playlist", pl));
    }

    /** Fetch all audio items across all music libraries with pagination. */
    private List<JSONObject> fetchAllAudioItems() throws Exception {
        List<JSONObject> all = new ArrayList<>();
        for (String libId : musicLibraryIds) {
            int startIndex = 0;
            // Pages of 500: a library of 1200 items takes requests returning 500, 500 and 200, and
            // the short third page ends the loop.
            int batchSize = 500;
            while (true) {
                String params = "Recursive=true&IncludeItemTypes=Audio&SortBy=Album,SortName&SortOrder=Ascending"
                    + "&Fields=MediaSources,Path,Album,Artists,AlbumArtist,ImageTags,UserData"
                    + "&StartIndex=" + startIndex + "&Limit=" + batchSize;
                // An empty library id leaves out ParentId, querying audio across the whole user
                // library.
                if (libId != null && !libId.isEmpty()) params += "&ParentId=" + libId;
                JSONArray items = queryItems(params);
                // A null or empty page also ends the library, which covers a count that is an
                // exact multiple of 500.
                if (items == null || items.length() == 0) break;
                for (int i = 0; i < items.length(); i++) all.add(items.getJSONObject(i));
                if (items.length() < batchSize) break; // last page
                startIndex += items.length();
            }
        }
        AppLog.d("MiretorJellyfin", "fetchAllAudioItems: total items fetched = " + all.size());
        return all;
    }

    private JSONArray queryItems(String params) throws Exception {
        // The token goes both in the headers and as api_key; the result is the Items array, or
        // null if the reply lacks it.
        HttpURLConnection conn = openConnection(new URL(serverBase + "/Users/" + userId + "/Items?" + params + "&api_key=" + token));
        conn.connect();
        try (InputStream stream = conn.getInputStream()) {
            byte[] data = AppUtil.readAll(stream);
            return new JSONObject(new String(data, "UTF-8")).optJSONArray("Items");
        }
    }

    /**
     * Builds the flat song JSON that LibraryJson.parseSongs reads, filling fields Jellyfin has no
     * source for with empty strings or zero.
     */
    private JSONObject songFromItem(JSONObject item, String playlistId) throws Exception {
        String id = item.optString("Id", "");
        String title = item.optString("Name", "Unknown");
        String artist = "Unknown";
        if (item.optJSONArray("Artists") != null) {
            artist = item.getJSONArray("Artists").optString(0, "Unknown");
        } else artist = item.optString("AlbumArtist", "Unknown");
        String album = item.optString("Album", "");
        JSONArray sources = item.optJSONArray("MediaSources");
        // The first media source's Container becomes the suffix, mp3 by default, and streamUrl
        // later sends it as the AudioCodec.
        String suffix = sources != null && sources.length() > 0 ? sources.getJSONObject(0).optString("Container", "mp3") : "mp3";
        String coverId = "";
        JSONObject images = item.optJSONObject("ImageTags");
        if (images != null && images.has("Primary")) coverId = id;
        int playCount = 0;
        JSONObject userData = item.optJSONObject("UserData");
        if (userData != null) playCount = userData.optInt("PlayCount", 0);
        JSONObject song = new JSONObject();
        song.put("id", id);
        song.put("title", title);
        song.put("artist", artist);
        song.put("album", album);
        song.put("suffix", suffix);
        song.put("coverArt", coverId);
        song.put("sourceUri", "");
        song.put("localFolderUri", "");
        song.put("playlistId", playlistId);
        song.put("fileName", title);
        // Tags each song with this backend profile so songs from different servers can be told
        // apart.
        song.put("backendSource", "jellyfin:" + profileId);
        song.put("addedAt", 0L);
        song.put("playCount", playCount);
        song.put("lastPlayedAt", 0L);
        return song;
    }

    private JSONObject wrapSubsonic(JSONObject data) throws Exception {
        JSONObject response = new JSONObject();
        response.put("subsonic-response", data);
        return response;
    }

    private HttpURLConnection openConnection(URL url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // X-Emby-Token is always sent; an EMBY backend also gets X-MediaBrowser-Token carrying the
        // same token.
        conn.setRequestProperty("X-Emby-Token", token);
        if (backendType == BackendType.EMBY) {
            conn.setRequestProperty("X-MediaBrowser-Token", token);
        }
        conn.setRequestProperty("Accept", "application/json");
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        return conn;
    }

    @Override
    public String streamUrl(Song song) {
        String codec = song.suffix != null && !song.suffix.isEmpty() ? song.suffix : "mp3";
        // Streams through the universal audio endpoint, asking for the song's suffix as codec (mp3
        // if blank) with at most two channels.
        return serverBase + "/Audio/" + song.id + "/universal" + "?UserId=" + userId + "&AudioCodec=" + codec + "&MaxAudioChannels=2&api_key=" + token;
    }

    @Override
    public String coverUrl(String coverId) {
        // A null or empty cover id yields an empty URL rather than a link to a missing image.
        return coverId == null || coverId.isEmpty() ? "" : serverBase + "/Items/" + coverId + "/Images/Primary?api_key=" + token + "&quality=90";
    }

    /**
     * Delegates to AppUtil.enc.
     */
    @Override public String enc(String value) { return AppUtil.enc(value); }
    @Override public String serverBase() { return serverBase; }
}
