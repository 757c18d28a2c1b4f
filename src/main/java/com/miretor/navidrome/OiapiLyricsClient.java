/*
 * Looks up lyrics for a song from a JSON web API in two steps: a keyword search built from the
 * song's title and artist (or its file name), then a lyrics request by the chosen hit's id.
 * fetchLyrics scores up to five search hits against the song, tries the formats from
 * supportedFormats in order until one returns text, and wraps that text in a new object with code,
 * msg and data fields. search and fetchLyricsById offer the same two steps separately, so a result
 * can be picked by hand. Every request goes through getJson, which appends a query string to the
 * one base URL fixed at construction.
 */
package com.miretor.navidrome;

import android.util.Base64;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class OiapiLyricsClient {
  static final String DEFAULT_BASE = "https://www.oiapi.net/api/QQMusicLyric";

  private final String base;

  OiapiLyricsClient() {
    this(DEFAULT_BASE);
  }

  OiapiLyricsClient(String baseUrl) {
    // A null or empty argument falls back to DEFAULT_BASE; each request appends a path that starts
    // with '?', so the stored base must be a full endpoint without a query string of its own.
    base = LyricsApiProfile.normalizeBaseUrl(baseUrl == null || baseUrl.isEmpty() ? DEFAULT_BASE : baseUrl);
  }

  /**
   * Returns null when the search code is not a success, no candidate has an id or mid, or no
   * format yields text; network and JSON errors from getJson are thrown, so one failing format
   * request ends the whole lookup instead of moving on to the next format.
   */
  JSONObject fetchLyrics(Song song) throws Exception {
    String query = buildQuery(song);
    String searchPath = "?keyword=" + AppUtil.enc(query) + "&limit=5&type=json";
    JSONObject searchRoot = getJson(searchPath);
    if (!isSuccessCode(searchRoot)) {
      AppLog.d("MiretorPlayer", "OIAPI search failed: " + searchRoot.optString("message", ""));
      return null;
    }
    JSONObject chosen = chooseBestCandidate(searchRoot, song);
    if (chosen == null) {
      return null;
    }
    // The hit's id is preferred, and mid is used only when id is empty or absent.
    String id = chosen.optString("id", "");
    if (id.isEmpty()) {
      id = chosen.optString("mid", "");
    }
    if (id.isEmpty()) {
      return null;
    }

    String[] formats = supportedFormats();
    JSONObject lyricsRoot = null;
    String lyricText = null;
    String chosenFormat = null;
    // Formats are tried in supportedFormats order and the loop stops at the first response with
    // non-empty content or decodable base64, so lrc is fetched only when qrc and ksc both come
    // back empty.
    for (String format : formats) {
      String lyricsPath = "?id=" + AppUtil.enc(id) + "&format=" + AppUtil.enc(format) + "&n=1&type=json";
      JSONObject candidate = getJson(lyricsPath);
      String content = extractLyrics(candidate);
      if (content != null && !content.isEmpty()) {
        lyricsRoot = candidate;
        lyricText = content;
        chosenFormat = format;
        break;
      }
    }
    if (lyricText == null || lyricText.isEmpty()) {
      return null;
    }

    JSONObject out = new JSONObject();
    JSONObject data = new JSONObject();
    // qrc and ksc text is stored under yrc and any other format under lrc, while content always
    // carries the text; for example, a ksc hit yields yrc, content and format=ksc.
    if ("qrc".equalsIgnoreCase(chosenFormat) || "ksc".equalsIgnoreCase(chosenFormat)) {
      data.put("yrc", lyricText);
    } else {
      data.put("lrc", lyricText);
    }
    data.put("content", lyricText);
    if (chosenFormat != null && !chosenFormat.isEmpty()) {
      data.put("format", chosenFormat);
    }
    // base64 and cache are copied from the raw lyrics response when present, next to the text
    // already decoded into content.
    JSONObject lyricsData = lyricsRoot != null ? lyricsRoot.optJSONObject("data") : null;
    if (lyricsData != null) {
      String base64 = lyricsData.optString("base64", "");
      if (base64 != null && !base64.isEmpty()) {
        data.put("base64", base64);
      }
      if (lyricsData.has("cache")) {
        data.put("cache", lyricsData.opt("cache"));
      }
    }
    out.put("code", 1);
    out.put("msg", "success");
    out.put("data", data);
    // title comes from the hit's name field and artist from its first singer only, unlike the
    // scoring, which prefers song and joins every singer.
    out.put("title", chosen.optString("name", ""));
    out.put("artist", chosen.optJSONArray("singer") != null ? chosen.optJSONArray("singer").optString(0, "") : "");
    return out;
  }

  /**
   * Accepts code 1 or 200; a missing code reads as -1 and fails, as does a null root.
   */
  private boolean isSuccessCode(JSONObject root) {
    if (root == null) {
      return false;
    }
    int code = root.optInt("code", -1);
    return code == 1 || code == 200;
  }

  private String extractLyrics(JSONObject root) {
    if (root == null) {
      return null;
    }
    JSONObject data = root.optJSONObject("data");
    if (data == null) {
      return null;
    }
    // content wins over base64 when both are present, and in either case literal backslash-n
    // sequences are turned into real newlines.
    String content = data.optString("content", "");
    if (content != null && !content.isEmpty()) {
      return content.replace("\\n", "\n");
    }
    String base64 = data.optString("base64", "");
    if (base64 != null && !base64.isEmpty()) {
      // A malformed base64 string or a decoding error is swallowed and the method returns null,
      // which callers treat as no lyrics.
      try {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return new String(bytes, "UTF-8").replace("\\n", "\n");
      } catch (Exception ignored) {
      }
    }
    return null;
  }

  /**
   * Returns the highest-scoring object hit; ties keep the earlier one because only a strictly
   * greater score replaces best, and scores are never negative, so the first item always beats the
   * starting minimum. Example: target title hello and artist adele against a hit titled Hello by
   * singer Adele gives 10 for the title, 10 for the artist and 3 for containment, 23 in all, plus
   * 1 if the albums match.
   */
  private JSONObject chooseBestCandidate(JSONObject root, Song song) {
    JSONArray candidates = extractCandidates(root);
    if (candidates == null || candidates.length() == 0) {
      return null;
    }
    List<JSONObject> list = new ArrayList<>();
    for (int i = 0; i < candidates.length(); i++) {
      JSONObject item = candidates.optJSONObject(i);
      if (item != null) {
        list.add(item);
      }
    }
    if (list.isEmpty()) {
      return null;
    }
    String targetTitle = normalize(song.title);
    String targetArtist = normalize(song.artist);
    // Normalized text has no whitespace, so strip an "artist-" prefix directly.
    if (!targetArtist.isEmpty() && targetTitle.startsWith(targetArtist + "-")) {
      targetTitle = targetTitle.substring(targetArtist.length() + 1);
    }
    JSONObject best = list.get(0);
    int bestScore = Integer.MIN_VALUE;
    for (JSONObject item : list) {
      // The candidate title prefers song, then name, then title.
      String title = normalize(item.optString("song", item.optString("name", item.optString("title", ""))));
      JSONArray singerArray = item.optJSONArray("singer");
      String artist = "";
      // Singers are joined with spaces that normalize then strips, so [A, B] becomes ab; the +3
      // bonus below fires whenever the song's artist appears anywhere in that joined string, which
      // also covers hits with several singers.
      if (singerArray != null && singerArray.length() > 0) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < singerArray.length(); i++) {
          if (sb.length() > 0) {
            sb.append(" ");
          }
          sb.append(singerArray.optString(i, ""));
        }
        artist = normalize(sb.toString());
      }
      String album = normalize(item.optString("album", ""));
      int score = 0;
      score += scoreMatch(targetTitle, title);
      score += scoreMatch(targetArtist, artist);
      if (!targetArtist.isEmpty() && artist.contains(targetArtist)) {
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
   * Accepts either a nested data.data array or a top-level data array, preferring the nested one;
   * an empty array in either place counts as none.
   */
  private JSONArray extractCandidates(JSONObject root) {
    if (root == null) {
      return null;
    }
    JSONObject search = root.optJSONObject("data");
    if (search != null) {
      JSONArray nested = search.optJSONArray("data");
      if (nested != null && nested.length() > 0) {
        return nested;
      }
    }
    JSONArray direct = root.optJSONArray("data");
    if (direct != null && direct.length() > 0) {
      return direct;
    }
    return null;
  }

  /**
   * An exact match scores 10, containment in either direction 5, anything else 0; an empty side
   * always scores 0, so missing metadata neither helps nor hurts.
   */
  private int scoreMatch(String target, String candidate) {
    if (target.isEmpty() || candidate.isEmpty()) {
      return 0;
    }
    if (target.equals(candidate)) {
      return 10;
    }
    if (target.contains(candidate) || candidate.contains(target)) {
      return 5;
    }
    return 0;
  }

  /**
   * Uses a 5 s connect and a 10 s read timeout; HttpURLConnection's getInputStream throws on error
   * HTTP statuses and a non-JSON body makes the JSONObject constructor throw, so callers get an
   * exception, not null.
   */
  JSONObject getJson(String path) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
    conn.setConnectTimeout(5000);
    conn.setReadTimeout(10000);
    conn.setRequestProperty("Accept", "application/json");
    conn.connect();
    try (InputStream in = conn.getInputStream()) {
      String body = new String(AppUtil.readAll(in), "UTF-8");
      return new JSONObject(body);
    }
  }

  /**
   * Example: title Hello, artist Unknown Artist and file Adele - Hello.mp3 drop the placeholder
   * artist, strip the extension, split at the first space-dash-space into artist Adele and title
   * Hello, and return Hello Adele. A null song gives an empty query.
   */
  private String buildQuery(Song song) {
    if (song == null) {
      return "";
    }
    String title = song.title != null ? song.title.trim() : "";
    String artist = song.artist != null ? song.artist.trim() : "";
    if (isUnknownArtist(artist)) {
      artist = "";
    }
    if (artist.isEmpty() && song.fileName != null && !song.fileName.isEmpty()) {
      String base = song.fileName;
      int dot = base.lastIndexOf('.');
      // dot > 0 keeps a name that starts with its only dot, such as .mp3, whole instead of cutting
      // it to nothing.
      if (dot > 0) {
        base = base.substring(0, dot);
      }
      int dash = base.indexOf(" - ");
      if (dash > 0) {
        artist = base.substring(0, dash).trim();
        // The file-name title replaces the tag title when the tag title is empty or had no
        // surrounding whitespace, so a trimmed tag title is kept only when the original had spaces
        // around it.
        if (title.isEmpty() || title.equals(song.title)) {
          title = base.substring(dash + 3).trim();
        }
      }
    }
    // With still no title, the whole extension-less file name becomes the title.
    if (title.isEmpty() && song.fileName != null && !song.fileName.isEmpty()) {
      String base = song.fileName;
      int dot = base.lastIndexOf('.');
      if (dot > 0) {
        base = base.substring(0, dot);
      }
      if (title.isEmpty()) {
        title = base.trim();
      }
    }
    StringBuilder sb = new StringBuilder();
    if (!title.isEmpty()) {
      sb.append(title);
    }
    if (!artist.isEmpty()) {
      if (sb.length() > 0) {
        sb.append(' ');
      }
      sb.append(artist);
    }
    return sb.toString().trim();
  }

  private boolean isUnknownArtist(String artist) {
    // Besides null and empty, only the exact placeholder Unknown Artist, in any case, counts as
    // unknown.
    return artist == null || artist.isEmpty() || "Unknown Artist".equalsIgnoreCase(artist);
  }

  /**
   * Lowercases with Locale.US so results do not depend on the device locale and removes all
   * whitespace, so Hello World and helloworld compare equal.
   */
  private String normalize(String value) {
    if (value == null) {
      return "";
    }
    return value.toLowerCase(Locale.US).replaceAll("\\s+", "");
  }

  /**
   * Returns an empty list, never null, for a blank keyword, a failed code or no candidates; up to
   * 20 hits are requested, and hits lacking an id or mid, or lacking a title, are skipped.
   */
  List<LyricsSearchResult> search(String keyword) throws Exception {
    List<LyricsSearchResult> results = new ArrayList<>();
    if (keyword == null || keyword.trim().isEmpty()) {
      return results;
    }
    String path = "?keyword=" + AppUtil.enc(keyword.trim()) + "&limit=20&type=json";
    JSONObject root = getJson(path);
    if (!isSuccessCode(root)) {
      return results;
    }
    JSONArray candidates = extractCandidates(root);
    if (candidates == null) {
      return results;
    }
    for (int i = 0; i < candidates.length(); i++) {
      JSONObject item = candidates.optJSONObject(i);
      if (item == null) continue;
      // mid is used only when the id key is absent, so an item with an empty id string is dropped
      // by the check below.
      String id = item.optString("id", item.optString("mid", ""));
      // Unlike the scoring, the title here prefers name, and singers are joined with a comma and
      // space for display.
      String title = item.optString("name", item.optString("song", item.optString("title", "")));
      JSONArray singerArray = item.optJSONArray("singer");
      StringBuilder artist = new StringBuilder();
      if (singerArray != null) {
        for (int j = 0; j < singerArray.length(); j++) {
          if (artist.length() > 0) artist.append(", ");
          artist.append(singerArray.optString(j, ""));
        }
      }
      String album = item.optString("album", "");
      int duration = item.optInt("duration", 0);
      if (!id.isEmpty() && !title.isEmpty()) {
        results.add(new LyricsSearchResult(id, title, artist.toString(), album, duration));
      }
    }
    return results;
  }

  String[] supportedFormats() {
    return new String[]{"qrc", "ksc", "lrc"};
  }

  /**
   * Defaults to lrc when no format is given and returns the decoded text, or null when the
   * response has no usable content; unlike fetchLyrics it does not check the response code.
   */
  String fetchLyricsById(String musicId, String format) throws Exception {
    if (musicId == null || musicId.isEmpty()) {
      return null;
    }
    String fmt = (format == null || format.isEmpty()) ? "lrc" : format;
    String path = "?id=" + AppUtil.enc(musicId) + "&format=" + AppUtil.enc(fmt) + "&n=1&type=json";
    JSONObject root = getJson(path);
    return extractLyrics(root);
  }
}
