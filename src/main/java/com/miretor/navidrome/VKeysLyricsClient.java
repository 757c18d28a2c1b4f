/*
 * Client for a song-lyrics HTTP API with a search endpoint and a lyric endpoint under one base
 * URL. fetchLyrics builds a search query from a Song's title, artist and file name, then scores
 * the returned candidates against the song. It then fetches the lyric JSON for the best
 * candidate's id. search and fetchLyricsById instead let a caller pick a result by hand and get
 * plain lyric text. Candidate lists are found in several possible response shapes by
 * extractCandidates.
 */
package com.miretor.navidrome;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class VKeysLyricsClient {
    static final String DEFAULT_BASE = "https://api.vkeys.cn/v2/music/tencent";
    private final String base;

    VKeysLyricsClient() {
        this(DEFAULT_BASE);
    }

    VKeysLyricsClient(String base) {
        // A null or empty base falls back to the default endpoint before normalization.
        String safe = base == null || base.isEmpty() ? DEFAULT_BASE : base;
        this.base = LyricsApiProfile.normalizeBaseUrl(safe);
    }

    /**
     * Returns the raw lyric response, or null when the search yields no usable candidate or the
     * chosen one has no id. Network and JSON errors propagate to the caller.
     */
    JSONObject fetchLyrics(Song song) throws Exception {
        JSONObject search = getJson("/search/song", "?word=" + AppUtil.enc(buildQuery(song)));
        JSONObject chosen = chooseBestCandidate(search, song);
        if (chosen == null) {
            return null;
        }
        String id = chosen.optString("id", "");
        if (id.isEmpty()) {
            return null;
        }
        return getJson("/lyric", "?id=" + AppUtil.enc(id));
    }

    /**
     * Entries that are not JSON objects are dropped. The scores sum title and artist similarity,
     * plus 3 when the candidate artist contains the wanted artist and 1 for an exact album match.
     * Example: an exact title (10) and exact artist (10 + 3) with the same album (1) score 24.
     */
    private JSONObject chooseBestCandidate(JSONObject search, Song song) {
        JSONArray array = extractCandidates(search);
        if (array == null || array.length() == 0) {
            return null;
        }

        List<JSONObject> candidates = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                candidates.add(item);
            }
        }
        if (candidates.isEmpty()) {
            return null;
        }

        String wantedTitle = normalize(song.title);
        String wantedArtist = normalize(song.artist);
        
        // Titles of the form "artist - title" lose their spaces in normalize().
        if (!wantedArtist.isEmpty() && wantedTitle.contains("-")) {
            String[] parts = wantedTitle.split("-", 2);
            if (parts.length == 2) {
                String fileArtist = parts[0];
                // Example: title "Adele - Hello" with artist "Adele" normalizes to "adele-hello".
                // The prefix matches "adele", so the title to match becomes "hello".
                if (fileArtist.equals(wantedArtist)) {
                    wantedTitle = parts[1];
                }
            }
        }

        JSONObject best = candidates.get(0);
        // Starting at MIN_VALUE guarantees the first candidate is taken. The strict comparison
        // below keeps the earliest candidate on ties.
        int bestScore = Integer.MIN_VALUE;

        for (JSONObject item : candidates) {
            String title = normalize(item.optString("song", item.optString("title", "")));
            String artist = normalize(item.optString("singer", item.optString("artist", "")));
            String album = normalize(item.optString("album", ""));
            int score = scoreMatch(wantedTitle, title) + scoreMatch(wantedArtist, artist);
            if (!wantedArtist.isEmpty() && artist.contains(wantedArtist)) {
                score += 3;
            }
            if (!album.isEmpty() && normalize(song.album).equals(album)) {
                score += 1;
            }
            if (score > bestScore) {
                bestScore = score;
                best = item;
            }
        }

        return best;
    }

    /**
     * 10 for equal strings, 5 when either contains the other, 0 when they are unrelated or either
     * side is empty.
     */
    private int scoreMatch(String wanted, String got) {
        if (wanted.isEmpty() || got.isEmpty()) {
            return 0;
        }
        if (wanted.equals(got)) {
            return 10;
        }
        if (wanted.contains(got) || got.contains(wanted)) {
            return 5;
        }
        return 0;
    }

    /**
     * Lookup order: a "data" array is returned as is, even when empty. Inside a "data" object, and
     * then at the root, the keys list, songs, song, items and result are tried in turn, and the
     * first non-empty array wins. Returns null when nothing matches.
     */
    private JSONArray extractCandidates(JSONObject root) {
        if (root == null) {
            return null;
        }

        Object dataObj = root.opt("data");
        if (dataObj instanceof JSONArray) {
            return (JSONArray) dataObj;
        } else if (dataObj instanceof JSONObject) {
            JSONObject data = (JSONObject) dataObj;
            JSONArray foundArrays[] = new JSONArray[]{
                data.optJSONArray("list"),
                data.optJSONArray("songs"),
                data.optJSONArray("song"),
                data.optJSONArray("items"),
                data.optJSONArray("result")
            };
            for (JSONArray candidate : foundArrays) {
                if (candidate != null && candidate.length() > 0) {
                    return candidate;
                }
            }
        }

        JSONArray rootArrays[] = new JSONArray[]{
            root.optJSONArray("list"),
            root.optJSONArray("songs"),
            root.optJSONArray("song"),
            root.optJSONArray("items"),
            root.optJSONArray("result")
        };
        for (JSONArray candidate : rootArrays) {
            if (candidate != null && candidate.length() > 0) {
                return candidate;
            }
        }

        return null;
    }

    /**
     * Non-2xx responses make getInputStream throw. The body must decode as a JSON object, or a
     * JSONException is thrown.
     */
    private JSONObject getJson(String path, String query) throws Exception {
        URL url = new URL(base + path + query);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("Accept", "application/json");
        connection.connect();
        try (InputStream input = connection.getInputStream()) {
            byte[] raw = AppUtil.readAll(input);
            return new JSONObject(new String(raw, "UTF-8"));
        }
    }

    /**
     * Example: file "Adele - Hello.mp3" with artist "Unknown Artist" and title "Hello" gives the
     * query "Hello Adele". The artist is cleared, then refilled from the text before " - " in the
     * file name with its extension removed.
     */
    private String buildQuery(Song song) {
        if (song == null) return "";
        String title = song.title == null ? "" : song.title.trim();
        String artist = song.artist == null ? "" : song.artist.trim();
        if (isUnknownArtist(artist)) {
            artist = "";
        }

        if (artist.isEmpty() && song.fileName != null && !song.fileName.isEmpty()) {
            String fileName = song.fileName;
            int dotIndex = fileName.lastIndexOf('.');
            // Requiring an index above 0 keeps names that start with a dot, such as ".hidden",
            // intact.
            if (dotIndex > 0) {
                fileName = fileName.substring(0, dotIndex);
            }
            int dashIndex = fileName.indexOf(" - ");
            if (dashIndex > 0) {
                artist = fileName.substring(0, dashIndex).trim();
                // The file-name title replaces the tag title whenever the tag title had no
                // surrounding whitespace, not only when it is empty.
                if (title.isEmpty() || title.equals(song.title)) {
                    title = fileName.substring(dashIndex + 3).trim();
                }
            }
        }

        // With no usable title, the whole file name minus its extension becomes the query title.
        if (title.isEmpty() && song.fileName != null && !song.fileName.isEmpty()) {
            String fileName = song.fileName;
            int dotIndex = fileName.lastIndexOf('.');
            if (dotIndex > 0) {
                fileName = fileName.substring(0, dotIndex);
            }
            if (title.isEmpty()) {
                title = fileName.trim();
            }
        }

        StringBuilder sb = new StringBuilder();
        if (!title.isEmpty()) {
            sb.append(title);
        }
        if (!artist.isEmpty()) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(artist);
        }
        return sb.toString().trim();
    }

    private boolean isUnknownArtist(String artist) {
        return artist == null || artist.isEmpty() || "Unknown Artist".equalsIgnoreCase(artist);
    }

    /**
     * Lowercases and removes all whitespace, so "Hello World" and "helloworld" compare equal.
     */
    private String normalize(String value) {
        if (value == null) return "";
        return value.toLowerCase(Locale.US).replaceAll("\\s+", "");
    }

    /**
     * A blank keyword returns an empty list without any request. Items lacking an id (also looked
     * up as "mid") or a title (song, title or name) are skipped, and a missing duration becomes 0.
     */
    List<LyricsSearchResult> search(String keyword) throws Exception {
        List<LyricsSearchResult> results = new ArrayList<>();
        if (keyword == null || keyword.trim().isEmpty()) {
            return results;
        }
        JSONObject response = getJson("/search/song", "?word=" + AppUtil.enc(keyword.trim()));
        JSONArray array = extractCandidates(response);
        if (array == null) {
            return results;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            String id = item.optString("id", item.optString("mid", ""));
            String title = item.optString("song", item.optString("title", item.optString("name", "")));
            String artist = item.optString("singer", item.optString("artist", ""));
            String album = item.optString("album", "");
            int duration = item.optInt("duration", 0);
            if (id.isEmpty() || title.isEmpty()) continue;
            results.add(new LyricsSearchResult(id, title, artist, album, duration));
        }
        return results;
    }

    /**
     * Prefers "lrc", then "yrc", then "content" from the response's data object, returning null
     * when none is present. Literal backslash-n sequences in the text become real line breaks.
     */
    String fetchLyricsById(String lyricId) throws Exception {
        if (lyricId == null || lyricId.isEmpty()) return null;
        JSONObject response = getJson("/lyric", "?id=" + AppUtil.enc(lyricId));
        if (response == null) return null;
        JSONObject data = response.optJSONObject("data");
        if (data == null) return null;
        String lrc = data.optString("lrc", "");
        if (lrc != null && !lrc.isEmpty()) {
            return lrc.replace("\\n", "\n");
        }
        String yrc = data.optString("yrc", "");
        if (yrc != null && !yrc.isEmpty()) {
            return yrc.replace("\\n", "\n");
        }
        String content = data.optString("content", "");
        if (content != null && !content.isEmpty()) {
            return content.replace("\\n", "\n");
        }
        return null;
    }
}
