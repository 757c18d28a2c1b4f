/*
 * Runs one download task at a time that caches songs to disk: either the cacheable songs of a
 * playlist or a single song. All task state lives in the activity's playlistCacheTask fields.
 * Start, pause, resume and cancel set flags there, save a snapshot through DownloadTaskStore, and
 * may launch a worker on the executor. The worker walks the song list from the saved index, checks
 * the cancel and pause flags between songs and through a cancel token during each download, saves
 * progress after each step, and posts UI updates to the handler. When the worker stops,
 * finishDownloadTask runs through the handler and either keeps the task paused, relaunches it, or
 * clears all state and the store; restoreDownloadTaskIfNeeded rebuilds the fields from a saved
 * snapshot.
 */
package com.miretor.navidrome;

import android.os.Handler;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Holds no task state of its own. Every flag, count and list it reads or writes is a field of the
 * activity, so the activity's views and this runner see the same values.
 */
class DownloadTaskRunner {
    private final MainActivity activity;
    private final LibraryStore libraryStore;
    private final SongCacheManager cacheManager;
    private final DownloadTaskStore downloadTaskStore;
    /**
     * Runs processDownloadTaskQueue. launchDownloadTaskWorker submits a new run only while the
     * running flag is false.
     */
    private final ExecutorService executor;
    /**
     * The worker posts its UI updates and its final finishDownloadTask call through this handler.
     */
    private final Handler main;

    DownloadTaskRunner(MainActivity activity, LibraryStore libraryStore, SongCacheManager cacheManager,
                       DownloadTaskStore downloadTaskStore, ExecutorService executor, Handler main) {
        this.activity = activity;
        this.libraryStore = libraryStore;
        this.cacheManager = cacheManager;
        this.downloadTaskStore = downloadTaskStore;
        this.executor = executor;
        this.main = main;
    }

    /**
     * True from a start or restore until finishDownloadTask ends the task, and it stays true while
     * the task is paused.
     */
    boolean isTaskActive() {
        return activity.playlistCacheTaskActive;
    }

    boolean isTaskPaused() {
        return activity.playlistCacheTaskPaused;
    }

    /**
     * Does nothing while a task is active, so a second playlist cannot replace the current one.
     * Songs that are already cached, lack an id or come from a local folder are dropped first; if
     * none remain, only a status message is shown and no task starts.
     */
    void startPlaylistCache(Playlist playlist) {
        if (playlist == null || activity.playlistCacheTaskActive) {
            return;
        }
        List<Song> songs = filterDownloadableSongs(activity.loadSongsForPlaylistCache(playlist));
        if (songs.isEmpty()) {
            activity.statusText.setText(AppStrings.t(activity, "no_songs_to_download"));
            return;
        }
        // Every field is reset before the first save, so the snapshot never carries lists or
        // counts from an earlier task. Running stays false because launchDownloadTaskWorker sets
        // it itself and returns early when it is already true.
        activity.playlistCacheTaskActive = true;
        activity.playlistCacheTaskPaused = false;
        activity.playlistCacheTaskCancelled = false;
        activity.playlistCacheTaskRunning = false;
        activity.playlistCacheTaskKind = "playlist";
        activity.playlistCacheTaskPlaylistId = playlist.id;
        activity.playlistCacheTaskPlaylistName = playlist.name;
        activity.playlistCacheTaskTotal = songs.size();
        activity.playlistCacheTaskDone = 0;
        // -1 means no song has been started, and the worker then begins at index 0.
        activity.playlistCacheTaskCurrentIndex = -1;
        activity.playlistCacheTaskCurrentSong = "";
        activity.playlistCacheTaskSongs.clear();
        activity.playlistCacheTaskSongs.addAll(songs);
        activity.playlistCacheTaskSkippedSongIds.clear();
        activity.playlistCacheTaskCancelledSongIds.clear();
        activity.playlistCacheTaskFailedSongIds.clear();
        activity.statusText.setText(
                AppStrings.t(activity, "starting_download") + songs.size() + " " + AppStrings.t(activity, "songs_unit")
        );
        // State is saved before the worker launches, so a restart from this point on can restore
        // the task.
        persistDownloadTaskState();
        activity.updateCacheActionButton();
        activity.refreshDownloadsView();
        launchDownloadTaskWorker();
    }

    /**
     * Same setup as a playlist task, but with kind single and an empty source id. Null songs,
     * songs without an id and local-folder songs return silently; an already cached song gets a
     * toast instead.
     */
    void startSingleSongDownload(Song song) {
        if (song == null || !isCacheableSong(song)) {
            return;
        }
        if (cacheManager.isSongCached(song)) {
            activity.toast(AppStrings.t(activity, "already_downloaded"));
            return;
        }
        // The song passed both checks just above, so this list is empty only if its cache state
        // changed between the two calls.
        List<Song> songs = filterDownloadableSongs(Collections.singletonList(song));
        if (songs.isEmpty()) {
            activity.statusText.setText(AppStrings.t(activity, "no_songs_to_download"));
            return;
        }
        activity.playlistCacheTaskActive = true;
        activity.playlistCacheTaskPaused = false;
        activity.playlistCacheTaskCancelled = false;
        activity.playlistCacheTaskRunning = false;
        activity.playlistCacheTaskKind = "single";
        activity.playlistCacheTaskPlaylistId = "";
        activity.playlistCacheTaskPlaylistName = "1 " + AppStrings.t(activity, "song");
        activity.playlistCacheTaskTotal = songs.size();
        activity.playlistCacheTaskDone = 0;
        activity.playlistCacheTaskCurrentIndex = -1;
        activity.playlistCacheTaskCurrentSong = "";
        activity.playlistCacheTaskSongs.clear();
        activity.playlistCacheTaskSongs.addAll(songs);
        activity.playlistCacheTaskSkippedSongIds.clear();
        activity.playlistCacheTaskCancelledSongIds.clear();
        activity.playlistCacheTaskFailedSongIds.clear();
        activity.statusText.setText(AppStrings.t(activity, "starting_download_short"));
        persistDownloadTaskState();
        activity.updateCacheActionButton();
        activity.refreshDownloadsView();
        launchDownloadTaskWorker();
    }

    /**
     * While a worker is running, this only sets the flag. The worker sees it between songs or
     * through the cancel token, and its finally block posts finishDownloadTask. With no worker
     * running, for example while paused, the task ends here at once with zero counts.
     */
    void cancelAllDownloads() {
        if (!activity.playlistCacheTaskActive) {
            return;
        }
        activity.playlistCacheTaskCancelled = true;
        // Clearing pause is needed because the worker's finally block and finishDownloadTask both
        // read the shared pause flag, and a set flag would keep the task alive as paused instead
        // of ending it.
        activity.playlistCacheTaskPaused = false;
        activity.statusText.setText(AppStrings.t(activity, "stopping_downloads"));
        persistDownloadTaskState();
        activity.refreshDownloadsView();
        if (!activity.playlistCacheTaskRunning) {
            // Passes cancelled as false, so finishDownloadTask writes its completed message; the
            // next line replaces it with the cancel message.
            finishDownloadTask(false, false, 0, 0);
            activity.statusText.setText(AppStrings.t(activity, "download_task_cancelled"));
        }
    }

    /**
     * Only sets the flag. A running worker stops before its next song or aborts the current
     * download through the cancel token, and finishDownloadTask then keeps the task as paused.
     */
    void pauseAllDownloads() {
        if (!activity.playlistCacheTaskActive || activity.playlistCacheTaskPaused) {
            return;
        }
        activity.playlistCacheTaskPaused = true;
        activity.statusText.setText(AppStrings.t(activity, "pausing_downloads"));
        persistDownloadTaskState();
        activity.refreshDownloadsView();
        if (!activity.playlistCacheTaskRunning) {
            persistDownloadTaskState();
            activity.refreshDownloadsView();
        }
    }

    /**
     * When caching is not allowed right now, this asks for mobile data access with itself as the
     * callback and leaves the task paused.
     */
    void resumeAllDownloads() {
        if (!activity.playlistCacheTaskActive || !activity.playlistCacheTaskPaused) {
            return;
        }
        if (!activity.canCacheSongNow()) {
            activity.requestMobileDataAccess(AppStrings.t(activity, "mobile_data_download_message"), this::resumeAllDownloads);
            activity.statusText.setText(AppStrings.t(activity, "downloads_waiting_mobile"));
            return;
        }
        activity.playlistCacheTaskPaused = false;
        activity.statusText.setText(AppStrings.t(activity, "resuming_downloads"));
        persistDownloadTaskState();
        activity.refreshDownloadsView();
        // A worker that is still winding down after the pause is left alone here; its own
        // finishDownloadTask sees the cleared flag and starts the next run.
        if (!activity.playlistCacheTaskRunning) {
            launchDownloadTaskWorker();
        }
    }

    /**
     * Called from both the handler thread and the worker. For an inactive task it clears the store
     * instead of saving, so nothing stale is left to restore.
     */
    void persistDownloadTaskState() {
        if (!activity.playlistCacheTaskActive) {
            downloadTaskStore.clear();
            return;
        }
        // The first argument is fixed to true because this branch runs only for an active task.
        // The cancelled and running flags are not stored, so a restored task starts neither
        // cancelled nor marked running.
        DownloadTaskStore.Snapshot snapshot = new DownloadTaskStore.Snapshot(
                true,
                activity.playlistCacheTaskPaused,
                activity.playlistCacheTaskKind,
                activity.playlistCacheTaskPlaylistId,
                activity.playlistCacheTaskPlaylistName,
                activity.playlistCacheTaskTotal,
                activity.playlistCacheTaskDone,
                activity.playlistCacheTaskCurrentIndex,
                activity.playlistCacheTaskCurrentSong,
                activity.playlistCacheTaskSongs,
                activity.playlistCacheTaskSkippedSongIds,
                activity.playlistCacheTaskCancelledSongIds,
                activity.playlistCacheTaskFailedSongIds
        );
        downloadTaskStore.save(snapshot);
    }

    /**
     * Skipped when the store has nothing or a task is already active, so a task in memory is never
     * overwritten by a saved one.
     */
    void restoreDownloadTaskIfNeeded() {
        DownloadTaskStore.Snapshot snapshot = downloadTaskStore.load();
        if (snapshot == null || activity.playlistCacheTaskActive) {
            return;
        }
        activity.playlistCacheTaskActive = true;
        activity.playlistCacheTaskPaused = snapshot.paused;
        activity.playlistCacheTaskCancelled = false;
        activity.playlistCacheTaskRunning = false;
        // Null strings and lists from the snapshot become empty values, and an empty source name
        // falls back to the generic downloads label.
        activity.playlistCacheTaskKind = snapshot.kind == null ? "" : snapshot.kind;
        activity.playlistCacheTaskPlaylistId = snapshot.sourceId == null ? "" : snapshot.sourceId;
        activity.playlistCacheTaskPlaylistName = snapshot.sourceName == null || snapshot.sourceName.isEmpty()
                ? AppStrings.t(activity, "downloads")
                : snapshot.sourceName;
        activity.playlistCacheTaskTotal = snapshot.total;
        activity.playlistCacheTaskDone = snapshot.done;
        activity.playlistCacheTaskCurrentIndex = snapshot.currentIndex;
        activity.playlistCacheTaskCurrentSong = snapshot.currentSong;
        activity.playlistCacheTaskSongs.clear();
        if (snapshot.songs != null) {
            activity.playlistCacheTaskSongs.addAll(snapshot.songs);
        }
        activity.playlistCacheTaskSkippedSongIds.clear();
        if (snapshot.skippedSongIds != null) {
            activity.playlistCacheTaskSkippedSongIds.addAll(snapshot.skippedSongIds);
        }
        activity.playlistCacheTaskCancelledSongIds.clear();
        if (snapshot.cancelledSongIds != null) {
            activity.playlistCacheTaskCancelledSongIds.addAll(snapshot.cancelledSongIds);
        }
        activity.playlistCacheTaskFailedSongIds.clear();
        if (snapshot.failedSongIds != null) {
            activity.playlistCacheTaskFailedSongIds.addAll(snapshot.failedSongIds);
        }
        // Starts at zero rather than at done; the worker sets it again after the next counted
        // song.
        activity.playlistCacheTaskLastCompletedCount = 0;
        activity.statusText.setText(snapshot.paused
                ? AppStrings.t(activity, "downloads_paused")
                : AppStrings.t(activity, "restoring_download_task") + activity.playlistCacheTaskPlaylistName);
        activity.updateCacheActionButton();
        // A paused snapshot is restored without a worker, and resumeAllDownloads starts one later.
        if (!snapshot.paused) {
            launchDownloadTaskWorker();
        }
    }

    /**
     * The running flag is set on the caller's thread before the run is submitted, so a second call
     * made before the worker begins cannot submit another run. finishDownloadTask clears the flag.
     */
    void launchDownloadTaskWorker() {
        if (!activity.playlistCacheTaskActive || activity.playlistCacheTaskRunning) {
            return;
        }
        activity.playlistCacheTaskRunning = true;
        executor.execute(this::processDownloadTaskQueue);
    }

    /**
     * Runs on the executor. The local done count starts from the saved count, so progress carries
     * over across pauses and restores, and a negative saved value counts as zero. Each song ends
     * in one of four ways: counted because the user skipped or cancelled it, counted as already
     * cached, downloaded and counted, or counted as failed. Only a task cancel, a pause or an
     * interrupted download ends the loop early, and every exit goes through the finally block.
     */
    void processDownloadTaskQueue() {
        int done = Math.max(0, activity.playlistCacheTaskDone);
        int failed = 0;
        boolean cancelled = false;
        boolean stoppedAsPaused = false;
        try {
            if (activity.playlistCacheTaskSongs.isEmpty()) {
                // An empty queue is finished like a cancelled task
                cancelled = true;
                return;
            }
            // Resumes at the saved index, clamped to the last song. With 10 songs and a saved
            // index of 12, the run starts at 9. The song at that index is processed again because
            // it had not been counted: a pause between songs saves the next song's index.
            int startIndex = activity.playlistCacheTaskCurrentIndex < 0
                    ? 0
                    : Math.min(activity.playlistCacheTaskCurrentIndex, activity.playlistCacheTaskSongs.size() - 1);

            for (int i = startIndex; i < activity.playlistCacheTaskSongs.size(); i++) {
                // Cancel is checked before pause, so a task that is both cancelled and paused ends
                // as cancelled.
                if (activity.playlistCacheTaskCancelled) {
                    cancelled = true;
                    break;
                }
                if (activity.playlistCacheTaskPaused) {
                    // The saved index points at this song, which is not counted yet.
                    activity.playlistCacheTaskCurrentIndex = i;
                    stoppedAsPaused = true;
                    break;
                }
                Song song = activity.playlistCacheTaskSongs.get(i);
                activity.playlistCacheTaskCurrentIndex = i;
                // A null song gets an empty id, which keeps it out of the skip and cancel lookups
                // below.
                String songIdForStatus = song == null ? "" : activity.safeText(song.id);
                activity.playlistCacheTaskCurrentSong = song == null || song.title == null ? "" : song.title;
                // The lambda reads the shared current-song field when it runs, not when it is
                // posted, so by then a fast worker may already be on a later title.
                main.post(() -> {
                    activity.updateCacheActionButton();
                    activity.statusText.setText(
                            AppStrings.t(activity, "downloading") + ": " + activity.playlistCacheTaskCurrentSong
                    );
                    activity.refreshDownloadsView();
                });
                // The index is saved before the download starts, so a restart resumes at this
                // song.
                persistDownloadTaskState();

                // Songs the user marked as skipped are counted as done without being downloaded,
                // so done counts finished positions, not files on disk. For example, 10 songs with
                // 2 skipped and 8 downloaded end with done at 10.
                if (!songIdForStatus.isEmpty() && activity.playlistCacheTaskSkippedSongIds.contains(songIdForStatus)) {
                    done++;
                    activity.playlistCacheTaskDone = done;
                    activity.playlistCacheTaskLastCompletedCount = done;
                    persistDownloadTaskState();
                    main.post(() -> {
                        activity.updateCacheActionButton();
                        activity.updateCacheText();
                        activity.refreshDownloadsView();
                    });
                    continue;
                }
                if (!songIdForStatus.isEmpty() && activity.playlistCacheTaskCancelledSongIds.contains(songIdForStatus)) {
                    done++;
                    activity.playlistCacheTaskDone = done;
                    activity.playlistCacheTaskLastCompletedCount = done;
                    persistDownloadTaskState();
                    main.post(() -> {
                        activity.updateCacheActionButton();
                        activity.updateCacheText();
                        activity.refreshDownloadsView();
                    });
                    continue;
                }
                // A song that became cached after the task started is counted without being
                // fetched again.
                if (cacheManager.isSongCached(song)) {
                    done++;
                    activity.playlistCacheTaskDone = done;
                    activity.playlistCacheTaskLastCompletedCount = done;
                    persistDownloadTaskState();
                    main.post(() -> {
                        activity.updateCacheActionButton();
                        activity.updateCacheText();
                        activity.refreshDownloadsView();
                    });
                    continue;
                }

                try {
                    // The token is passed to cacheSongToDisk so it can stop the current song. It
                    // turns true on a task cancel or pause, or once this song's id is added to the
                    // skip or cancel set.
                    SongCacheManager.CancelToken token = () -> activity.playlistCacheTaskCancelled ||
                            activity.playlistCacheTaskPaused ||
                            (!songIdForStatus.isEmpty() && (activity.playlistCacheTaskSkippedSongIds.contains(songIdForStatus)
                            || activity.playlistCacheTaskCancelledSongIds.contains(songIdForStatus)));
                    activity.cacheSongToDisk(song, token);
                    // The song goes into the library store only after its file is cached, and
                    // before it is counted.
                    libraryStore.upsertSong(song);
                    done++;
                    activity.playlistCacheTaskDone = done;
                    activity.playlistCacheTaskLastCompletedCount = done;
                    persistDownloadTaskState();
                    main.post(() -> {
                        activity.updateCacheActionButton();
                        activity.updateCacheText();
                        activity.refreshDownloadsView();
                    });
                } catch (Exception e) {
                    AppLog.e("MiretorNavidrome", "Download failed for " + (song == null ? "unknown" : songIdForStatus), e);
                    // A task cancel wins over every other outcome: the loop stops, and the current
                    // song is counted only if its id is also in the cancelled set.
                    if (activity.playlistCacheTaskCancelled) {
                        cancelled = true;
                        if (!songIdForStatus.isEmpty() && activity.playlistCacheTaskCancelledSongIds.contains(songIdForStatus)) {
                            done++;
                            activity.playlistCacheTaskDone = done;
                            activity.playlistCacheTaskLastCompletedCount = done;
                            persistDownloadTaskState();
                        }
                        break;
                    }
                    // A song the user skipped or cancelled during its download counts as done, and
                    // the queue goes on.
                    if (!songIdForStatus.isEmpty() && (activity.playlistCacheTaskSkippedSongIds.contains(songIdForStatus)
                            || activity.playlistCacheTaskCancelledSongIds.contains(songIdForStatus))) {
                        done++;
                        activity.playlistCacheTaskDone = done;
                        activity.playlistCacheTaskLastCompletedCount = done;
                        persistDownloadTaskState();
                        main.post(() -> {
                            activity.updateCacheActionButton();
                            activity.updateCacheText();
                            activity.refreshDownloadsView();
                        });
                        continue;
                    }
                    // An interrupted download stops the queue as if it had been paused
                    if (activity.playlistCacheTaskPaused || e instanceof InterruptedIOException) {
                        // Setting the shared flag makes finishDownloadTask keep the task paused
                        // rather than relaunch it. The saved index still points at this song, so a
                        // resume downloads it again.
                        activity.playlistCacheTaskPaused = true;
                        stoppedAsPaused = true;
                        break;
                    }
                    // Any other error counts the song as both failed and done, records its id and
                    // moves on, so one bad song does not stop the queue.
                    failed++;
                    done++;
                    activity.playlistCacheTaskDone = done;
                    activity.playlistCacheTaskLastCompletedCount = done;
                    if (!songIdForStatus.isEmpty()) {
                        activity.playlistCacheTaskFailedSongIds.add(songIdForStatus);
                    }
                    persistDownloadTaskState();
                    String message = e.getMessage();
                    main.post(() -> {
                        // A null exception message shows the unknown-error text instead.
                        activity.statusText.setText(AppStrings.t(activity, "download_failed") + ": " + (message == null ? AppStrings.t(activity, "unknown_error") : message));
                        activity.refreshDownloadsView();
                    });
                }
            }
        } finally {
            // The flags are read again here because the user may pause or cancel after the loop's
            // last check. Both the local and the shared values count.
            boolean paused = stoppedAsPaused || activity.playlistCacheTaskPaused;
            boolean finalCancelled = cancelled || activity.playlistCacheTaskCancelled;
            int finalFailed = failed;
            int finalDone = done;
            main.post(() -> finishDownloadTask(finalCancelled, paused, finalDone, finalFailed));
        }
    }

    /**
     * Runs through the handler. A paused outcome keeps every task field and the saved snapshot.
     * Any other outcome resets every field, clears the store and reports the result, and a cancel
     * takes priority over the failed count in the message.
     */
    private void finishDownloadTask(boolean cancelled, boolean paused, int done, int failed) {
        activity.playlistCacheTaskRunning = false;
        activity.playlistCacheTaskDone = Math.max(0, done);
        activity.playlistCacheTaskLastCompletedCount = Math.max(0, done);

        if (paused) {
            // The user resumed before this finish ran, so the queue goes on at once.
            if (!activity.playlistCacheTaskPaused && activity.playlistCacheTaskActive && !cancelled) {
                launchDownloadTaskWorker();
                return;
            }
            activity.playlistCacheTaskPaused = true;
            activity.updateCacheActionButton();
            activity.updateCacheText();
            persistDownloadTaskState();
            activity.refreshDownloadsView();
            activity.statusText.setText(AppStrings.t(activity, "downloads_paused_at") + done + " " + AppStrings.t(activity, "songs_unit"));
            return;
        }

        // From here on the task is over, whether it completed or was cancelled; isTaskActive turns
        // false and a new task may start.
        activity.playlistCacheTaskActive = false;
        activity.playlistCacheTaskPaused = false;
        activity.playlistCacheTaskCancelled = false;
        activity.playlistCacheTaskPlaylistId = "";
        activity.playlistCacheTaskPlaylistName = "";
        activity.playlistCacheTaskKind = "";
        activity.playlistCacheTaskCurrentSong = "";
        activity.playlistCacheTaskTotal = 0;
        activity.playlistCacheTaskDone = 0;
        activity.playlistCacheTaskCurrentIndex = -1;
        activity.playlistCacheTaskSongs.clear();
        activity.playlistCacheTaskSkippedSongIds.clear();
        activity.playlistCacheTaskCancelledSongIds.clear();
        activity.playlistCacheTaskFailedSongIds.clear();
        downloadTaskStore.clear();
        activity.updateCacheActionButton();
        activity.updateCacheText();
        activity.refreshVisibleList();
        activity.refreshDownloadsView();
        // Failed songs are also in done, so 10 songs with 2 failures read as 10 downloaded songs
        // and 2 failed.
        if (cancelled) {
            activity.statusText.setText(AppStrings.t(activity, "download_cancelled_after") + done + " " + AppStrings.t(activity, "songs_unit"));
        } else if (failed > 0) {
            activity.statusText.setText(AppStrings.t(activity, "downloaded_count") + done + " " + AppStrings.t(activity, "songs_unit") + ", " + failed + AppStrings.t(activity, "failed_count_suffix"));
        } else {
            activity.statusText.setText(AppStrings.t(activity, "downloaded_count") + done + " " + AppStrings.t(activity, "songs_unit"));
        }
    }

    /**
     * Keeps songs that can be cached and are not cached yet. It runs only when a task starts, so a
     * song cached later is caught by the worker's own cached check.
     */
    private List<Song> filterDownloadableSongs(List<Song> songs) {
        List<Song> result = new ArrayList<>();
        for (Song song : songs) {
            if (isCacheableSong(song) && !cacheManager.isSongCached(song)) {
                result.add(song);
            }
        }
        return result;
    }

    /**
     * A song needs a non-empty id and must not come from a local folder; null songs are rejected.
     */
    private boolean isCacheableSong(Song song) {
        return song != null && song.id != null && !song.id.isEmpty() && !activity.isLocalFolderSong(song);
    }

    /**
     * Returns a new empty list when nothing is stored for the playlist. A stored list is filtered
     * to cacheable songs, which can also leave it empty.
     */
    List<Song> loadSongsForPlaylistCache(Playlist playlist) {
        // Read where PlaylistLoader stores them: server playlists under their scope.
        List<Song> cached = activity.isLocalPlaylistId(playlist.id) || "__favorites__".equals(playlist.id)
                ? libraryStore.loadPlaylistSongs(playlist.id)
                : libraryStore.loadPlaylistSongs(activity.playlistScopeId(playlist), playlist.id);
        if (!cached.isEmpty()) {
            return filterCacheableSongs(cached);
        }
        return new ArrayList<>();
    }

    /**
     * Unlike filterDownloadableSongs, this keeps songs that are already cached.
     */
    List<Song> filterCacheableSongs(List<Song> songs) {
        List<Song> result = new ArrayList<>();
        for (Song song : songs) {
            if (isCacheableSong(song)) {
                result.add(song);
            }
        }
        return result;
    }
}
