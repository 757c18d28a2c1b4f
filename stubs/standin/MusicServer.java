// Stand-in for a music server (a Subsonic-API server such as Navidrome, and a Jellyfin/Emby
// server), for tests and local runs: serves a folder of audio files on 127.0.0.1, over both APIs at
// once, as SubsonicBackend and JellyfinBackend call them. The folder is scanned once, at start;
// Library says how songs, albums, playlists (*.m3u files) and cover art come from it.
//
// Subsonic (/rest/NAME or /rest/NAME.view, GET, answers always JSON):
//   auth u + t=md5(password+s) + s (or p=password / p=enc:HEX), v and c required: error 10 when
//   one is missing, error 40 (status "failed", HTTP 200) for a wrong user or password.
//   ping; getAlbumList2 (type required, albums always by name; size default 10, at most 500;
//   offset); getAlbum (id); getPlaylists; getPlaylist (id); search3 (query: each word found in
//   title, artist or album, case-insensitive; songCount default 20, songOffset; artist and album
//   lists stay empty); stream (id; original bytes, Range); getCoverArt (song or album id; embedded
//   artwork). Unknown id: error 70 (HTTP 404 for stream and getCoverArt).
// Jellyfin/Emby:
//   POST /Users/AuthenticateByName (X-Emby-Authorization or Authorization "MediaBrowser ..." with
//   Client, Device, DeviceId and Version; body {Username, Pw}; 401 when wrong) gives AccessToken
//   and User.Id. Other calls need that token in X-Emby-Token, X-MediaBrowser-Token or api_key
//   (401 otherwise): GET /Users/{uid}/Views (one music library), GET /Users/{uid}/Items
//   (ParentId = library, playlist or album; IncludeItemTypes Audio and/or Playlist; StartIndex,
//   Limit; TotalRecordCount; songs in the library's album order whatever SortBy says),
//   GET /Users/{uid}/Items/{id}, GET /Search/Hints (searchTerm, decoded once; StartIndex, Limit;
//   songs only), GET /Audio/{id}/universal (original bytes whatever AudioCodec says, Range).
//   GET /Items/{id}/Images/Primary needs no token. Unknown ids: 404.
//
// Run (prints its URL, serves until killed):
//   mvn -q compile exec:java -Dexec.mainClass=standin.MusicServer -Dexec.classpathScope=compile \
//       -Dexec.args="<musicDir> <port> <user> <password>"
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.jaudiotagger.tag.images.Artwork;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import static standin.LocalHttpServer.md5;
import static standin.LocalHttpServer.parseQuery;
import static standin.LocalHttpServer.send;
import static standin.LocalHttpServer.sendJson;
import static standin.LocalHttpServer.sendText;

public final class MusicServer {
    private static final String API_VERSION = "1.16.1";
    private static final String LIBRARY_ID = md5("library");
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Held here so that the level set on it is kept (the logging system keeps loggers weakly). */
    private static final Logger TAGGER_LOG = Logger.getLogger("org.jaudiotagger");

    private final File musicDir;
    private final String user;
    private final String password;
    private final String userId;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private volatile Library library;
    private HttpServer server;
    private ExecutorService pool;
    private int port;

    public MusicServer(File musicDir, String user, String password) {
        this.musicDir = musicDir;
        this.user = user;
        this.password = password;
        this.userId = md5("user:" + user);
    }

    /** Scans the folder and listens on 127.0.0.1:port (0 = a free port); returns the bound port. */
    public int start(int port) {
        // jaudiotagger logs every tag quirk of every file at INFO and WARNING.
        TAGGER_LOG.setLevel(Level.SEVERE);
        library = Library.scan(musicDir);
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 100);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // A library refresh opens up to 50 connections at once.
        pool = Executors.newFixedThreadPool(64, runnable -> {
            Thread thread = new Thread(runnable, "music-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(pool);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                serve(exchange);
            }
        });
        server.start();
        this.port = server.getAddress().getPort();
        return this.port;
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
        server = null;
        pool = null;
        tokens.clear();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    public static void main(String[] args) {
        if (args.length != 4) {
            System.err.println("usage: MusicServer <musicDir> <port> <user> <password>");
            System.exit(2);
        }
        MusicServer musicServer = new MusicServer(new File(args[0]), args[2], args[3]);
        musicServer.start(Integer.parseInt(args[1]));
        Library lib = musicServer.library;
        System.out.println(musicServer.baseUrl() + " serving " + lib.tracks.size() + " songs, " + lib.albums.size()
                + " albums, " + lib.playlists.size() + " playlists from " + lib.root);
    }

    private void serve(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/rest/")) subsonic(exchange, path.substring(6), query);
            else jellyfin(exchange, path, query);
        } catch (Exception e) {
            // A client that hangs up mid-stream (a seek) ends here too; nothing can be sent then.
            if (exchange.getResponseCode() == -1) {
                try {
                    sendText(exchange, 500, "Internal error: " + e);
                } catch (IOException ignored) {
                    // the client is gone
                }
            }
        } finally {
            exchange.close();
        }
    }

    // ---------------------------------------------------------------- Subsonic

    private void subsonic(HttpExchange exchange, String method, Map<String, String> q) throws Exception {
        if (method.endsWith(".view")) method = method.substring(0, method.length() - 5);
        String u = q.get("u");
        String t = q.get("t");
        String s = q.get("s");
        String p = q.get("p");
        if (u == null || q.get("v") == null || q.get("c") == null || ((t == null || s == null) && p == null)) {
            sendSubsonicError(exchange, 200, 10, "Required parameter is missing");
            return;
        }
        if (!subsonicAuthorized(u, t, s, p)) {
            sendSubsonicError(exchange, 200, 40, "Wrong username or password");
            return;
        }
        Library lib = library;
        // Every answer here is JSON, and the f parameter is never read. A Subsonic server answers
        // XML unless f=json is given.
        switch (method) {
            case "ping":
                sendSubsonic(exchange, okResponse());
                return;
            case "getAlbumList2": {
                if (q.get("type") == null) {
                    sendSubsonicError(exchange, 200, 10, "Required parameter is missing: type");
                    return;
                }
                // The type value is only checked for presence. Albums always come in the library's
                // album order. A Subsonic server picks and orders them by type, for example
                // random, newest or frequent.
                int size = Math.max(0, Math.min(500, intParam(q, "size", 10)));
                int offset = Math.max(0, intParam(q, "offset", 0));
                JSONArray albums = new JSONArray();
                for (int i = offset; i < lib.albums.size() && albums.length() < size; i++) {
                    albums.put(albumJson(lib.albums.get(i)));
                }
                JSONObject r = okResponse();
                r.put("albumList2", new JSONObject().put("album", albums));
                sendSubsonic(exchange, r);
                return;
            }
            case "getAlbum": {
                Library.AlbumEntry album = lib.albumById.get(required(exchange, q, "id"));
                if (album == null) {
                    notFound(exchange, 200, "Album not found");
                    return;
                }
                JSONObject a = albumJson(album);
                a.put("song", songsJson(album.tracks));
                sendSubsonic(exchange, okResponse().put("album", a));
                return;
            }
            case "getPlaylists": {
                JSONArray playlists = new JSONArray();
                for (Library.PlaylistEntry pl : lib.playlists) playlists.put(playlistJson(pl));
                sendSubsonic(exchange, okResponse().put("playlists", new JSONObject().put("playlist", playlists)));
                return;
            }
            case "getPlaylist": {
                Library.PlaylistEntry pl = lib.playlistById.get(required(exchange, q, "id"));
                if (pl == null) {
                    notFound(exchange, 200, "Playlist not found");
                    return;
                }
                JSONObject o = playlistJson(pl);
                o.put("entry", songsJson(pl.tracks));
                sendSubsonic(exchange, okResponse().put("playlist", o));
                return;
            }
            case "search3": {
                if (q.get("query") == null) {
                    sendSubsonicError(exchange, 200, 10, "Required parameter is missing: query");
                    return;
                }
                List<Library.Track> found = search(lib, q.get("query"),
                        intParam(q, "songOffset", 0), intParam(q, "songCount", 20));
                JSONObject result = new JSONObject();
                // The artistCount, artistOffset, albumCount and albumOffset parameters are
                // ignored. A Subsonic server fills these two lists with the matching artists and
                // albums and pages them by those parameters.
                result.put("artist", new JSONArray());
                result.put("album", new JSONArray());
                result.put("song", songsJson(found));
                sendSubsonic(exchange, okResponse().put("searchResult3", result));
                return;
            }
            case "stream": {
                Library.Track track = lib.trackById.get(required(exchange, q, "id"));
                if (track == null) notFound(exchange, 404, "Song not found");
                else sendFile(exchange, track.file, track.contentType);
                return;
            }
            case "getCoverArt": {
                Artwork art = artworkFor(lib, required(exchange, q, "id"));
                if (art == null) notFound(exchange, 404, "Cover art not found");
                else sendArtwork(exchange, art);
                return;
            }
            default:
                sendSubsonicError(exchange, 404, 0, "Unknown method: " + method);
        }
    }

    private boolean subsonicAuthorized(String u, String t, String s, String p) {
        if (!user.equals(u)) return false;
        if (t != null && s != null) return md5(password + s).equalsIgnoreCase(t);
        if (p.startsWith("enc:")) {
            try {
                byte[] bytes = new byte[(p.length() - 4) / 2];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) Integer.parseInt(p.substring(4 + 2 * i, 6 + 2 * i), 16);
                }
                p = new String(bytes, StandardCharsets.UTF_8);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return password.equals(p);
    }

    /** The named parameter; when it is missing, sends error 10 and returns null (which matches no id). */
    private String required(HttpExchange exchange, Map<String, String> q, String name) throws Exception {
        String value = q.get(name);
        if (value != null) return value;
        sendSubsonicError(exchange, 200, 10, "Required parameter is missing: " + name);
        return null;
    }

    /** Error 70, unless required() has already answered for a missing id. */
    private void notFound(HttpExchange exchange, int status, String message) throws Exception {
        if (exchange.getResponseCode() != -1) return;
        sendSubsonicError(exchange, status, 70, message);
    }

    private JSONObject okResponse() throws Exception {
        JSONObject r = new JSONObject();
        r.put("status", "ok");
        r.put("version", API_VERSION);
        return r;
    }

    private void sendSubsonic(HttpExchange exchange, JSONObject body) throws Exception {
        sendJson(exchange, 200, new JSONObject().put("subsonic-response", body));
    }

    private void sendSubsonicError(HttpExchange exchange, int status, int code, String message) throws Exception {
        JSONObject r = new JSONObject();
        r.put("status", "failed");
        r.put("version", API_VERSION);
        r.put("error", new JSONObject().put("code", code).put("message", message));
        sendJson(exchange, status, new JSONObject().put("subsonic-response", r));
    }

    private JSONObject albumJson(Library.AlbumEntry a) throws Exception {
        JSONObject o = new JSONObject();
        o.put("id", a.id);
        o.put("name", a.name);
        if (!a.artist.isEmpty()) o.put("artist", a.artist);
        o.put("songCount", a.tracks.size());
        o.put("duration", a.duration);
        if (a.artTrack != null) o.put("coverArt", a.id);
        return o;
    }

    private JSONObject playlistJson(Library.PlaylistEntry p) throws Exception {
        JSONObject o = new JSONObject();
        o.put("id", p.id);
        o.put("name", p.name);
        o.put("songCount", p.tracks.size());
        o.put("duration", p.duration);
        return o;
    }

    private JSONArray songsJson(List<Library.Track> tracks) throws Exception {
        JSONArray array = new JSONArray();
        for (Library.Track t : tracks) {
            JSONObject o = new JSONObject();
            o.put("id", t.id);
            o.put("parent", t.albumEntry.id);
            o.put("title", t.title);
            o.put("album", t.album);
            if (!t.artist.isEmpty()) o.put("artist", t.artist);
            o.put("albumId", t.albumEntry.id);
            if (t.hasArt) o.put("coverArt", t.id);
            else if (t.albumEntry.artTrack != null) o.put("coverArt", t.albumEntry.id);
            o.put("suffix", t.suffix);
            o.put("contentType", t.contentType);
            o.put("size", t.size);
            o.put("duration", t.duration);
            if (t.track > 0) o.put("track", t.track);
            if (t.year > 0) o.put("year", t.year);
            array.put(o);
        }
        return array;
    }

    // ---------------------------------------------------------------- Jellyfin / Emby

    private void jellyfin(HttpExchange exchange, String rawPath, Map<String, String> q) throws Exception {
        List<String> parts = new ArrayList<>();
        for (String part : rawPath.split("/")) {
            if (!part.isEmpty()) parts.add(URLDecoder.decode(part, "UTF-8"));
        }
        int n = parts.size();
        String method = exchange.getRequestMethod();
        if (n == 2 && is(parts, 0, "Users") && is(parts, 1, "AuthenticateByName") && method.equals("POST")) {
            authenticate(exchange);
            return;
        }
        // Images are served without a token.
        if (n == 4 && is(parts, 0, "Items") && is(parts, 2, "Images") && is(parts, 3, "Primary")) {
            Artwork art = artworkFor(library, parts.get(1));
            if (art == null) sendText(exchange, 404, "Image not found");
            else sendArtwork(exchange, art);
            return;
        }
        if (!tokens.contains(jellyfinToken(exchange, q))) {
            sendText(exchange, 401, "Unauthorized");
            return;
        }
        Library lib = library;
        if (n == 3 && is(parts, 0, "Audio") && is(parts, 2, "universal")) {
            Library.Track track = lib.trackById.get(parts.get(1));
            if (track == null) sendText(exchange, 404, "Item not found");
            else sendFile(exchange, track.file, track.contentType);
            // Parameters such as Container, MaxStreamingBitrate and TranscodingContainer are
            // ignored as well. Jellyfin transcodes when the file's format is not among those the
            // client allows.
            return;
        }
        if (n == 2 && is(parts, 0, "Search") && is(parts, 1, "Hints")) {
            String term = q.get("searchTerm");
            if (term == null) {
                sendText(exchange, 400, "searchTerm is required");
                return;
            }
            // IncludeItemTypes and the other type filters are not read here, so only songs are
            // ever returned. Jellyfin's search hints also cover matching albums, artists and
            // playlists unless the request filters them out.
            List<Library.Track> all = search(lib, term, 0, Integer.MAX_VALUE);
            List<Library.Track> page = page(all, intParam(q, "StartIndex", 0), intParam(q, "Limit", Integer.MAX_VALUE));
            JSONArray hints = new JSONArray();
            for (Library.Track t : page) {
                JSONObject hint = new JSONObject();
                hint.put("ItemId", t.id);
                hint.put("Id", t.id);
                hint.put("Name", t.title);
                hint.put("Type", "Audio");
                hint.put("Album", t.album);
                hints.put(hint);
            }
            sendJson(exchange, 200, new JSONObject().put("SearchHints", hints).put("TotalRecordCount", all.size()));
            return;
        }
        if (n >= 3 && is(parts, 0, "Users") && (is(parts, 2, "Views") || is(parts, 2, "Items"))) {
            if (!parts.get(1).equalsIgnoreCase(userId)) {
                sendText(exchange, 404, "User not found");
                return;
            }
            if (n == 3 && is(parts, 2, "Views")) {
                JSONObject view = new JSONObject();
                // Only one view is listed, named after the music folder. Jellyfin lists every
                // library the user can see.
                view.put("Id", LIBRARY_ID);
                view.put("Name", lib.root.getName());
                view.put("Type", "CollectionFolder");
                view.put("CollectionType", "music");
                sendJson(exchange, 200, new JSONObject().put("Items", new JSONArray().put(view)).put("TotalRecordCount", 1));
                return;
            }
            // The Recursive, SortBy, SortOrder and Fields parameters are ignored, so a library id
            // gives every song at once. Jellyfin returns only the direct children of the parent
            // unless Recursive=true is given.
            if (n == 3) {
                queryItems(exchange, lib, q);
                return;
            }
            if (n == 4) {
                String id = parts.get(3);
                JSONObject item = null;
                // Only songs and playlists can be fetched by id, so an album id or the library id
                // gives 404. Jellyfin returns those items too.
                if (lib.trackById.containsKey(id)) item = trackItem(lib.trackById.get(id));
                else if (lib.playlistById.containsKey(id)) item = playlistItem(lib.playlistById.get(id));
                if (item == null) sendText(exchange, 404, "Item not found");
                else sendJson(exchange, 200, item);
                return;
            }
        }
        sendText(exchange, 404, "Not found");
    }

    private void authenticate(HttpExchange exchange) throws Exception {
        Headers h = exchange.getRequestHeaders();
        String auth = h.getFirst("X-Emby-Authorization");
        if (auth == null) auth = h.getFirst("Authorization");
        if (auth == null || !(auth.startsWith("MediaBrowser ") || auth.startsWith("Emby "))
                || !auth.contains("Client=") || !auth.contains("Device=")
                || !auth.contains("DeviceId=") || !auth.contains("Version=")) {
            sendText(exchange, 400, "Authorization header with Client, Device, DeviceId and Version is required");
            return;
        }
        JSONObject body;
        try {
            body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            sendText(exchange, 400, "Body must be a JSON object");
            return;
        }
        if (!user.equals(body.optString("Username", null)) || !password.equals(body.optString("Pw", null))) {
            sendText(exchange, 401, "Invalid user name or password");
            return;
        }
        byte[] raw = new byte[16];
        RANDOM.nextBytes(raw);
        StringBuilder token = new StringBuilder();
        for (byte b : raw) token.append(String.format("%02x", b & 0xff));
        tokens.add(token.toString());
        JSONObject reply = new JSONObject();
        reply.put("User", new JSONObject().put("Id", userId).put("Name", user));
        reply.put("AccessToken", token.toString());
        sendJson(exchange, 200, reply);
    }

    private String jellyfinToken(HttpExchange exchange, Map<String, String> q) {
        Headers h = exchange.getRequestHeaders();
        String token = h.getFirst("X-Emby-Token");
        if (token == null) token = h.getFirst("X-MediaBrowser-Token");
        if (token == null) token = q.get("api_key");
        return token == null ? "" : token;
    }

    private void queryItems(HttpExchange exchange, Library lib, Map<String, String> q) throws Exception {
        String parentId = q.get("ParentId");
        List<Library.Track> songs;
        List<Library.PlaylistEntry> lists = new ArrayList<>();
        if (parentId == null || parentId.isEmpty()) {
            songs = lib.tracks;
            lists = lib.playlists;
        } else if (parentId.equalsIgnoreCase(LIBRARY_ID)) {
            songs = lib.tracks;
        } else if (lib.playlistById.containsKey(parentId)) {
            songs = lib.playlistById.get(parentId).tracks;
        } else if (lib.albumById.containsKey(parentId)) {
            songs = lib.albumById.get(parentId).tracks;
        } else {
            sendText(exchange, 404, "Parent not found");
            return;
        }
        String types = q.get("IncludeItemTypes");
        boolean wantSongs = true;
        boolean wantLists = true;
        if (types != null && !types.isEmpty()) {
            wantSongs = false;
            wantLists = false;
            for (String type : types.split(",")) {
                if (type.trim().equalsIgnoreCase("Audio")) wantSongs = true;
                if (type.trim().equalsIgnoreCase("Playlist")) wantLists = true;
            }
        }
        List<JSONObject> items = new ArrayList<>();
        if (wantSongs) for (Library.Track t : songs) items.add(trackItem(t));
        if (wantLists) for (Library.PlaylistEntry p : lists) items.add(playlistItem(p));
        JSONArray pageArray = new JSONArray();
        int start = Math.max(0, intParam(q, "StartIndex", 0));
        for (JSONObject item : page(items, start, intParam(q, "Limit", Integer.MAX_VALUE))) pageArray.put(item);
        JSONObject reply = new JSONObject();
        reply.put("Items", pageArray);
        reply.put("TotalRecordCount", items.size());
        reply.put("StartIndex", start);
        sendJson(exchange, 200, reply);
    }

    private JSONObject trackItem(Library.Track t) throws Exception {
        JSONObject o = new JSONObject();
        o.put("Id", t.id);
        o.put("Name", t.title);
        o.put("Type", "Audio");
        o.put("Album", t.album);
        o.put("AlbumId", t.albumEntry.id);
        if (!t.albumEntry.artist.isEmpty()) o.put("AlbumArtist", t.albumEntry.artist);
        JSONArray artists = new JSONArray();
        if (!t.artist.isEmpty()) artists.put(t.artist);
        o.put("Artists", artists);
        o.put("RunTimeTicks", t.duration * 10_000_000L);
        if (t.track > 0) o.put("IndexNumber", t.track);
        JSONObject imageTags = new JSONObject();
        if (t.hasArt) imageTags.put("Primary", md5(t.id + ":" + t.file.lastModified()));
        o.put("ImageTags", imageTags);
        JSONObject source = new JSONObject();
        source.put("Id", t.id);
        source.put("Container", t.suffix);
        source.put("Size", t.size);
        o.put("MediaSources", new JSONArray().put(source));
        return o;
    }

    private JSONObject playlistItem(Library.PlaylistEntry p) throws Exception {
        JSONObject o = new JSONObject();
        o.put("Id", p.id);
        o.put("Name", p.name);
        o.put("Type", "Playlist");
        o.put("MediaType", "Audio");
        o.put("ChildCount", p.tracks.size());
        o.put("RunTimeTicks", p.duration * 10_000_000L);
        return o;
    }

    private static boolean is(List<String> parts, int index, String name) {
        return parts.get(index).equalsIgnoreCase(name);
    }

    // ---------------------------------------------------------------- shared

    /** Songs whose title, artist or album hold every word of the query (case-insensitive). */
    private static List<Library.Track> search(Library lib, String query, int offset, int count) {
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<Library.Track> found = new ArrayList<>();
        for (Library.Track t : lib.tracks) {
            String text = (t.title + "\n" + t.artist + "\n" + t.album).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                if (!text.contains(word)) {
                    all = false;
                    break;
                }
            }
            if (all) found.add(t);
        }
        return page(found, offset, count);
    }

    private static <T> List<T> page(List<T> list, int offset, int count) {
        int from = Math.max(0, Math.min(offset, list.size()));
        int to = (int) Math.min(list.size(), (long) from + Math.max(0, count));
        return new ArrayList<>(list.subList(from, to));
    }

    /** A song's own artwork, or an album's (its first track that has some). */
    private static Artwork artworkFor(Library lib, String id) {
        if (id == null) return null;
        Library.Track track = lib.trackById.get(id);
        if (track == null && lib.albumById.containsKey(id)) track = lib.albumById.get(id).artTrack;
        return track == null || !track.hasArt ? null : Library.artwork(track);
    }

    private static void sendArtwork(HttpExchange exchange, Artwork art) throws IOException {
        String type = art.getMimeType();
        send(exchange, 200, type == null || type.isEmpty() ? "image/jpeg" : type, art.getBinaryData());
    }

    /** The file's bytes as they are; a single "Range: bytes=" range gives 206 with Content-Range. */
    private static void sendFile(HttpExchange exchange, File file, String contentType) throws IOException {
        long size = file.length();
        long start = 0;
        long end = size - 1;
        int status = 200;
        Headers out = exchange.getResponseHeaders();
        out.set("Content-Type", contentType);
        out.set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String spec = range.substring(6).trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    start = Math.max(0, size - Long.parseLong(spec.substring(1)));
                } else if (dash > 0) {
                    start = Long.parseLong(spec.substring(0, dash));
                    if (dash < spec.length() - 1) end = Math.min(end, Long.parseLong(spec.substring(dash + 1)));
                }
                if (dash >= 0) {
                    if (start >= size || start > end) {
                        out.set("Content-Range", "bytes */" + size);
                        exchange.sendResponseHeaders(416, -1);
                        return;
                    }
                    status = 206;
                    out.set("Content-Range", "bytes " + start + "-" + end + "/" + size);
                }
            } catch (NumberFormatException e) {
                start = 0;
                end = size - 1;
            }
        }
        long length = end - start + 1;
        if (exchange.getRequestMethod().equals("HEAD")) {
            out.set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, length <= 0 ? -1 : length);
        if (length <= 0) return;
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream body = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[64 * 1024];
            long left = length;
            while (left > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (read < 0) break;
                body.write(buffer, 0, read);
                left -= read;
            }
        }
    }

    private static int intParam(Map<String, String> q, String name, int fallback) {
        try {
            return q.containsKey(name) ? Integer.parseInt(q.get(name).trim()) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
