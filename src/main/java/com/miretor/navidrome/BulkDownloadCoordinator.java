/*
 * Starts song downloads into the on-disk cache and tracks them, keeping all task state in fields
 * of MainActivity. cacheInBackground runs a one-off download on the executor. startPlaylistCache
 * and startSingleSongDownload fill the playlistCacheTask fields, persist them and hand off to the
 * activity's download worker, which can call cacheSongToDisk for each song. Every path reports
 * progress through updateCacheProgress into the cacheProgress map, which is locked because both
 * executor and main-thread code modify it. Only one playlist or single-song task can be active at
 * a time.
 */
package com.miretor.navidrome;

import java.util.ArrayList;
import java.util.List;

class BulkDownloadCoordinator {

    /* ---- Background download ---- */

    static void cacheInBackground(MainActivity app, Song s) {
        // A song without an id cannot be keyed in cacheProgress, so it is skipped.
        if (s == null || s.id == null || s.id.isEmpty()) return;
        // When caching is not allowed now, only the currently playing song gets a status message;
        // other songs are skipped silently.
        if (!app.canCacheSongNow()) {
            if (app.currentSong != null && s.id.equals(app.currentSong.id)) {
                app.statusText.setText(AppStrings.t(app, "caching_blocked_mobile"));
                app.refreshPlaybackStatus();
            }
            return;
        }
        // The check and the insert share one lock, so two calls for the same song cannot both
        // start a download. The new entry has -1 as its total until the first progress report.
        synchronized (app.cacheProgress) {
            if (app.cacheProgress.containsKey(s.id)) return;
            app.cacheProgress.put(s.id, new CacheProgress(0, -1));
        }
        // updateCacheProgress reads this start time to compute the elapsed time.
        app.downloadStartTimes.put(s.id, System.currentTimeMillis());
        app.activeCachingSongId = s.id;
        app.main.post(() -> app.refreshPlaybackStatus());
        app.executor.execute(() -> {
            try {
                app.cacheManager().downloadSong(s, app.streamUrl(s), (done, total) -> updateCacheProgress(app, s, done, total));
                // Completion work is posted to the main thread. It records the song in the library
                // store and reloads lyrics if this song is playing.
                app.main.post(() -> {
                    synchronized (app.cacheProgress) { app.cacheProgress.remove(s.id); }
                    // activeCachingSongId is cleared only if no other download has replaced it in
                    // the meantime.
                    if (s.id.equals(app.activeCachingSongId)) app.activeCachingSongId = null;
                    app.libraryStore().upsertSong(s);
                    if (app.currentSong != null && app.currentSong.id.equals(s.id)) app.loadLyricsForSong(s);
                    app.refreshPlaybackStatus();
                    app.refreshSongList();
                    app.updateCacheText();
                });
            } catch (Exception e) {
                // A failure clears the same progress state, so the song can be retried, and shows
                // the exception message.
                app.main.post(() -> {
                    synchronized (app.cacheProgress) { app.cacheProgress.remove(s.id); }
                    if (s.id.equals(app.activeCachingSongId)) app.activeCachingSongId = null;
                    app.statusText.setText(AppStrings.t(app, "cache_failed") + ": " + e.getMessage());
                    app.refreshSongList();
                });
            }
        });
    }

    /* ---- Progress updates ---- */

    static void updateCacheProgress(MainActivity app, Song song, long done, long total) {
        // Elapsed is 0 when no start time was recorded, as for downloads run through
        // cacheSongToDisk, which never stores one.
        Long startTime = app.downloadStartTimes.get(song.id);
        long elapsed = startTime != null ? (System.currentTimeMillis() - startTime) : 0;
        synchronized (app.cacheProgress) {
            app.cacheProgress.put(song.id, new CacheProgress(done, total, elapsed));
        }
        // 0 means unset: the task starters reset it, and the first progress report after that
        // stamps the start time.
        if (app.globalDownloadStartMs == 0) {
            app.globalDownloadStartMs = System.currentTimeMillis();
        }
        // Keeps the largest done value seen, not a sum; for example, one song reaching 3 MB and
        // another reaching 5 MB leaves 5 MB.
        app.globalDownloadTotalBytes = Math.max(app.globalDownloadTotalBytes, done);
        // Each progress report posts a UI refresh, because the report may arrive on an executor
        // thread.
        app.main.post(() -> {
            app.refreshPlaybackStatus();
            app.updateCacheActionButton();
        });
    }

    /* ---- Playlist download ---- */

    static void startPlaylistCache(MainActivity app, Playlist playlist) {
        if (playlist == null || playlist.id == null || playlist.id.isEmpty()) return;
        // Only one task can run at a time because all task state lives in single shared fields.
        if (app.playlistCacheTaskActive) {
            app.toast(AppStrings.t(app, "download_task_already_running"));
            return;
        }
        if (!app.canCacheSongNow()) {
            // Passes this same call as the action for the allow-mobile-data sheet, so the download
            // starts over through the same checks.
            app.showMobileDataPermissionSheet(
                AppStrings.t(app, "mobile_data_access"),
                AppStrings.t(app, "mobile_data_download_message"),
                AppStrings.t(app, "allow_mobile_data"),
                () -> startPlaylistCache(app, playlist));
            return;
        }
        // All task fields are reset before scanning so nothing from a previous task shows. Active
        // is set at once so a second tap during the scan is rejected.
        app.playlistCacheTaskCancelled = false;
        app.playlistCacheTaskPaused = false;
        app.playlistCacheTaskRunning = false;
        app.playlistCacheTaskActive = true;
        app.globalDownloadStartMs = 0;
        app.globalDownloadTotalBytes = 0;
        app.playlistCacheTaskKind = "playlist";
        app.playlistCacheTaskPlaylistId = playlist.id;
        app.playlistCacheTaskPlaylistName = playlist.name == null || playlist.name.isEmpty() ? AppStrings.t(app, "playlist") : playlist.name;
        app.playlistCacheTaskTotal = 0;
        app.playlistCacheTaskDone = 0;
        app.playlistCacheTaskCurrentSong = AppStrings.t(app, "loading_playlist") + "...";
        app.playlistCacheTaskSongs.clear();
        app.playlistCacheTaskSkippedSongIds.clear();
        app.playlistCacheTaskCancelledSongIds.clear();
        app.playlistCacheTaskFailedSongIds.clear();
        app.playlistCacheTaskCurrentIndex = -1;
        app.playlistCacheTaskLastCompletedCount = 0;
        app.updateCacheActionButton();
        app.statusText.setText(AppStrings.t(app, "scanning_playlist") + app.playlistCacheTaskPlaylistName);
        // The song list is loaded and filtered off the main thread; the results are applied in
        // posted main-thread tasks.
        app.executor.execute(() -> {
            List<Song> targets = loadSongsForPlaylistCache(app, playlist);
            List<Song> cacheable = filterCacheableSongs(app, targets);
            // filterDownloadableSongs repeats the cacheable check and then drops songs already on
            // disk. For example, 20 songs with 2 local-folder files and 5 already cached leave 13.
            List<Song> downloadable = filterDownloadableSongs(app, cacheable);
            // With nothing to download, the whole task state is reset and the persisted task is
            // cleared, returning the task to idle.
            if (downloadable.isEmpty()) {
                // The name is copied before the post because the reset below blanks the field.
                String name = app.playlistCacheTaskPlaylistName;
                app.main.post(() -> {
                    app.playlistCacheTaskActive = false;
                    app.playlistCacheTaskCancelled = false;
                    app.playlistCacheTaskPaused = false;
                    app.playlistCacheTaskRunning = false;
                    app.playlistCacheTaskPlaylistId = "";
                    app.playlistCacheTaskPlaylistName = "";
                    app.playlistCacheTaskKind = "";
                    app.playlistCacheTaskCurrentSong = "";
                    app.playlistCacheTaskTotal = 0;
                    app.playlistCacheTaskDone = 0;
                    app.playlistCacheTaskSongs.clear();
                    app.playlistCacheTaskSkippedSongIds.clear();
                    app.playlistCacheTaskCancelledSongIds.clear();
                    app.playlistCacheTaskFailedSongIds.clear();
                    app.playlistCacheTaskCurrentIndex = -1;
                    app.playlistCacheTaskLastCompletedCount = 0;
                    app.updateCacheActionButton();
                    app.downloadTaskStore().clear();
                    app.statusText.setText(AppStrings.t(app, "no_downloadable_songs_in") + name);
                });
                return;
            }
            // Total, index and song list are set and persisted before the worker launches, so the
            // worker and the saved state see the same filled list.
            app.main.post(() -> {
                app.playlistCacheTaskSongs.clear();
                app.playlistCacheTaskSongs.addAll(downloadable);
                app.playlistCacheTaskTotal = downloadable.size();
                app.playlistCacheTaskDone = 0;
                app.playlistCacheTaskCurrentIndex = 0;
                // The current-song label is the first song's title, or empty if that song or its
                // title is null.
                app.playlistCacheTaskCurrentSong = downloadable.get(0) == null || downloadable.get(0).title == null ? "" : downloadable.get(0).title;
                app.updateCacheActionButton();
                app.persistDownloadTaskState();
                app.showDownloadsView();
                app.launchDownloadTaskWorker();
            });
        });
    }

    /* ---- Single song download ---- */

    static void startSingleSongDownload(MainActivity app, Song song) {
        if (song == null || song.id == null || song.id.isEmpty()) return;
        if (app.playlistCacheTaskActive) {
            app.toast(AppStrings.t(app, "download_task_already_running"));
            return;
        }
        if (!app.canCacheSongNow()) {
            app.showMobileDataPermissionSheet(
                AppStrings.t(app, "mobile_data_access"),
                AppStrings.t(app, "mobile_data_download_message"),
                AppStrings.t(app, "allow_mobile_data"),
                () -> startSingleSongDownload(app, song));
            return;
        }
        app.playlistCacheTaskCancelled = false;
        app.playlistCacheTaskPaused = false;
        app.playlistCacheTaskRunning = false;
        app.playlistCacheTaskActive = true;
        app.globalDownloadStartMs = 0;
        app.globalDownloadTotalBytes = 0;
        // Reuses the playlist task fields with kind "song" and the song id in the playlist-id
        // field, so the same worker and UI treat it as a one-item task.
        app.playlistCacheTaskKind = "song";
        app.playlistCacheTaskPlaylistId = song.id;
        app.playlistCacheTaskPlaylistName = song.title == null || song.title.isEmpty() ? AppStrings.t(app, "song") : song.title;
        // No scan is needed, so total is 1 and index 0 from the start.
        app.playlistCacheTaskTotal = 1;
        app.playlistCacheTaskDone = 0;
        app.playlistCacheTaskCurrentSong = app.playlistCacheTaskPlaylistName;
        app.playlistCacheTaskSongs.clear();
        app.playlistCacheTaskSongs.add(song);
        app.playlistCacheTaskSkippedSongIds.clear();
        app.playlistCacheTaskCancelledSongIds.clear();
        app.playlistCacheTaskFailedSongIds.clear();
        app.playlistCacheTaskCurrentIndex = 0;
        app.playlistCacheTaskLastCompletedCount = 0;
        app.updateCacheActionButton();
        app.statusText.setText(AppStrings.t(app, "downloading_song") + app.playlistCacheTaskPlaylistName);
        app.persistDownloadTaskState();
        app.launchDownloadTaskWorker();
    }

    /* ---- Synchronous caching ---- */

    static void cacheSongToDisk(MainActivity app, Song song) throws Exception {
        cacheSongToDisk(app, song, null);
    }

    /**
     * Blocking variant for the task worker: it runs on the calling thread, throws on failure, and
     * leaves completion handling to the caller.
     */
    static void cacheSongToDisk(MainActivity app, Song song, SongCacheManager.CancelToken cancelToken) throws Exception {
        if (song == null || song.id == null || song.id.isEmpty()) return;
        // A placeholder is added only if no entry exists, so a download that is already tracked
        // keeps its progress.
        synchronized (app.cacheProgress) {
            if (!app.cacheProgress.containsKey(song.id)) {
                app.cacheProgress.put(song.id, new CacheProgress(0, -1));
            }
        }
        app.activeCachingSongId = song.id;
        app.main.post(() -> {
            app.refreshPlaybackStatus();
            app.updateCacheActionButton();
        });
        try {
            // A null token becomes one that never cancels, so downloadSong always receives a
            // token.
            SongCacheManager.CancelToken token = cancelToken == null ? () -> false : cancelToken;
            app.cacheManager().downloadSong(song, app.streamUrl(song), (done, total) -> updateCacheProgress(app, song, done, total), token);
        } finally {
            synchronized (app.cacheProgress) { app.cacheProgress.remove(song.id); }
            if (song.id.equals(app.activeCachingSongId)) app.activeCachingSongId = null;
            app.main.post(() -> {
                app.refreshPlaybackStatus();
                app.updateCacheActionButton();
            });
        }
    }

    /* ---- Filtering helpers ---- */

    private static List<Song> loadSongsForPlaylistCache(MainActivity app, Playlist playlist) {
        return app.loadSongsForPlaylistCache(playlist);
    }

    /**
     * A null list gives an empty result; each song is kept only if it passes isCacheableSong.
     */
    static List<Song> filterCacheableSongs(MainActivity app, List<Song> songs) {
        List<Song> cacheable = new ArrayList<>();
        if (songs == null) return cacheable;
        for (Song song : songs) {
            if (isCacheableSong(app, song)) cacheable.add(song);
        }
        return cacheable;
    }

    static List<Song> filterDownloadableSongs(MainActivity app, List<Song> songs) {
        List<Song> downloadable = new ArrayList<>();
        if (songs == null) return downloadable;
        for (Song song : songs) {
            if (!isCacheableSong(app, song)) continue;
            if (!app.cacheManager().isSongCached(song)) downloadable.add(song);
        }
        return downloadable;
    }

    /**
     * Songs without an id and local-folder songs are excluded from caching.
     */
    static boolean isCacheableSong(MainActivity app, Song song) {
        return song != null
            && song.id != null
            && !song.id.isEmpty()
            && !app.isLocalFolderSong(song);
    }
}
