/*
 * Drives lyrics on MainActivity's player through static helpers: choosing the source mode, loading
 * lyrics off the main thread, applying them to the views, and refreshing buttons and status text.
 * A load increments activity.lyricsLoadGeneration, runs the repository on lyricsExecutor and posts
 * the result back through activity.main. There applyLyricsForSong drops it unless the generation
 * and the current song still match. Source changes save the setting, then reload with the API
 * block ignored. All state lives in MainActivity fields.
 */
package com.miretor.navidrome;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class LyricsCoordinator {
    /**
     * The offset is stored per song under "lyrics_offset_" plus its id, defaulting to 0. The
     * preview offset resets to the stored value and preview turns off, so a previous song's
     * preview does not carry over.
     */
    static void loadLyricsOffsetForSong(MainActivity activity, Song song) {
        if (song == null || song.id == null || song.id.isEmpty()) {
            activity.lyricsOffsetMs = 0;
        } else {
            String key = "lyrics_offset_" + song.id;
            activity.lyricsOffsetMs = activity.getSharedPreferences("navidrome", Context.MODE_PRIVATE).getLong(key, 0);
        }
        activity.lyricsPreviewOffsetMs = activity.lyricsOffsetMs;
        activity.lyricsPreviewActive = false;
    }

    /**
     * Without a current song, shows "-" and "0ms".
     */
    static void updateLyricsStatusText(MainActivity activity) {
        if (activity.playerLyricsStatusText == null) return;
        if (activity.currentSong == null) {
            activity.playerLyricsStatusText.setText("-");
            if (activity.playerOffsetStatusText != null) {
                activity.playerOffsetStatusText.setText("0ms");
            }
            return;
        }
        // Prefers the loaded document's label. A null, blank or generic "API" label is replaced
        // with the selection label, which names the active profile in API mode.
        String status = activity.currentLyricsDocument == null
                ? lyricsSourceSelectionLabel(activity)
                : activity.currentLyricsDocument.sourceLabel;
        if (status == null || status.trim().isEmpty()) {
            status = lyricsSourceSelectionLabel(activity);
        } else if ("API".equalsIgnoreCase(status)) {
            status = lyricsSourceSelectionLabel(activity);
        }
        activity.playerLyricsStatusText.setText(status);
        if (activity.playerOffsetStatusText != null) {
            activity.playerOffsetStatusText.setText(LyricsOffsetManager.formatLyricsOffset(LyricsOffsetManager.effectiveLyricsOffsetMs(activity)));
        }
    }

    /**
     * This overload respects the API block list.
     */
    static void loadLyricsForSong(MainActivity activity, Song song) {
        loadLyricsForSong(activity, song, false);
    }

    static void loadLyricsForSong(MainActivity activity, Song song, boolean ignoreApiBlock) {
        if (song == null) return;
        // Taken before the task starts, so each call makes every older load still running stale.
        long generation = ++activity.lyricsLoadGeneration;
        // The mode is captured now. A later change does not alter this load, since that change
        // starts its own.
        final LyricsSourceMode initialMode = activity.lyricsSourceMode;
        final boolean allowApiLyrics = allowApiLyricsForSong(activity, song, ignoreApiBlock);
        // A local-folder song refused API lyrics is added to the persistent block list, until
        // fetching is enabled on its folder again or ignoreApiBlock is passed.
        if (!allowApiLyrics && !ignoreApiBlock && song.localFolderUri != null && !song.localFolderUri.isEmpty()) {
            activity.lyricsCacheStore().blockApiLyrics(song);
        }
        activity.lyricsExecutor.execute(() -> {
            // Runs on the executor. A null result becomes an empty document labelled "none", so
            // the apply step always gets a document.
            LyricsDocument document = activity.lyricsRepository().loadLyrics(song, initialMode, allowApiLyrics);
            if (document == null) {
                document = new LyricsDocument(initialMode, AppStrings.t(activity, "none"), false, false, new ArrayList<>());
            }
            LyricsDocument finalDocument = document;
            activity.main.post(() -> applyLyricsForSong(activity, song, finalDocument, generation));
        });
    }

    static void applyLyricsForSong(MainActivity activity, Song song, LyricsDocument document, long generation) {
        // Ignore results of a load that a newer one has superseded
        if (generation != activity.lyricsLoadGeneration) {
            return;
        }
        // A second guard: drops the result if the player moved to another song. currentSong.id
        // must be non-null.
        if (activity.currentSong == null || !activity.currentSong.id.equals(song.id)) {
            return;
        }
        activity.currentLyricsDocument = document;
        // Copies the entries so later edits to the activity list leave the document untouched.
        activity.lyricEntries = document.entries == null ? new ArrayList<>() : new ArrayList<>(document.entries);
        if (activity.lyricEntries.isEmpty()) {
            LyricsDisplayRenderer.populateLyricsContainer(activity, AppStrings.t(activity, "no_lyrics_found"));
        } else {
            LyricsDisplayRenderer.populateLyricsFromEntries(activity, activity.lyricEntries, document.wordMode);
        }
        // -1 means no line or word is highlighted yet.
        activity.currentLyricIndex = -1;
        activity.currentLyricWordIndex = -1;
        updateLyricsStatusText(activity);
    }

    static boolean allowApiLyricsForSong(MainActivity activity, Song song) {
        return allowApiLyricsForSong(activity, song, false);
    }

    /**
     * True for songs without a local folder, when the block is ignored, or when the folder is not
     * found. False when the folder has fetchLyrics off, or when the song is on the block list.
     */
    private static boolean allowApiLyricsForSong(MainActivity activity, Song song, boolean ignoreApiBlock) {
        if (song == null || song.localFolderUri == null || song.localFolderUri.isEmpty()) {
            return true;
        }
        if (ignoreApiBlock) {
            return true;
        }
        // When the in-memory folder list is empty, it is loaded from the store instead.
        List<LocalFolder> folders = activity.localFolders.isEmpty()
                ? activity.normalizeLocalFolders(activity.libraryStore().loadLocalFolders())
                : activity.localFolders;
        for (LocalFolder folder : folders) {
            if (song.localFolderUri.equals(folder.uri)) {
                if (!folder.fetchLyrics) {
                    return false;
                }
                return !activity.lyricsCacheStore().isApiLyricsBlocked(song);
            }
        }
        return true;
    }

    /**
     * Applies a lyrics search result chosen by the user. It skips the generation check. When a
     * profile is given, it caches the raw text for the current song.
     */
    static void applyFetchedLyricsResult(MainActivity activity, LyricsSearchResult result, LyricsApiProfile profile, String rawLyrics, List<LyricEntry> entries, boolean isWordByWord) {
        // Without a profile, the document is labelled with the "search" string.
        String apiLabel = profile != null ? profile.name : AppStrings.t(activity, "search");
        activity.currentLyricsDocument = new LyricsDocument(LyricsSourceMode.API, apiLabel, isWordByWord, false, entries);
        activity.lyricEntries = new ArrayList<>(entries);
        if (activity.lyricEntries.isEmpty()) {
            LyricsDisplayRenderer.populateLyricsContainer(activity, AppStrings.t(activity, "no_lyrics_found"));
        } else {
            LyricsDisplayRenderer.populateLyricsFromEntries(activity, activity.lyricEntries, isWordByWord);
            // Highlight indices are reset only when there are entries to show.
            activity.currentLyricIndex = -1;
            activity.currentLyricWordIndex = -1;
        }
        updateLyricsStatusText(activity);
        if (activity.playerLyricsStatusText != null) {
            // Overwrites the status just set with the search prefix plus the result title.
            activity.playerLyricsStatusText.setText(AppStrings.t(activity, "search_prefix") + result.title);
        }
        if (activity.currentSong != null && profile != null) {
            JSONObject cacheWrapper = new JSONObject();
            try {
                cacheWrapper.put("_api", profile.cacheKey());
                JSONObject attrs = new JSONObject();
                // If rawLyrics is null, split throws inside the try, so nothing is cached and the
                // toast still shows.
                String[] lines = rawLyrics.split("\n");
                // YRC lines start with "[<start>,<duration>]"
                boolean isYrcFormat = false;
                if (lines.length > 0) {
                    String testLine = lines[0].trim();
                    // "[12340,2500]..." gives "12340", all digits, so it counts as YRC.
                    // "[00:12.34]Hi, there" gives "00:12.34]Hi", which is not digits, so it counts
                    // as LRC.
                    if (testLine.startsWith("[") && testLine.indexOf(",") > 1) {
                        String timeStr = testLine.substring(1, testLine.indexOf(","));
                        if (timeStr.matches("[0-9]+")) {
                            isYrcFormat = true;
                        }
                    }
                }
                if (isYrcFormat) {
                    attrs.put("yrc", rawLyrics);
                } else {
                    attrs.put("lrc", rawLyrics);
                }
                // "content" always holds the raw text, whichever format key was set.
                attrs.put("content", rawLyrics);
                cacheWrapper.put("data", attrs);
                // The cache is keyed by the current song, not by the search result.
                activity.lyricsCacheStore().saveApiLyrics(activity.currentSong, cacheWrapper);
            } catch (Exception ignored) {
            }
        }
        activity.toast(AppStrings.t(activity, "lyrics_applied") + result.title);
    }

    /**
     * Clears the shown lyrics first, then reloads with the API block ignored. An explicit reload
     * can therefore fetch API lyrics for a blocked local song.
     */
    static void reloadLyricsForCurrentSong(MainActivity activity) {
        if (activity.currentSong == null) return;
        activity.currentLyricsDocument = null;
        activity.lyricEntries = new ArrayList<>();
        LyricsDisplayRenderer.populateLyricsContainer(activity, AppStrings.t(activity, "reloading_lyrics"));
        loadLyricsForSong(activity, activity.currentSong, true);
    }

    static void updateLyricsSourceButton(MainActivity activity) {
        if (activity.lyricsSourceButton != null) {
            activity.lyricsSourceButton.setText(AppStrings.t(activity, "lyrics_prefix") + lyricsSourceSelectionLabel(activity));
        }
        updateLyricsStatusText(activity);
    }

    static String lyricsSourceSelectionLabel(MainActivity activity) {
        if (activity.lyricsSourceMode == LyricsSourceMode.EMBEDDED) return AppStrings.t(activity, "local");
        if (activity.lyricsSourceMode == LyricsSourceMode.API) return activity.activeLyricsApiProfileLabel();
        return AppStrings.t(activity, "auto");
    }

    /**
     * Reloads profiles each time it opens, seeding defaults if the store is empty. Values are
     * ordered "auto", one "api:<id>" per profile, then "local", which is the order
     * indexOfLyricsSourceSelection expects.
     */
    static void showLyricsSourceDialog(MainActivity activity) {
        activity.lyricsApiProfiles = activity.loadLyricsApiProfilesWithMigration();
        List<String> valueList = new ArrayList<>();
        List<String> labelList = new ArrayList<>();
        valueList.add("auto");
        labelList.add(AppStrings.t(activity, "auto"));
        for (LyricsApiProfile profile : activity.lyricsApiProfiles) {
            if (profile == null) continue;
            valueList.add("api:" + profile.id);
            labelList.add(profile.name + " (" + profile.providerLabel() + ")");
        }
        valueList.add("local");
        labelList.add(AppStrings.t(activity, "local"));
        final String[] values = valueList.toArray(new String[0]);
        String[] labels = labelList.toArray(new String[0]);
        int checked = Math.max(0, indexOfLyricsSourceSelection(activity, values));
        Dialog dialog = new Dialog(activity);
        LinearLayout sheet = activity.createPlainSheet(dialog, AppStrings.t(activity, "lyrics_source"));
        for (int i = 0; i < labels.length; i++) {
            String label = labels[i];
            // A per-iteration copy so each click handler keeps its own index.
            int which = i;
            sheet.addView(activity.buildPlainSheetActionItem(label, i == checked, v -> {
                applyLyricsSourceSelection(activity, values[which]);
                dialog.dismiss();
            }));
        }
        sheet.addView(activity.buildPlainSheetFooter(AppStrings.t(activity, "cancel"), v -> dialog.dismiss()));
    }

    /**
     * For "api:<id>", an unknown id still sets API mode but keeps the profile applied before.
     * "local" matches ignoring case. Null or any other value becomes AUTO.
     */
    static void applyLyricsSourceSelection(MainActivity activity, String value) {
        if (value != null && value.startsWith("api:")) {
            activity.lyricsSourceMode = LyricsSourceMode.API;
            LyricsApiProfile profile = activity.findLyricsApiProfileById(value.substring("api:".length()));
            if (profile != null) {
                activity.applyLyricsApiProfile(profile);
            }
        } else if ("local".equalsIgnoreCase(value)) {
            activity.lyricsSourceMode = LyricsSourceMode.EMBEDDED;
        } else {
            activity.lyricsSourceMode = LyricsSourceMode.AUTO;
        }
        activity.saveLyricsSettings();
        updateLyricsSourceButton(activity);
        updateLyricsStatusText(activity);
        // The reload ignores the block list, so the new source takes effect even for a blocked
        // local song.
        reloadLyricsForCurrentSong(activity);
    }

    /**
     * EMBEDDED maps to the last row and AUTO to row 0. API maps to the active profile's row, or
     * else row 1. For example, with profiles a and b the values are auto, api:a, api:b, local, so
     * active b gives 2.
     */
    private static int indexOfLyricsSourceSelection(MainActivity activity, String[] values) {
        if (activity.lyricsSourceMode == LyricsSourceMode.EMBEDDED) return values.length - 1;
        if (activity.lyricsSourceMode == LyricsSourceMode.API) {
            LyricsApiProfile active = activity.findActiveLyricsApiProfile();
            if (active != null && values != null) {
                String desired = "api:" + active.id;
                for (int i = 0; i < values.length; i++) {
                    if (desired.equals(values[i])) return i;
                }
            }
            return 1;
        }
        return 0;
    }

    /**
     * Null becomes AUTO. The enum name is saved under "lyrics_source_mode", and the current song
     * reloads with the block ignored.
     */
    static void setLyricsSourceMode(MainActivity activity, LyricsSourceMode mode) {
        activity.lyricsSourceMode = mode == null ? LyricsSourceMode.AUTO : mode;
        activity.getSharedPreferences("navidrome", Context.MODE_PRIVATE).edit()
                .putString("lyrics_source_mode", activity.lyricsSourceMode.name())
                .apply();
        updateLyricsStatusText(activity);
        if (activity.currentSong != null) {
            loadLyricsForSong(activity, activity.currentSong, true);
        }
    }

    static void updateLyricsApiButton(MainActivity activity) {
        if (activity.lyricsApiBtn != null) {
            LyricsApiProfile active = activity.findActiveLyricsApiProfile();
            // With no active profile, the button shows VKeys and its built-in URL.
            String name = active == null ? "VKeys" : active.name;
            String baseUrl = active == null ? "https://api.vkeys.cn/v2/music/tencent" : active.baseUrl;
            activity.lyricsApiBtn.setText(name + " (" + apiDomainLabel(baseUrl) + ")");
        }
    }

    private static String apiDomainLabel(String baseUrl) {
        if (baseUrl == null || baseUrl.isEmpty()) return "";
        try {
            Uri uri = Uri.parse(baseUrl);
            String host = uri.getHost();
            return host == null || host.isEmpty() ? baseUrl : host;
        } catch (Exception ignored) {
            return baseUrl;
        }
    }
}
