// Stands in for the QQ music web hosts that QQMusicApiClient and QQMusicLyricsClient call: the
// home page with its hot playlists, the musicu endpoint, the lyric endpoint, the radio service and
// the audio host. Point the app at it with the system properties
//   qqmusic.home.url=http://127.0.0.1:PORT/              qqmusic.api.base=http://127.0.0.1:PORT
//   qqmusic.musicu.url=http://127.0.0.1:PORT/cgi-bin/musicu.fcg
//   qqmusic.lyric.url=http://127.0.0.1:PORT/lyric/fcgi-bin/fcg_query_lyric_new.fcg
// vkey answers name this server as the audio host (sip), so audio comes from GET /audio/<mid>.<ext>.
//
// Data folder: qqmusic.json (re-read on every request) plus the audio files it names; a song's
// lyric is the .lrc file beside its audio file with the same base name. qqmusic.json:
// {
//   "songs":     [{"mid": "s1", "title": "Hello", "artist": "Adele", "album": "25",
//                  "albummid": "a25", "file": "Adele - Hello.mp3"}],
//   "playlists": [{"id": 7001, "name": "Evening", "listen": 900, "uin": "", "songs": ["s1"]}],
//   "toplists":  [{"id": 4, "name": "Pop", "group": "Charts", "listen": 500, "songs": ["s1"]}],
//   "radio":     [{"id": "101", "title": "Morning", "group": "热门", "songs": ["s1"]}]
// }
// Playlists without a "uin" make the hot list; those with one are that user's playlists. Ids of
// playlists and toplists are numbers. "file" is relative to the folder. Calls the client makes
// only with a cookie (search, user playlists, playlist and chart songs, vkey) answer
// req_1.code 1000 when the request carries no Cookie header; a playlist that is not there gives
// data.code 404, any other unknown id or call gives req_1.code 404, a bad body HTTP 400.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class QQMusicServer extends LocalHttpServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final File folder;

    public QQMusicServer(File folder) {
        this.folder = folder;
    }

    @Override
    void addContexts(HttpServer server) {
        server.createContext("/", this::handle);
    }

    /** Usage: QQMusicServer FOLDER [PORT] */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: QQMusicServer DATA_FOLDER [PORT]");
            System.exit(2);
        }
        int port = new QQMusicServer(new File(args[0])).start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        String base = "http://127.0.0.1:" + port;
        System.out.println("-Dqqmusic.home.url=" + base + "/ -Dqqmusic.musicu.url=" + base + "/cgi-bin/musicu.fcg"
                + " -Dqqmusic.lyric.url=" + base + "/lyric/fcgi-bin/fcg_query_lyric_new.fcg -Dqqmusic.api.base=" + base);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/") && method.equals("GET")) {
                homePage(exchange);
            } else if (path.equals("/cgi-bin/musicu.fcg") && method.equals("POST")) {
                musicu(exchange);
            } else if (path.equals("/lyric/fcgi-bin/fcg_query_lyric_new.fcg")) {
                lyric(exchange);
            } else if (path.equals("/api/radio")) {
                radioStations(exchange);
            } else if (path.startsWith("/api/radio/")) {
                radioSongs(exchange);
            } else if (path.startsWith("/audio/")) {
                audio(exchange);
            } else {
                sendError(exchange, 404, "not found");
            }
        } catch (Exception e) {
            sendError(exchange, 500, String.valueOf(e));
        }
    }

    private void homePage(HttpExchange exchange) throws Exception {
        JSONObject data = data();
        JSONArray hot = new JSONArray();
        JSONArray playlists = data.optJSONArray("playlists");
        for (int i = 0; playlists != null && i < playlists.length(); i++) {
            JSONObject list = playlists.getJSONObject(i);
            if (!list.optString("uin", "").isEmpty()) continue;
            hot.put(new JSONObject().put("dissid", String.valueOf(list.getLong("id")))
                    .put("dissname", list.optString("name", "")).put("imgurl", "")
                    .put("listennum", list.optLong("listen", 0L)));
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>QQ stand-in</title></head><body>"
                + "<script>window.__INITIAL_DATA__ = " + new JSONObject().put("hotRecommend", hot) + "</script></body></html>";
        send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private void musicu(HttpExchange exchange) throws Exception {
        JSONObject request;
        try (InputStream in = exchange.getRequestBody()) {
            request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            sendError(exchange, 400, "body is not JSON");
            return;
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        // Any Cookie header that is not blank counts as logged in here, whatever it holds, whereas
        // the QQ Music service checks that the cookie belongs to a valid login before it answers
        // these calls.
        boolean hasCookie = cookie != null && !cookie.trim().isEmpty();
        String host = exchange.getRequestHeaders().getFirst("Host");
        String audioHost = "http://" + (host == null ? "127.0.0.1:" + port() : host) + "/";
        JSONObject data = data();
        JSONObject out = new JSONObject().put("code", 0);
        for (String key : request.keySet()) {
            JSONObject req = request.optJSONObject(key);
            if (key.equals("comm") || req == null || !req.has("module")) continue;
            String call = req.optString("module") + "/" + req.optString("method");
            JSONObject param = req.optJSONObject("param");
            if (param == null) param = new JSONObject();
            JSONObject answer;
            if (!hasCookie && !call.equals("music.web_toplist_svr/get_toplist_index")) {
                answer = new JSONObject().put("code", 1000);
            } else {
                answer = call(call, param, data, audioHost);
            }
            out.put(key, answer);
        }
        sendJson(exchange, 200, out);
    }

    /** One musicu request: {code, data} or a bare {code} when it fails. */
    private JSONObject call(String call, JSONObject param, JSONObject data, String audioHost) throws Exception {
        JSONObject result = new JSONObject();
        if (call.equals("music.web_toplist_svr/get_toplist_index")) {
            Map<String, JSONArray> groups = new LinkedHashMap<>();
            JSONArray toplists = data.optJSONArray("toplists");
            for (int i = 0; toplists != null && i < toplists.length(); i++) {
                JSONObject top = toplists.getJSONObject(i);
                String group = top.optString("group", "");
                if (!groups.containsKey(group)) groups.put(group, new JSONArray());
                groups.get(group).put(new JSONObject().put("id", top.getInt("id")).put("name", top.optString("name", ""))
                        .put("pic", "").put("listen_num", top.optLong("listen", 0L)));
            }
            JSONArray groupList = new JSONArray();
            for (Map.Entry<String, JSONArray> group : groups.entrySet()) {
                groupList.put(new JSONObject().put("groupName", group.getKey()).put("list", group.getValue()));
            }
            result.put("group_list", groupList);
        } else if (call.equals("music.musicasset.PlaylistBaseRead/GetPlaylistByUin")) {
            String uin = param.optString("uin", "");
            JSONArray lists = new JSONArray();
            JSONArray playlists = data.optJSONArray("playlists");
            for (int i = 0; playlists != null && i < playlists.length(); i++) {
                JSONObject list = playlists.getJSONObject(i);
                if (uin.isEmpty() || !uin.equals(list.optString("uin", ""))) continue;
                JSONArray songs = list.optJSONArray("songs");
                lists.put(new JSONObject().put("tid", list.getLong("id")).put("dirName", list.optString("name", ""))
                        .put("picUrl", "").put("songNum", songs == null ? 0 : songs.length()));
            }
            result.put("v_playlist", lists);
        } else if (call.equals("music.search.SearchCgiService/DoSearchForQQMusicDesktop")) {
            String[] words = param.optString("query", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
            List<JSONObject> hits = new ArrayList<>();
            JSONArray songs = data.optJSONArray("songs");
            for (int i = 0; songs != null && i < songs.length(); i++) {
                JSONObject song = songs.getJSONObject(i);
                String hay = (song.optString("title", "") + " " + song.optString("artist", "") + " "
                        + song.optString("album", "")).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String word : words) {
                    if (!hay.contains(word)) all = false;
                }
                if (all) hits.add(song);
            }
            int perPage = Math.max(1, param.optInt("num_per_page", 10));
            int from = (Math.max(1, param.optInt("page_num", 1)) - 1) * perPage;
            JSONArray list = new JSONArray();
            for (int i = from; i < hits.size() && i < from + perPage; i++) list.put(songItem(hits.get(i)));
            result.put("body", new JSONObject().put("song", new JSONObject().put("list", list)));
            result.put("meta", new JSONObject().put("sum", hits.size()));
        } else if (call.equals("music.srfDissInfo.DissInfo/CgiGetDiss")) {
            JSONObject list = findById(data.optJSONArray("playlists"), String.valueOf(param.optLong("disstid", -1L)));
            if (list == null) {
                result.put("code", 404);
            } else {
                JSONArray songs = songItems(data, list.optJSONArray("songs"),
                        param.optInt("song_begin", 0), param.optInt("song_num", Integer.MAX_VALUE));
                result.put("code", 0).put("songlist", songs).put("songlist_size", songs.length());
            }
        } else if (call.equals("musicToplist.ToplistInfoServer/GetDetail")) {
            JSONObject top = findById(data.optJSONArray("toplists"), String.valueOf(param.optInt("topId", -1)));
            if (top == null) return new JSONObject().put("code", 404);
            result.put("songInfoList", songItems(data, top.optJSONArray("songs"),
                    param.optInt("offset", 0), param.optInt("num", Integer.MAX_VALUE)));
        } else if (call.equals("vkey.GetVkeyServer/CgiGetVkey")) {
            JSONArray mids = param.optJSONArray("songmid");
            JSONArray infos = new JSONArray();
            for (int i = 0; mids != null && i < mids.length(); i++) {
                String mid = mids.optString(i, "");
                JSONObject song = findSong(data, mid);
                File file = song == null ? null : audioFile(song);
                // The purl is a bare path with no vkey or guid query, and audio() serves the file
                // to any request, whereas the QQ Music service signs each purl with a vkey that
                // its audio host checks.
                String purl = file == null ? "" : "audio/" + mid + extension(file.getName());
                infos.put(new JSONObject().put("songmid", mid).put("purl", purl).put("wifiurl", ""));
            }
            result.put("sip", new JSONArray().put(audioHost));
            result.put("midurlinfo", infos);
        } else {
            return new JSONObject().put("code", 404);
        }
        return new JSONObject().put("code", 0).put("data", result);
    }

    private void lyric(HttpExchange exchange) throws Exception {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        JSONObject song = findSong(data(), query.get("songmid"));
        File audio = song == null ? null : audioFile(song);
        File lrc = null;
        if (audio != null) {
            String name = audio.getName();
            int dot = name.lastIndexOf('.');
            lrc = new File(audio.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + ".lrc");
        }
        if (lrc == null || !lrc.isFile()) {
            sendJson(exchange, 200, new JSONObject().put("code", 404).put("retcode", 404));
            return;
        }
        String text = new String(Files.readAllBytes(lrc.toPath()), StandardCharsets.UTF_8);
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        if (!"1".equals(query.get("nobase64"))) {
            text = Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
        }
        sendJson(exchange, 200, new JSONObject().put("code", 0).put("retcode", 0).put("lyric", text));
    }

    private void radioStations(HttpExchange exchange) throws Exception {
        Map<String, JSONArray> groups = new LinkedHashMap<>();
        JSONArray radio = data().optJSONArray("radio");
        for (int i = 0; radio != null && i < radio.length(); i++) {
            JSONObject station = radio.getJSONObject(i);
            String group = station.optString("group", "");
            if (!groups.containsKey(group)) groups.put(group, new JSONArray());
            groups.get(group).put(new JSONObject().put("id", station.getString("id"))
                    .put("title", station.optString("title", "")).put("pic", ""));
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, JSONArray> group : groups.entrySet()) {
            list.put(new JSONObject().put("group", group.getKey()).put("items", group.getValue()));
        }
        sendJson(exchange, 200, new JSONObject().put("code", 0).put("data", list));
    }

    private void radioSongs(HttpExchange exchange) throws Exception {
        String id = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/api/radio/".length()), "UTF-8");
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        JSONObject data = data();
        JSONObject station = findById(data.optJSONArray("radio"), id);
        if (station == null) {
            sendError(exchange, 404, "no such radio station");
            return;
        }
        int num = query.containsKey("num") ? Integer.parseInt(query.get("num")) : Integer.MAX_VALUE;
        sendJson(exchange, 200, new JSONObject().put("code", 0)
                .put("data", songItems(data, station.optJSONArray("songs"), 0, num)));
    }

    /** GET /audio/<mid>.<ext>: the file's bytes unchanged, with Range answered by 206. */
    private void audio(HttpExchange exchange) throws Exception {
        String name = exchange.getRequestURI().getPath().substring("/audio/".length());
        int dot = name.lastIndexOf('.');
        JSONObject song = findSong(data(), dot > 0 ? name.substring(0, dot) : name);
        File file = song == null ? null : audioFile(song);
        if (file == null || !name.equals(song.getString("mid") + extension(file.getName()))) {
            sendError(exchange, 404, "no such audio");
            return;
        }
        long length = file.length();
        long from = 0;
        long to = length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
        if (matcher != null && matcher.matches() && !(matcher.group(1).isEmpty() && matcher.group(2).isEmpty())) {
            if (matcher.group(1).isEmpty()) {
                from = Math.max(0, length - Long.parseLong(matcher.group(2)));
            } else {
                from = Long.parseLong(matcher.group(1));
                if (!matcher.group(2).isEmpty()) to = Math.min(to, Long.parseLong(matcher.group(2)));
            }
            if (from >= length || from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = to - from + 1;
        exchange.sendResponseHeaders(status, count);
        try (FileInputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.getChannel().position(from);
            byte[] buffer = new byte[65536];
            while (count > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (read < 0) break;
                out.write(buffer, 0, read);
                count -= read;
            }
        }
    }

    private JSONObject data() throws Exception {
        File file = new File(folder, "qqmusic.json");
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** Song items as the client parses them, for mids begin..begin+count-1 of the list. */
    private JSONArray songItems(JSONObject data, JSONArray mids, int begin, int count) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = Math.max(0, begin); mids != null && i < mids.length() && out.length() < count; i++) {
            JSONObject song = findSong(data, mids.optString(i, ""));
            if (song != null) out.put(songItem(song));
        }
        return out;
    }

    private JSONObject songItem(JSONObject song) throws Exception {
        JSONObject item = new JSONObject();
        item.put("songmid", song.getString("mid"));
        item.put("songname", song.optString("title", ""));
        JSONArray singers = new JSONArray();
        if (!song.optString("artist", "").isEmpty()) singers.put(new JSONObject().put("name", song.getString("artist")));
        item.put("singer", singers);
        item.put("albumname", song.optString("album", ""));
        item.put("albummid", song.optString("albummid", ""));
        File file = audioFile(song);
        if (file != null) item.put("suffix", extension(file.getName()).substring(1));
        return item;
    }

    private JSONObject findSong(JSONObject data, String mid) throws Exception {
        JSONArray songs = data.optJSONArray("songs");
        for (int i = 0; mid != null && songs != null && i < songs.length(); i++) {
            JSONObject song = songs.getJSONObject(i);
            if (mid.equals(song.optString("mid", ""))) return song;
        }
        return null;
    }

    private static JSONObject findById(JSONArray items, String id) throws Exception {
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (id.equals(item.optString("id", ""))) return item;
        }
        return null;
    }

    private File audioFile(JSONObject song) {
        String name = song.optString("file", "");
        File file = new File(folder, name);
        return name.isEmpty() || !file.isFile() ? null : file;
    }

    /** ".mp3" for "a.mp3"; "" when the name has no extension. */
    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot).toLowerCase(Locale.ROOT) : "";
    }

    private static String contentType(String name) {
        String ext = extension(name);
        if (ext.equals(".mp3")) return "audio/mpeg";
        if (ext.equals(".m4a") || ext.equals(".mp4")) return "audio/mp4";
        if (ext.equals(".flac")) return "audio/flac";
        if (ext.equals(".ogg") || ext.equals(".opus")) return "audio/ogg";
        if (ext.equals(".wav")) return "audio/wav";
        return "application/octet-stream";
    }

    /** An error body built without org.json, so that it can't fail itself. */
    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        sendJson(exchange, status, "{\"code\":" + status + ",\"error\":" + JSONObject.quote(message) + "}");
    }
}
