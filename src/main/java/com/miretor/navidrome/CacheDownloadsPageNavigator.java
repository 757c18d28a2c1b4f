/*
 * Switches the activity's song list between the Cache Manager view and the background Downloads
 * view. It does this by rewriting the activity's shared view flags, the songSource and songs lists
 * and the title chrome, then showing page 0. Each entry point records how to get back before it
 * overwrites that state. showCachedSongs wraps a captured list return action into backAction, and
 * showDownloadsView stores a snapshot-restoring closure in downloadsReturnAction only when none
 * exists yet. refreshDownloadsView and updateDownloadControlBar do nothing outside the DOWNLOADS
 * context, apart from hiding the control bar, so callers can invoke them whatever view is showing.
 */
package com.miretor.navidrome;

import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// CacheDownloadsPageNavigator centralizes cache manager and background download
// page transitions, including their back-navigation and visibility rules.
final class CacheDownloadsPageNavigator {
    /**
     * Static-only holder; never instantiated.
     */
    private CacheDownloadsPageNavigator() {
    }

    /**
     * Builds the cached list by keeping only candidates that cacheManager().isSongCached confirms.
     * It sorts them by currentCacheSortMode into songSource, copies that into songs, and shows the
     * list on page 0.
     */
    static void showCachedSongs(MainActivity activity) {
        activity.cancelPlaylistRequests();
        // The return action is captured before any state below is overwritten, so back restores
        // the list that was visible. Rebuilding the Cache Manager itself (after a delete) keeps
        // the return action it already has.
        if (!activity.isCacheManagerView()) {
            Runnable previousAction = activity.captureCurrentSongListReturnAction();
            // Back first runs the captured restore and then shows page 2, so page 2 is what ends
            // up visible even if the restore itself showed page 0.
            activity.backAction = () -> {
                previousAction.run();
                activity.showPage(2);
            };
        }
        activity.showingPlaylistSongs = false;
        activity.currentSongViewContext = MainActivity.SongViewContext.CACHED;
        activity.clearCachedSongSelection();

        // Candidates whose files are no longer cached are dropped here, so songs deleted from the
        // cache disappear on the next rebuild.
        List<Song> currentCandidates = activity.loadAllCachedSongCandidates();
        List<Song> cachedSongs = new ArrayList<>();
        for (Song song : currentCandidates) {
            if (activity.cacheManager().isSongCached(song)) cachedSongs.add(song);
        }
        activity.showingCachedOnly = true;
        activity.showingAlbums = false;
        activity.showingPlaylists = false;
        activity.showingQueue = false;
        activity.librarySection = MainActivity.LibrarySection.SONGS;
        activity.currentSongViewContext = MainActivity.SongViewContext.CACHED;
        activity.currentPlaylistId = "";
        activity.currentAllSongsCachedOnly = false;
        activity.currentPlaylistCachedOnly = false;
        activity.currentSongQuery = "";
        // songSource is sorted first and then copied into songs, so both lists hold the same
        // order.
        activity.songSource.clear();
        activity.songSource.addAll(cachedSongs);
        activity.sortSongsByMode(activity.songSource, activity.currentCacheSortMode);
        activity.songs.clear();
        activity.songs.addAll(activity.songSource);
        activity.updateLibraryChrome(AppStrings.t(activity, "cache_manager"));
        if (activity.homeScrollView != null) activity.homeScrollView.setVisibility(View.GONE);
        if (activity.libraryListView != null) activity.libraryListView.setVisibility(View.VISIBLE);
        activity.refreshSongList();
        // Clears any busy indicator left by an earlier load, with an empty message.
        activity.setBusy(false, "");
        activity.updateCacheText();
        activity.showPage(0);
    }

    /**
     * Shows the songs of the running playlist cache task, or an empty list with a "no active
     * downloads" status when no task is active.
     */
    static void showDownloadsView(MainActivity activity) {
        // If we just opened Downloads view fresh (no return action yet), snapshot the current
        // library state. If we're switching here from another songs sub-view, preserve the
        // original return action (which was already captured when we first entered Downloads).
        if (activity.downloadsReturnAction == null) {
            MainActivity.LibrarySection previousSection = activity.librarySection;
            MainActivity.SongViewContext previousContext = activity.currentSongViewContext;
            // The song list is copied because songSource is cleared further down. Without the
            // copy, the closure would restore an empty list.
            List<Song> previousSongSnapshot = new ArrayList<>(activity.songSource);
            List<Album> previousAlbumSnapshot = activity.snapshotAlbums();
            List<Playlist> previousPlaylistSnapshot = activity.snapshotPlaylists();
            // Falls back to the localized "library" title when the title view does not exist.
            String previousTitle = activity.libraryTitleText != null ? activity.libraryTitleText.getText().toString() : AppStrings.t(activity, "library");
            Runnable previousAction = activity.backAction;
            boolean previousShowingPlaylistSongs = activity.showingPlaylistSongs;
            // The closure restores backAction and the song view context, then reopens the earlier
            // section from the snapshots. Any section other than HOME, ALBUMS or PLAYLISTS goes
            // through showSongs. albumLoadToken is read when the closure runs, not when it is
            // captured.
            activity.downloadsReturnAction = () -> {
                activity.backAction = previousAction;
                activity.currentSongViewContext = previousContext;
                switch (previousSection) {
                    case HOME:
                        activity.showHome();
                        break;
                    case ALBUMS:
                        activity.showAlbumList(new ArrayList<>(previousAlbumSnapshot), previousTitle, activity.albumLoadToken);
                        break;
                    case PLAYLISTS:
                        activity.showPlaylistList(new ArrayList<>(previousPlaylistSnapshot), previousTitle);
                        break;
                    default:
                        activity.showSongs(new ArrayList<>(previousSongSnapshot), previousTitle, previousShowingPlaylistSongs);
                        break;
                }
            };
        }

        activity.librarySection = MainActivity.LibrarySection.SONGS;
        activity.currentSongViewContext = MainActivity.SongViewContext.DOWNLOADS;
        activity.currentPlaylistId = "";
        activity.currentPlaylistCachedOnly = false;
        activity.currentSongQuery = "";
        activity.songs.clear();
        // With no active task, songs stays empty.
        if (activity.playlistCacheTaskActive) activity.songs.addAll(activity.playlistCacheTaskSongs);
        activity.songSource.clear();
        // songSource mirrors songs, so sorting or filtering code that starts from songSource sees
        // the download list.
        activity.songSource.addAll(activity.songs);
        activity.updateLibraryChrome(AppStrings.t(activity, "downloads"));
        if (activity.homeScrollView != null) activity.homeScrollView.setVisibility(View.GONE);
        if (activity.libraryListView != null) activity.libraryListView.setVisibility(View.VISIBLE);
        activity.refreshSongList();
        if (activity.playlistCacheTaskActive) {
            activity.setBusy(false, AppStrings.t(activity, "downloading") + "...");
        } else {
            activity.setBusy(false, AppStrings.t(activity, "no_active_downloads"));
        }
        activity.showPage(0);
    }

    /**
     * Unlike showDownloadsView, this copies playlistCacheTaskSongs without checking
     * playlistCacheTaskActive, and it returns early when another view is showing.
     */
    static void refreshDownloadsView(MainActivity activity) {
        if (activity.currentSongViewContext != MainActivity.SongViewContext.DOWNLOADS) return;
        activity.songs.clear();
        activity.songs.addAll(activity.playlistCacheTaskSongs);
        activity.songSource.clear();
        activity.songSource.addAll(activity.songs);
        activity.refreshSongList();
        updateDownloadControlBar(activity);
    }

    static void updateDownloadControlBar(MainActivity activity) {
        if (activity.currentSongViewContext != MainActivity.SongViewContext.DOWNLOADS) {
            if (activity.downloadsControlBar != null) activity.downloadsControlBar.setVisibility(View.GONE);
            return;
        }
        // Only the bar is null-checked. Once it exists, the buttons, progress bar and status text
        // below are used directly.
        if (activity.downloadsControlBar == null) return;
        activity.downloadsControlBar.setVisibility(View.VISIBLE);
        // Idle state: both buttons are disabled and grayed, the play icon is shown, and the bar
        // shows 0 of 1 so it draws empty instead of indeterminate.
        if (!activity.playlistCacheTaskActive) {
            activity.downloadsCancelButton.setEnabled(false);
            activity.downloadsCancelButton.setColorFilter(0xFFD1D5DB);
            activity.downloadsPauseResumeButton.setEnabled(false);
            activity.downloadsPauseResumeButton.setImageResource(R.drawable.ic_feather_play);
            activity.downloadsPauseResumeButton.setColorFilter(0xFFD1D5DB);
            activity.downloadsProgressBar.setMax(1);
            activity.downloadsProgressBar.setProgress(0);
            activity.downloadsProgressBar.setIndeterminate(false);
            activity.downloadsStatusText.setText(AppStrings.t(activity, "no_active_downloads"));
            return;
        }
        activity.downloadsCancelButton.setEnabled(true);
        activity.downloadsCancelButton.setColorFilter(0xFFDC2626);
        activity.downloadsPauseResumeButton.setEnabled(true);
        if (activity.playlistCacheTaskPaused) {
            activity.downloadsPauseResumeButton.setImageResource(R.drawable.ic_feather_play);
            activity.downloadsPauseResumeButton.setColorFilter(0xFF8B5CF6);
        } else {
            activity.downloadsPauseResumeButton.setImageResource(R.drawable.ic_feather_pause);
            activity.downloadsPauseResumeButton.setColorFilter(0xFFEA580C);
        }
        // The max is kept at 1 or more and progress is clamped to the total, so done 12 of total
        // 10 shows full. A total of 0 or less switches the bar to indeterminate.
        activity.downloadsProgressBar.setMax(Math.max(1, activity.playlistCacheTaskTotal));
        activity.downloadsProgressBar.setProgress(Math.max(0, Math.min(activity.playlistCacheTaskDone, activity.playlistCacheTaskTotal)));
        activity.downloadsProgressBar.setIndeterminate(activity.playlistCacheTaskTotal <= 0);

        String speedSuffix = "";
        // Average speed since globalDownloadStartMs, so 5,242,880 bytes after 4000 ms gives 5120
        // KB / 4 s = "1280.0 KB/s". The first 100 ms are skipped so a tiny elapsed time cannot
        // produce a huge figure.
        if (activity.globalDownloadStartMs > 0 && activity.globalDownloadTotalBytes > 0) {
            long elapsedMs = System.currentTimeMillis() - activity.globalDownloadStartMs;
            if (elapsedMs > 100) {
                double kbPerSecond = activity.globalDownloadTotalBytes / 1024.0 / (elapsedMs / 1000.0);
                speedSuffix = " \u00b7 " + String.format(Locale.US, "%.1f KB/s", kbPerSecond);
            }
        }

        // A playlist task with a non-empty name prefixes the status with that name. Paused and
        // preparing states show no count or speed.
        if ("playlist".equals(activity.playlistCacheTaskKind) && !activity.playlistCacheTaskPlaylistName.isEmpty()) {
            if (activity.playlistCacheTaskPaused) {
                activity.downloadsStatusText.setText(activity.playlistCacheTaskPlaylistName + " · " + AppStrings.t(activity, "paused"));
            } else if (activity.playlistCacheTaskTotal > 0) {
                int value = Math.max(0, Math.min(activity.playlistCacheTaskDone, activity.playlistCacheTaskTotal));
                activity.downloadsStatusText.setText(activity.playlistCacheTaskPlaylistName + " · " + value + "/" + activity.playlistCacheTaskTotal + speedSuffix);
            } else {
                activity.downloadsStatusText.setText(activity.playlistCacheTaskPlaylistName + " · " + AppStrings.t(activity, "preparing"));
            }
            return;
        }
        // Same three states as above, without the playlist name.
        if (activity.playlistCacheTaskPaused) {
            activity.downloadsStatusText.setText(AppStrings.t(activity, "paused"));
        } else if (activity.playlistCacheTaskTotal > 0) {
            int value = Math.max(0, Math.min(activity.playlistCacheTaskDone, activity.playlistCacheTaskTotal));
            activity.downloadsStatusText.setText(value + "/" + activity.playlistCacheTaskTotal + speedSuffix);
        } else {
            activity.downloadsStatusText.setText(AppStrings.t(activity, "preparing"));
        }
    }
}
