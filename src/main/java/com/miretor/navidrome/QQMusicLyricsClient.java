/*
 * Fetches the lyrics of one song from the QQ Music lyric endpoint and wraps them as {code: 0,
 * data: {lrc, content}}. It returns null when the song has no QQ mid, when the response code is
 * not zero, or when the lyric text is empty or blank.
 */
package com.miretor.navidrome;

import android.util.Base64;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class QQMusicLyricsClient {
    /**
     * The endpoint can be replaced through the system property qqmusic.lyric.url.
     */
    private static final String LYRIC_URL = System.getProperty("qqmusic.lyric.url", "https://c.y.qq.com/lyric/fcgi-bin/fcg_query_lyric_new.fcg");

    JSONObject fetchLyrics(Song song, String cookieText) throws Exception {
        String qqMid = QQMusicApiClient.qqMid(song);
        if (qqMid.isEmpty()) {
            return null;
        }
        URL url = new URL(LYRIC_URL
                + "?songmid=" + AppUtil.enc(qqMid)
                + "&format=json&nobase64=1");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Referer", "https://y.qq.com/");
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
        // The cookie is normalized first and sent only when the result is non-empty.
        String cookie = QQMusicApiClient.normalizeCookieText(cookieText);
        if (!cookie.isEmpty()) {
            connection.setRequestProperty("Cookie", cookie);
        }
        connection.connect();
        // An HTTP error makes getInputStream throw, so the exception reaches the caller;
        // disconnect still runs in finally.
        try (InputStream input = connection.getInputStream()) {
            String body = new String(AppUtil.readAll(input), "UTF-8");
            JSONObject root = new JSONObject(body);
            // Reads "code", falls back to "retcode", and treats a missing value as -1, which
            // counts as failure.
            int code = root.optInt("code", root.optInt("retcode", -1));
            if (code != 0) {
                return null;
            }
            String lyric = root.optString("lyric", "");
            if (lyric.isEmpty()) {
                return null;
            }
            // Timed LRC text begins with "["; any other text is tried as Base64.
            if (!lyric.startsWith("[")) {
                try {
                    lyric = new String(Base64.decode(lyric, Base64.DEFAULT), "UTF-8");
                } catch (Exception ignored) {
                    // Keep the raw text if it isn't valid Base64.
                }
            }
            // Decoded text can still be whitespace only.
            if (lyric.trim().isEmpty()) {
                return null;
            }
            JSONObject result = new JSONObject();
            JSONObject data = new JSONObject();
            // The same text goes under both keys.
            data.put("lrc", lyric);
            data.put("content", lyric);
            result.put("code", 0);
            result.put("data", data);
            return result;
        } finally {
            connection.disconnect();
        }
    }
}
