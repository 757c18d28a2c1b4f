/*
 * Finds lyrics for a song by trying sources in turn: a cached API response, a local LRC file
 * located by the cache manager, a live API request, then lyrics embedded in the song. The active
 * API profile is mutable state shared by the fetch, the "_api" stamp written on saved responses
 * and the check made on cached ones. A cached response is used only when its stamp matches the
 * current profile, so switching profiles ignores older cache entries. Errors inside each source
 * are caught and treated as "nothing found", so loading falls through to the next source.
 */
package com.miretor.navidrome;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

final class LyricsRepository {
    private final SongCacheManager cacheManager;

    private final LyricsCacheStore lyricsCacheStore;

    private final QQCookieProvider qqCookieProvider;

    /**
     * The setter swaps null for the default profile, and the getter does the same as a second
     * guard.
     */
    private LyricsApiProfile activeProfile = defaultProfile();

    /**
     * Asked for the cookie on each fetch of a song that QQMusicApiClient.isQQSong accepts. A null
     * provider means an empty cookie is sent.
     */
    interface QQCookieProvider {
        String qqMusicCookie();
    }

    LyricsRepository(SongCacheManager cacheManager, LyricsCacheStore lyricsCacheStore, QQCookieProvider qqCookieProvider) {
        this.cacheManager = cacheManager;
        this.lyricsCacheStore = lyricsCacheStore;
        this.qqCookieProvider = qqCookieProvider;
    }

    void setActiveProfile(LyricsApiProfile profile) {
        this.activeProfile = profile == null ? defaultProfile() : profile;
    }

    LyricsApiProfile getActiveProfile() {
        return activeProfile == null ? defaultProfile() : activeProfile;
    }

    LyricsDocument loadLyrics(Song song, LyricsSourceMode requestedMode) {
        return loadLyrics(song, requestedMode, true);
    }

    /**
     * Embedded mode skips both the API cache and the network. allowNetwork=false skips only the
     * live fetch, so a cached API response can still be returned. A null song gives an empty
     * "None" document.
     */
    LyricsDocument loadLyrics(Song song, LyricsSourceMode requestedMode, boolean allowNetwork) {
        if (song == null) {
            return new LyricsDocument(requestedMode, "None", false, false, Collections.<LyricEntry>emptyList());
        }

        if (requestedMode == LyricsSourceMode.EMBEDDED) {
            return loadLocalLrcOrEmbedded(song, requestedMode);
        }

        LyricsDocument apiCache = loadCachedApiLyrics(song, requestedMode);
        if (apiCache != null && !apiCache.isEmpty()) {
            return apiCache;
        }

        LyricsDocument localLrc = loadLocalLrcFile(song, requestedMode);
        if (localLrc != null && !localLrc.isEmpty()) {
            return localLrc;
        }

        if (allowNetwork) {
            LyricsDocument apiDocument = loadApiLyrics(song, requestedMode);
            if (apiDocument != null && !apiDocument.isEmpty()) {
                return apiDocument;
            }
        }

        // This last step always returns a document, possibly an empty one.
        return loadLocalLrcOrEmbedded(song, requestedMode);
    }

    private LyricsDocument loadCachedApiLyrics(Song song, LyricsSourceMode mode) {
        try {
            JSONObject cached = lyricsCacheStore.loadApiLyrics(song);
            if (cached == null) {
                return null;
            }
            // The "_api" stamp is the profile cache key that loadApiLyrics writes before saving. A
            // cache entry without a stamp is never used.
            String cachedKey = cached.optString("_api", "");
            if (!cachedApiMatchesActiveProfile(cachedKey)) {
                return null;
            }
            LyricsDocument document = LyricsParser.fromApiJson(mode, cached, song.title, song.artist);
            if (document != null && !document.isEmpty()) {
                // The generic "API" label from the parser is replaced with the active profile's
                // name.
                return withApiSource(document);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private LyricsDocument loadLocalLrcFile(Song song, LyricsSourceMode mode) {
        try {
            File lrcFile = cacheManager.findLrcFile(song);
            if (lrcFile == null || !lrcFile.exists()) {
                return null;
            }
            String content = readFileText(lrcFile);
            if (content == null || content.trim().isEmpty()) {
                return null;
            }
            List<LyricEntry> entries = LyricsParser.parseLineLyrics(content);
            if (entries.isEmpty()) {
                return null;
            }
            // The translated flag comes from markers in the raw text, not from the parsed entries.
            boolean translated = isTranslatedLrc(content);
            return new LyricsDocument(mode, "Local LRC", false, translated, entries);
        } catch (Exception ignored) {
            return null;
        }
    }

    private boolean isTranslatedLrc(String content) {
        // Because && binds tighter than ||, this is true when "[tr:" appears, or when both
        // "[offset:" and a newline followed by "[" appear.
        return content != null && content.contains("[tr:") || content.contains("[offset:") && content.contains("\n[");
    }

    /**
     * Decodes the file as UTF-8 and ends every line with "\n". Any read error gives null, which
     * the caller treats as no file.
     */
    private String readFileText(File file) {
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
            reader.close();
            return builder.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private LyricsDocument loadLocalLrcOrEmbedded(Song song, LyricsSourceMode mode) {
        LyricsDocument lrc = loadLocalLrcFile(song, mode);
        if (lrc != null && !lrc.isEmpty()) {
            return lrc;
        }
        return loadEmbeddedLyrics(song, mode);
    }

    private LyricsDocument loadApiLyrics(Song song, LyricsSourceMode requestedMode) {
        try {
            JSONObject remoteLyrics = fetchFromActiveApi(song);
            if (remoteLyrics == null) {
                return null;
            }
            // The profile stamp goes on before saving. The response is cached even when it later
            // parses to an empty document.
            remoteLyrics.put("_api", cacheKey());
            lyricsCacheStore.saveApiLyrics(song, remoteLyrics);
            LyricsDocument document = LyricsParser.fromApiJson(requestedMode, remoteLyrics, song.title, song.artist);
            if (document != null && !document.isEmpty()) {
                return withApiSource(document);
            }
        } catch (Exception error) {
            // Any fetch or parse error is logged at debug level and reported as null, so loading
            // goes on to local sources.
            AppLog.d("MiretorPlayer", "Lyrics API " + cacheKey() + " failed: " + error.getMessage());
        }
        return null;
    }

    private LyricsDocument withApiSource(LyricsDocument document) {
        if (document == null) {
            return null;
        }
        return new LyricsDocument(document.requestedMode, apiDisplayName(), document.wordMode, document.translated, document.entries);
    }

    private String apiDisplayName() {
        LyricsApiProfile profile = getActiveProfile();
        return profile == null ? "API" : profile.name;
    }

    private JSONObject fetchFromActiveApi(Song song) throws Exception {
        // Songs accepted by the QQ check try that client first. A null result falls back to the
        // profile's own API.
        if (QQMusicApiClient.isQQSong(song)) {
            JSONObject qqLyrics = new QQMusicLyricsClient().fetchLyrics(song, qqCookieProvider == null ? "" : qqCookieProvider.qqMusicCookie());
            if (qqLyrics != null) {
                return qqLyrics;
            }
        }
        LyricsApiProfile profile = getActiveProfile();
        // A profile that is neither Oiapi nor VKeys still goes to VKeysLyricsClient with its own
        // base URL.
        if (profile.isOiapi()) {
            return new OiapiLyricsClient(profile.baseUrl).fetchLyrics(song);
        }
        if (profile.isVKeys()) {
            return new VKeysLyricsClient(profile.baseUrl).fetchLyrics(song);
        }
        // Default fallback
        return new VKeysLyricsClient(profile.baseUrl).fetchLyrics(song);
    }

    /**
     * Embedded text is read as plain LRC only. No word timing or translation is detected here.
     */
    private LyricsDocument loadEmbeddedLyrics(Song song, LyricsSourceMode requestedMode) {
        String embedded = cacheManager.loadEmbeddedLyrics(song);
        List<LyricEntry> entries = LyricsParser.parseLineLyrics(embedded);
        if (entries.isEmpty()) {
            return new LyricsDocument(requestedMode, "Local", false, false, Collections.<LyricEntry>emptyList());
        }
        return new LyricsDocument(requestedMode, "Local", false, false, entries);
    }

    /**
     * Accepts a stamp equal to the profile's cache key, its provider or its id, so caches stamped
     * with any of these stay usable.
     */
    private boolean cachedApiMatchesActiveProfile(String cachedKey) {
        if (cachedKey == null || cachedKey.isEmpty()) {
            return false;
        }
        LyricsApiProfile active = getActiveProfile();
        if (active == null) {
            return false;
        }
        if (cachedKey.equals(active.cacheKey())) {
            return true;
        }
        if (cachedKey.equals(active.provider)) {
            return true;
        }
        return cachedKey.equals(active.id);
    }

    private String cacheKey() {
        LyricsApiProfile active = getActiveProfile();
        return active == null ? "" : active.cacheKey();
    }

    private static LyricsApiProfile defaultProfile() {
        return new LyricsApiProfile(
                "builtin_vkeys", "VKeys", "vkeys",
                "https://api.vkeys.cn/v2/music/tencent");
    }
}
