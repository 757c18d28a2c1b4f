/*
 * Fetches playlists, charts, radio channels, search results and playable audio URLs from two kinds
 * of endpoint: a configurable JSON backend reached through get and postDownload, and the QQ web
 * endpoints reached through getText (home page HTML) and musicu (a JSON POST wrapping one
 * module/method call). Responses are turned into QQPlaylist holders or into Song objects by
 * parseSongs, which prefixes each song id with "qq:" so that qqMid can later recover the mid for
 * streamUrls. The normalized cookie, fixed at construction, is the only shared state: it is sent
 * as a header on QQ calls, supplies the uin used in request bodies, and must be present for every
 * method that calls requireCookie. Stream URLs are resolved in batches, and downloads are written
 * to a .part file before being renamed into place.
 */
package com.miretor.navidrome;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances hold only the final base URL and cookie. Each network method opens and disconnects its
 * own connection.
 */
final class QQMusicApiClient {
    static final String BACKEND_SOURCE = "qqmusic";
    /**
     * All four playlist source tags start with BACKEND_SOURCE plus a colon, which is what
     * isQQPlaylist tests for; the narrower isQQ*Playlist checks compare the whole tag.
     */
    static final String PLAYLIST_SOURCE_HOT = "qqmusic:hot";
    static final String PLAYLIST_SOURCE_CHART = "qqmusic:chart";
    static final String PLAYLIST_SOURCE_RADIO = "qqmusic:radio";
    static final String PLAYLIST_SOURCE_USER = "qqmusic:user";
    /**
     * Read once at class load from the qqmusic.api.base system property; the constructor falls
     * back to it when given a null or blank base URL.
     */
    static final String DEFAULT_BASE_URL = System.getProperty("qqmusic.api.base", "https://music-api.example:8888");

    /**
     * Both QQ endpoints can be redirected through system properties, which are read once when the
     * class loads.
     */
    private static final String QQ_HOME_URL = System.getProperty("qqmusic.home.url", "https://y.qq.com/");
    private static final String QQ_MUSICU_URL = System.getProperty("qqmusic.musicu.url", "https://u.y.qq.com/cgi-bin/musicu.fcg");

    private final String baseUrl;
    private final String cookie;

    QQMusicApiClient(String baseUrl, String cookie) {
        // Surrounding whitespace is trimmed before AppUtil.trimSlash, and a null or blank argument
        // selects DEFAULT_BASE_URL; get and postDownload append paths that begin with a slash to
        // this value.
        this.baseUrl = AppUtil.trimSlash(baseUrl == null || baseUrl.trim().isEmpty()
                ? DEFAULT_BASE_URL : baseUrl.trim());
        // normalizeCookieText returns an empty string for null or blank input, so cookie is never
        // null and the isEmpty checks elsewhere are enough.
        this.cookie = normalizeCookieText(cookie);
    }

    String baseUrl() {
        return baseUrl;
    }

    boolean hasCookie() {
        return !cookie.isEmpty();
    }

    /**
     * Needs no cookie: scrapes the home page through getText, cuts out the embedded initial-data
     * object with extractInitialData and reads its hotRecommend array. A missing array is an error
     * rather than an empty result, and a missing name falls back to the id.
     */
    List<QQPlaylist> hotPlaylists() throws Exception {
        JSONObject initialData = extractInitialData(getText(QQ_HOME_URL));
        JSONArray hotRecommend = initialData.optJSONArray("hotRecommend");
        if (hotRecommend == null) throw new IllegalStateException("Cannot parse QQ hot playlists");
        List<QQPlaylist> out = new ArrayList<>();
        // The cap counts array positions, not accepted items: with 30 entries of which 3 of the
        // first 25 lack dissid, 22 playlists come back.
        for (int i = 0; i < hotRecommend.length() && i < 25; i++) {
            JSONObject item = hotRecommend.optJSONObject(i);
            if (item == null) continue;
            String id = item.optString("dissid", "");
            String name = item.optString("dissname", "");
            if (id.isEmpty()) continue;
            out.add(new QQPlaylist(id, name.isEmpty() ? id : name,
                    item.optString("imgurl", ""), item.optLong("listennum", 0L)));
        }
        // Descending sort: counts 500, 1200, 80 come out as 1200, 500, 80, and equal counts keep
        // page order because Collections.sort is stable.
        Collections.sort(out, (a, b) -> Long.compare(b.listenCount, a.listenCount));
        return out;
    }

    /**
     * Reads grouped channels from the backend's /api/radio, where dataArray accepts either a bare
     * array or a wrapped list. Groups and items that are not objects, have no items array or have
     * no id are skipped, and a missing title falls back to the id.
     */
    List<QQPlaylist> radioStations() throws Exception {
        JSONObject response = get("/api/radio", "");
        JSONArray groups = dataArray(response);
        List<QQPlaylist> out = new ArrayList<>();
        for (int g = 0; g < groups.length(); g++) {
            JSONObject group = groups.optJSONObject(g);
            if (group == null) continue;
            String groupName = group.optString("group", "");
            JSONArray items = group.optJSONArray("items");
            if (items == null) continue;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                String id = item.optString("id", "");
                String title = item.optString("title", "");
                if (id.isEmpty()) continue;
                String name = title.isEmpty() ? id : title;
                // Channel names are prefixed with their group, so group "Jazz" with title "Night"
                // becomes "Jazz · Night"; an empty group name, or the group whose name equals the
                // literal shown, leaves the title unprefixed.
                if (!groupName.isEmpty() && !"热门".equals(groupName)) {
                    name = groupName + " · " + name;
                }
                out.add(new QQPlaylist(id, name, item.optString("pic", ""), 0L));
            }
        }
        return out;
    }

    /**
     * A null or blank channel id returns an empty list without sending any request. The id is
     * URL-encoded into the path, at most 30 songs are asked for, and every returned Song carries
     * playlistSource.
     */
    List<Song> radioSongs(String channelId, String playlistSource) throws Exception {
        String safe = channelId == null ? "" : channelId.trim();
        if (safe.isEmpty()) return new ArrayList<>();
        JSONObject response = get("/api/radio/" + enc(safe), "num=30");
        return parseSongs(dataArray(response), playlistSource);
    }

    /**
     * Chart index from the musicu toplist module, needing no cookie. Every group's list is
     * flattened into one list, which is then sorted by listen_num descending as in hotPlaylists; a
     * missing group_list yields an empty list, not an error.
     */
    List<QQPlaylist> topLists() throws Exception {
        JSONObject data = musicu("music.web_toplist_svr", "get_toplist_index", new JSONObject());
        JSONArray groups = data.optJSONArray("group_list");
        if (groups == null) groups = new JSONArray();
        List<QQPlaylist> out = new ArrayList<>();
        for (int g = 0; g < groups.length(); g++) {
            JSONObject group = groups.optJSONObject(g);
            if (group == null) continue;
            JSONArray list = group.optJSONArray("list");
            if (list == null) continue;
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item == null) continue;
                String id = item.optString("id", "");
                String name = item.optString("name", "");
                if (id.isEmpty()) continue;
                out.add(new QQPlaylist(id, name.isEmpty() ? id : name,
                        item.optString("pic", ""), item.optLong("listen_num", 0L)));
            }
        }
        Collections.sort(out, (a, b) -> Long.compare(b.listenCount, a.listenCount));
        return out;
    }

    /**
     * Requires a cookie even when manualQQ is given. The uin is manualQQ trimmed, or otherwise the
     * digits of the cookie's uin entry; if neither exists, the result is empty and no request is
     * sent.
     */
    List<QQPlaylist> userPlaylists(String manualQQ) throws Exception {
        requireCookie();
        String uin = manualQQ == null || manualQQ.trim().isEmpty() ? qqUinString() : manualQQ.trim();
        if (uin.isEmpty()) return new ArrayList<>();
        JSONObject param = new JSONObject();
        param.put("uin", uin);
        JSONObject data = musicu("music.musicasset.PlaylistBaseRead", "GetPlaylistByUin", param);
        JSONArray playlists = data.optJSONArray("v_playlist");
        // The response may use either array name. Several id, name and cover keys are tried in
        // order through firstNonEmpty, which also turns numeric ids into text.
        if (playlists == null) playlists = data.optJSONArray("playlist");
        if (playlists == null) playlists = new JSONArray();
        List<QQPlaylist> out = new ArrayList<>();
        for (int i = 0; i < playlists.length(); i++) {
            JSONObject item = playlists.optJSONObject(i);
            if (item == null) continue;
            String id = firstNonEmpty(item, "tid", "dissid", "dirId");
            String name = firstNonEmpty(item, "dirName", "dissname", "name");
            if (id.isEmpty()) continue;
            // Here listenCount is filled with the playlist's song count (songNum, else
            // song_count), not a play count, and the list keeps response order.
            out.add(new QQPlaylist(id, name.isEmpty() ? id : name,
                    firstNonEmpty(item, "picUrl", "cover", "bigpicUrl"), item.optLong("songNum", item.optLong("song_count", 0L))));
        }
        return out;
    }

    /**
     * Requires a cookie. page is raised to at least 1 and perPage is clamped to 1..50, so perPage
     * 80 asks for 50 and perPage 0 asks for 1. Songs are read from body.song.list; any missing
     * level gives an empty list, and results carry an empty playlist source.
     */
    List<Song> search(String query, int page, int perPage) throws Exception {
        requireCookie();
        String searchId = stableSearchId(query);
        JSONObject param = new JSONObject();
        param.put("remoteplace", "txt.yqq.center");
        param.put("searchid", searchId);
        param.put("search_type", 0);
        param.put("query", query);
        param.put("page_num", Math.max(1, page));
        param.put("num_per_page", Math.max(1, Math.min(50, perPage)));
        JSONObject data = musicu("music.search.SearchCgiService", "DoSearchForQQMusicDesktop", param);
        JSONObject body = data.optJSONObject("body");
        JSONArray list = body == null ? null : body.optJSONObject("song") == null
                ? null : body.optJSONObject("song").optJSONArray("list");
        if (list == null) list = new JSONArray();
        return parseSongs(list, "");
    }

    /**
     * Derives a deterministic search id from the trimmed, lower-cased query. The hash code is read
     * as an unsigned 32-bit value and added to 10^12, so the result always has 13 digits, between
     * 1000000000000 and 1004294967295. For "abc" (hash 96354) it gives 1000000096354, and " ABC "
     * gives the same id.
     */
    private String stableSearchId(String query) {
        String normalized = query == null ? "" : query.trim().toLowerCase(Locale.US);
        long base = 1000000000000L + ((long) normalized.hashCode() & 0xffffffffL);
        return String.valueOf(base);
    }

    /**
     * Tags the returned songs with an empty playlist source.
     */
    List<Song> playlistSongs(String playlistId) throws Exception {
        return playlistSongs(playlistId, "");
    }

    /**
     * Requires a cookie and a numeric id: Long.parseLong throws NumberFormatException for anything
     * else, such as an id still carrying a prefix (see qqPlaylistApiId). Only the first 500 songs
     * are requested.
     */
    List<Song> playlistSongs(String playlistId, String playlistSource) throws Exception {
        requireCookie();
        JSONObject param = new JSONObject();
        param.put("disstid", Long.parseLong(playlistId));
        param.put("dirid", 0);
        param.put("tag", true);
        param.put("song_begin", 0);
        param.put("song_num", 500);
        param.put("userinfo", true);
        JSONObject data = musicu("music.srfDissInfo.DissInfo", "CgiGetDiss", param);
        // musicu has already rejected a nonzero req_1 code; this also checks the code inside the
        // returned data object, where a missing code counts as success.
        if (data.optInt("code", 0) != 0) throw new IllegalStateException("QQ playlist API error: " + data.optInt("code"));
        JSONArray songs = data.optJSONArray("songlist");
        return parseSongs(songs == null ? new JSONArray() : songs, playlistSource);
    }

    /**
     * Requires a cookie, and topId must parse as an int or NumberFormatException is thrown. Only
     * the first 100 chart entries are requested, and a missing songInfoList gives an empty list.
     */
    List<Song> topListSongs(String topId, String playlistSource) throws Exception {
        requireCookie();
        JSONObject param = new JSONObject();
        param.put("topId", Integer.parseInt(topId));
        param.put("offset", 0);
        param.put("num", 100);
        JSONObject data = musicu("musicToplist.ToplistInfoServer", "GetDetail", param);
        JSONArray songs = data.optJSONArray("songInfoList");
        return parseSongs(songs == null ? new JSONArray() : songs, playlistSource);
    }

    /**
     * Resolves one song through the batch call. Any failure, including a song whose id lacks the
     * qq: prefix (so no request is made and no URL comes back), surfaces as IllegalStateException
     * wrapping the cause and keeping its message when it has one.
     */
    String streamUrl(Song song) {
        try {
            Map<String, String> urls = streamUrls(singleSongList(song));
            String url = urls.get(song.id);
            if (url == null || url.isEmpty()) throw new IllegalStateException("No QQ audio URL");
            return url;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() == null ? "QQ stream unavailable" : e.getMessage(), e);
        }
    }

    /**
     * Requires a cookie. Returns a map from Song.id to a full stream URL; songs without a qq: id,
     * and songs the response gives no URL for, are absent, so callers must handle missing keys. A
     * null or empty list returns an empty map.
     */
    Map<String, String> streamUrls(List<Song> songs) throws Exception {
        requireCookie();
        Map<String, String> out = new HashMap<>();
        if (songs == null || songs.isEmpty()) return out;
        // Songs are sent in batches of at most 50, so 120 songs make three requests covering 0-49,
        // 50-99 and 100-119. A batch with no usable mids sends nothing.
        for (int off = 0; off < songs.size(); off += 50) {
            int end = Math.min(off + 50, songs.size());
            JSONObject request = new JSONObject();
            JSONArray mids = new JSONArray();
            JSONArray fileTypes = new JSONArray();
            Map<String, String> midToSongId = new HashMap<>();
            for (int i = off; i < end; i++) {
                Song song = songs.get(i);
                String mid = qqMid(song);
                if (mid.isEmpty()) continue;
                mids.put(mid);
                fileTypes.put(0);
                // If two songs in a batch share a mid, the later song's id replaces the earlier
                // one in this map, so only the later song receives a URL.
                midToSongId.put(mid, song.id);
            }
            if (mids.length() == 0) continue;
            request.put("guid", "225418138");
            request.put("songmid", mids);
            request.put("songtype", fileTypes);
            // The uin is sent here as the digit string from the cookie, while musicu's comm block
            // carries it as a number.
            request.put("uin", qqUinString());
            request.put("loginflag", 1);
            request.put("platform", "20");
            JSONObject data = musicu("vkey.GetVkeyServer", "CgiGetVkey", request);
            JSONArray sips = data.optJSONArray("sip");
            // The first sip entry is the host prefix for every relative purl in this batch; the
            // fixed host is used when sip is absent or empty.
            String sip = sips == null || sips.length() == 0
                    ? "https://isure.stream.qqmusic.qq.com/" : sips.optString(0, "https://isure.stream.qqmusic.qq.com/");
            JSONArray midInfos = data.optJSONArray("midurlinfo");
            if (midInfos == null) continue;
            for (int i = 0; i < midInfos.length(); i++) {
                JSONObject info = midInfos.optJSONObject(i);
                if (info == null) continue;
                String mid = info.optString("songmid", "");
                String songId = midToSongId.get(mid);
                if (songId == null || songId.isEmpty()) continue;
                String purl = info.optString("purl", "");
                // purl is preferred and wifiurl is the fallback. A song with both empty gets no
                // entry, which streamUrl reports as having no audio URL.
                if (purl.isEmpty()) purl = info.optString("wifiurl", "");
                if (!purl.isEmpty()) out.put(songId, sip + purl);
            }
        }
        return out;
    }

    /**
     * Streams the song's resolved URL into output.part and only then replaces output, so a failed
     * transfer never leaves a truncated file under the final name. Any failure (no URL, HTTP
     * status 400 or above, an I/O error, or a file that cannot be deleted or renamed) deletes the
     * .part file and rethrows, and the connection is always disconnected.
     */
    void downloadSong(Song song, File output) throws Exception {
        File tmp = new File(output.getAbsolutePath() + ".part");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(streamUrl(song)).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.connect();
            int code = conn.getResponseCode();
            if (code >= 400) throw new IllegalStateException("HTTP " + code);
            try (InputStream in = new BufferedInputStream(conn.getInputStream());
                 FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            }
            // The old file is deleted before the rename. If the rename then fails, the old file is
            // already gone and the catch block deletes the new data as well.
            if (output.exists() && !output.delete()) throw new IllegalStateException("Cannot replace old QQ cache");
            if (!tmp.renameTo(output)) throw new IllegalStateException("Cannot finish QQ cache file");
        } catch (Exception e) {
            tmp.delete();
            throw e;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * A song counts as QQ only when its backendSource equals BACKEND_SOURCE exactly; parseSongs
     * sets this on every song it builds.
     */
    static boolean isQQSong(Song song) {
        return song != null && BACKEND_SOURCE.equals(song.backendSource);
    }

    /**
     * Matches any playlist whose backendSource starts with "qqmusic:", which covers all four
     * PLAYLIST_SOURCE tags.
     */
    static boolean isQQPlaylist(Playlist playlist) {
        return playlist != null && playlist.backendSource != null && playlist.backendSource.startsWith(BACKEND_SOURCE + ":");
    }

    static boolean isQQHotPlaylist(Playlist playlist) {
        return playlist != null && PLAYLIST_SOURCE_HOT.equals(playlist.backendSource);
    }

    static boolean isQQChartPlaylist(Playlist playlist) {
        return playlist != null && PLAYLIST_SOURCE_CHART.equals(playlist.backendSource);
    }

    static boolean isQQUserPlaylist(Playlist playlist) {
        return playlist != null && PLAYLIST_SOURCE_USER.equals(playlist.backendSource);
    }

    static boolean isQQRadioPlaylist(Playlist playlist) {
        return playlist != null && PLAYLIST_SOURCE_RADIO.equals(playlist.backendSource);
    }

    /**
     * Returns the part of playlist.id after the first colon: "qq:7890" gives "7890" and "a:b:c"
     * gives "b:c". An id with no colon, or one ending in its only colon such as "qq:", is returned
     * unchanged, and a null playlist or id gives an empty string.
     */
    static String qqPlaylistApiId(Playlist playlist) {
        if (playlist == null || playlist.id == null) return "";
        String id = playlist.id;
        int colon = id.indexOf(':');
        return colon >= 0 && colon + 1 < id.length() ? id.substring(colon + 1) : id;
    }

    /**
     * Reverses the "qq:" prefix that parseSongs adds: "qq:abc" gives "abc". Any other id, a null
     * id or a null song gives an empty string, which streamUrls treats as not streamable.
     */
    static String qqMid(Song song) {
        if (song == null || song.id == null) return "";
        return song.id.startsWith("qq:") ? song.id.substring(3) : "";
    }

    /**
     * The cookie is normalized first, so a "Cookie:" prefix or a JSON wrapper is handled. Only a
     * uin entry at the start or after a semicolon matches, and only its leading digits are
     * captured: "a=1; uin=12345" gives "12345", while "p_uin=9" alone gives an empty string.
     */
    static String uinFromCookie(String cookie) {
        String text = normalizeCookieText(cookie);
        Matcher m = Pattern.compile("(?:^|;\\s*)uin=(\\d+)").matcher(text);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Accepts a raw header value with an optional case-insensitive "Cookie:" prefix, or a JSON
     * object whose first non-empty _cookie_full, cookie or Cookie field holds the text; invalid
     * JSON is treated as plain text. Pieces are kept only if they contain "=" and a non-blank
     * name, their quotes are stripped, and they are rejoined with "; ". For example 'Cookie:
     * a="1";' followed by a newline and ' b=2' becomes "a=1; b=2". Duplicate names are all kept,
     * in order.
     */
    static String normalizeCookieText(String raw) {
        if (raw == null) return "";
        String text = raw.trim();
        if (text.isEmpty()) return "";
        if (text.regionMatches(true, 0, "Cookie:", 0, 7)) text = text.substring(7).trim();
        if (text.startsWith("{")) {
            try {
                JSONObject obj = new JSONObject(text);
                String full = obj.optString("_cookie_full", "");
                if (full.isEmpty()) full = obj.optString("cookie", "");
                if (full.isEmpty()) full = obj.optString("Cookie", "");
                if (!full.isEmpty()) text = full.trim();
            } catch (Exception ignored) {
            }
        }
        // Carriage returns become newlines so that line-separated cookies split the same way as
        // semicolon-separated ones; empty pieces are dropped below.
        String[] parts = text.replace('\r', '\n').split("[;\\n]+");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            String item = trimCookiePart(part);
            if (item.isEmpty() || !item.contains("=")) continue;
            // Only the first '=' splits the name from the value, so "k=x=y" keeps the value "x=y"
            // intact.
            int idx = item.indexOf('=');
            String name = item.substring(0, idx).trim();
            String value = stripQuotes(item.substring(idx + 1).trim());
            if (name.isEmpty()) continue;
            if (out.length() > 0) out.append("; ");
            out.append(name).append("=").append(value);
        }
        return out.toString();
    }

    /**
     * Plain GET against the configured backend, sent without QQ headers or the cookie; query must
     * already be encoded. Status and body checks are left to parseJsonResponse.
     */
    private JSONObject get(String path, String query) throws Exception {
        String urlText = baseUrl + path + (query == null || query.isEmpty() ? "" : "?" + query);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlText).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("GET");
            conn.connect();
            return parseJsonResponse(conn);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private String enc(String text) throws Exception {
        return URLEncoder.encode(text == null ? "" : text, "UTF-8");
    }

    /**
     * GET with the QQ headers and cookie that returns the body as UTF-8 text. For a status of 400
     * or more, the error body is read and then discarded in favor of an "HTTP <code>" exception.
     */
    private String getText(String urlText) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlText).openConnection();
            applyQQHeaders(conn);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("GET");
            conn.connect();
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = in == null ? "" : new String(AppUtil.readAll(in), "UTF-8");
            if (code >= 400) throw new IllegalStateException("HTTP " + code);
            return text;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Wraps one module/method call in the envelope the musicu endpoint takes: a comm block holding
     * the numeric uin from the cookie (0 without one) and fixed client fields, plus the call
     * itself under req_1. The reply's req_1 must exist and have code 0, with a missing code
     * counting as 0. Its data object is returned, or req_1 itself when data is absent, so callers
     * read fields from whichever level holds them.
     */
    private JSONObject musicu(String module, String method, JSONObject param) throws Exception {
        JSONObject root = new JSONObject();
        JSONObject comm = new JSONObject();
        comm.put("g_tk", 5381);
        comm.put("uin", qqUin());
        comm.put("format", "json");
        comm.put("ct", 24);
        comm.put("cv", 0);
        JSONObject req = new JSONObject();
        req.put("module", module);
        req.put("method", method);
        req.put("param", param == null ? new JSONObject() : param);
        root.put("comm", comm);
        root.put("req_1", req);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(QQ_MUSICU_URL).openConnection();
            applyQQHeaders(conn);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // Fixed-length streaming needs the exact byte count of the UTF-8 body, so it is
            // computed before getOutputStream is opened.
            byte[] body = root.toString().getBytes("UTF-8");
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            JSONObject response = parseJsonResponse(conn);
            JSONObject req1 = response.optJSONObject("req_1");
            if (req1 == null) throw new IllegalStateException("Missing QQ API response");
            if (req1.optInt("code", 0) != 0) throw new IllegalStateException("QQ API error: " + req1.optInt("code", 0));
            JSONObject data = req1.optJSONObject("data");
            return data == null ? req1 : data;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * A browser-like User-Agent, Referer and Origin go on every QQ request; the Cookie header is
     * added only when a cookie was configured.
     */
    private void applyQQHeaders(HttpURLConnection conn) {
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
        conn.setRequestProperty("Referer", "https://y.qq.com/");
        conn.setRequestProperty("Origin", "https://y.qq.com");
        if (!cookie.isEmpty()) conn.setRequestProperty("Cookie", cookie);
    }

    /**
     * Follows the same .part-then-rename flow as downloadSong, but the bytes come from a
     * form-encoded POST to the backend path; formBody must already be encoded.
     */
    private void postDownload(String path, String formBody, File output) throws Exception {
        File tmp = new File(output.getAbsolutePath() + ".part");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            byte[] data = formBody.getBytes("UTF-8");
            conn.setFixedLengthStreamingMode(data.length);
            try (OutputStream raw = conn.getOutputStream()) {
                raw.write(data);
            }
            int code = conn.getResponseCode();
            if (code >= 400) throw new IllegalStateException("HTTP " + code);
            try (InputStream in = new BufferedInputStream(conn.getInputStream());
                 FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            }
            if (output.exists() && !output.delete()) throw new IllegalStateException("Cannot replace old QQ cache");
            if (!tmp.renameTo(output)) throw new IllegalStateException("Cannot finish QQ cache file");
        } catch (Exception e) {
            tmp.delete();
            throw e;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Reads the body from the error stream for statuses of 400 or more, since getInputStream
     * throws for those. A body that is not JSON becomes "API endpoint not found" on 404; otherwise
     * the message distinguishes an empty body from non-JSON text. Valid JSON is still rejected
     * when the status is 400 or more or its top-level code is nonzero, using its error text or
     * "HTTP <code>".
     */
    private JSONObject parseJsonResponse(HttpURLConnection conn) throws Exception {
        int code = conn.getResponseCode();
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        String body = in == null ? "" : new String(AppUtil.readAll(in), "UTF-8");
        JSONObject json;
        try {
            json = new JSONObject(body);
        } catch (JSONException e) {
            if (code == 404) throw new IllegalStateException("API endpoint not found");
            String summary = body.trim();
            if (summary.length() > 80) summary = summary.substring(0, 80);
            throw new IllegalStateException(summary.isEmpty() ? "API returned empty response" : "API returned non-JSON response");
        }
        if (code >= 400 || json.optInt("code", 0) != 0) {
            String error = json.optString("error", "");
            throw new IllegalStateException(error.isEmpty() ? "HTTP " + code : error);
        }
        return json;
    }

    /**
     * Finds the item array in a backend reply: data itself when it is an array, or else the first
     * of data.list, data.songs or data.songlist. Any other shape gives an empty array rather than
     * an error.
     */
    private JSONArray dataArray(JSONObject response) {
        Object data = response.opt("data");
        if (data instanceof JSONArray) return (JSONArray) data;
        if (data instanceof JSONObject) {
            JSONObject obj = (JSONObject) data;
            JSONArray list = obj.optJSONArray("list");
            if (list == null) list = obj.optJSONArray("songs");
            if (list == null) list = obj.optJSONArray("songlist");
            return list == null ? new JSONArray() : list;
        }
        return new JSONArray();
    }

    /**
     * Cuts the first balanced object after the __INITIAL_DATA__ marker by counting braces,
     * ignoring braces inside double-quoted strings and any character after a backslash inside a
     * string. In '{"a":"}{","b":{}}' the depth goes to 1, stays at 1 through the string, rises to
     * 2, drops back to 1, and reaches 0 at the last brace, where the object ends. Throws if the
     * page is empty, the marker or opening brace is missing, or the braces never balance.
     */
    private JSONObject extractInitialData(String html) throws Exception {
        if (html == null || html.isEmpty()) throw new IllegalStateException("Empty QQ home page");
        int marker = html.indexOf("__INITIAL_DATA__");
        if (marker < 0) throw new IllegalStateException("Missing QQ initial data");
        int start = html.indexOf('{', marker);
        if (start < 0) throw new IllegalStateException("Missing QQ initial JSON");
        boolean inString = false;
        boolean escaped = false;
        int depth = 0;
        for (int i = start; i < html.length(); i++) {
            char ch = html.charAt(i);
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (ch == '\\') {
                    escaped = true;
                } else if (ch == '"') {
                    inString = false;
                }
                continue;
            }
            if (ch == '"') {
                inString = true;
            } else if (ch == '{') {
                depth++;
            } else if (ch == '}') {
                depth--;
                if (depth == 0) {
                    // Every whole-word undefined in the cut text is rewritten to null before
                    // parsing, so such fields read back as JSON null.
                    String json = html.substring(start, i + 1).replaceAll("\\bundefined\\b", "null");
                    return new JSONObject(json);
                }
            }
        }
        throw new IllegalStateException("Unclosed QQ initial JSON");
    }

    /**
     * Builds Song objects from the several song shapes the endpoints return by trying alternative
     * keys in order. An item without a mid is skipped; otherwise the id becomes "qq:" plus the mid
     * and the backend source is BACKEND_SOURCE, which qqMid and isQQSong rely on. A missing title
     * falls back to the mid, the suffix defaults to m4a and is lower-cased, and the album name and
     * album mid fall back to the nested album object.
     */
    private List<Song> parseSongs(JSONArray items, String playlistSource) {
        List<Song> out = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String mid = firstNonEmpty(item, "songmid", "mid", "song_mid");
            if (mid.isEmpty()) continue;
            String title = firstNonEmpty(item, "songname", "name", "title");
            String artist = parseSingerValue(item);
            String album = firstNonEmpty(item, "albumname", "album_name");
            JSONObject albumObject = item.optJSONObject("album");
            if (album.isEmpty() && albumObject != null) album = albumObject.optString("name", "");
            String suffix = firstNonEmpty(item, "suffix", "format");
            if (suffix.isEmpty()) suffix = "m4a";
            String albumMid = firstNonEmpty(item, "albummid", "album_mid", "cover", "coverArt");
            if (albumMid.isEmpty() && albumObject != null) albumMid = albumObject.optString("mid", "");
            // Play count comes from the first present key among play_count, listen_count,
            // listennum and hot, else 0, and negatives are clamped to 0: {"listennum": 42} gives
            // 42 and {"play_count": -5} gives 0.
            int plays = Math.max(0, item.optInt("play_count", item.optInt("listen_count", item.optInt("listennum", item.optInt("hot", 0)))));
            out.add(new Song("qq:" + mid, title.isEmpty() ? mid : title, artist, album,
                    suffix.toLowerCase(Locale.US), albumMid, "", "", playlistSource == null ? "" : playlistSource,
                    title.isEmpty() ? mid : title, BACKEND_SOURCE, 0L, plays, 0L));
        }
        return out;
    }

    /**
     * Joins singer names with ", ". Object entries give their name, other entries are taken as
     * text, and empty names are skipped, so [{"name":"A"},"B",{}] gives "A, B".
     */
    private String parseSingerArray(JSONArray singers) {
        if (singers == null) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < singers.length(); i++) {
            JSONObject singer = singers.optJSONObject(i);
            String name = singer == null ? singers.optString(i, "") : singer.optString("name", "");
            if (name.isEmpty()) continue;
            if (out.length() > 0) out.append(", ");
            out.append(name);
        }
        return out.toString();
    }

    /**
     * A non-blank singer_str or artist field wins. Otherwise singer may be an array, an object
     * with a name, or a scalar used as trimmed text, and a missing value gives an empty string.
     */
    private String parseSingerValue(JSONObject item) {
        String singerStr = firstNonEmpty(item, "singer_str", "artist");
        if (!singerStr.isEmpty()) return singerStr;
        Object singer = item.opt("singer");
        if (singer instanceof JSONArray) return parseSingerArray((JSONArray) singer);
        if (singer instanceof JSONObject) return ((JSONObject) singer).optString("name", "");
        return singer == null ? "" : String.valueOf(singer).trim();
    }

    /**
     * Wraps one song in a mutable list for streamUrls; a null song gives an empty list.
     */
    private List<Song> singleSongList(Song song) {
        List<Song> songs = new ArrayList<>();
        if (song != null) songs.add(song);
        return songs;
    }

    /**
     * Returns the first value whose trimmed text is non-blank, already trimmed. optString turns
     * numbers into text, so numeric ids such as tid work too. If all keys are blank or missing,
     * the result is an empty string.
     */
    private String firstNonEmpty(JSONObject obj, String... names) {
        for (String name : names) {
            String value = obj.optString(name, "");
            if (value != null && !value.trim().isEmpty()) return value.trim();
        }
        return "";
    }

    /**
     * Numeric uin for musicu's comm block: 0 when the cookie has no uin entry or its digits
     * overflow a long.
     */
    private long qqUin() {
        Matcher matcher = Pattern.compile("(?:^|;\\s*)uin=(\\d+)").matcher(cookie);
        if (!matcher.find()) return 0L;
        try {
            return Long.parseLong(matcher.group(1));
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * String form of the same cookie uin, used by request bodies and by userPlaylists; empty when
     * there is no uin entry.
     */
    private String qqUinString() {
        Matcher matcher = Pattern.compile("(?:^|;\\s*)uin=(\\d+)").matcher(cookie);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static String trimCookiePart(String part) {
        return part == null ? "" : stripQuotes(part.trim());
    }

    /**
     * Repeatedly removes one matching pair of outer quotes, trimming each time, so 'x' wrapped in
     * double quotes becomes x. A lone quote character or mismatched quotes are left alone.
     */
    private static String stripQuotes(String value) {
        if (value == null) return "";
        String text = value.trim();
        while (text.length() >= 2
                && ((text.startsWith("\"") && text.endsWith("\""))
                || (text.startsWith("'") && text.endsWith("'")))) {
            text = text.substring(1, text.length() - 1).trim();
        }
        return text;
    }

    /**
     * Gate for the calls that need a logged-in session. It only checks that some cookie text
     * survived normalization, not that the text is valid.
     */
    private void requireCookie() {
        if (cookie.isEmpty()) throw new IllegalStateException("QQ Music cookie is required");
    }

    /**
     * Immutable holder for a playlist, chart or radio channel row. listenCount drives the sort in
     * hotPlaylists and topLists, carries the song count from userPlaylists, and is 0 for radio
     * channels.
     */
    static final class QQPlaylist {
        final String id;
        final String name;
        final String imageUrl;
        final long listenCount;

        QQPlaylist(String id, String name, String imageUrl, long listenCount) {
            this.id = id;
            this.name = name;
            this.imageUrl = imageUrl;
            this.listenCount = listenCount;
        }
    }
}
