/*
 * Handles Cache Manager selection and deletion, using the activity's selectedCachedSongIds set as
 * the shared selection state. The methods that change the selection refresh the list and recompute
 * which toolbar buttons are enabled. Deletion takes two steps. confirmDeleteSelectedCachedSongs
 * resolves the selected ids to Song objects from the visible list and opens a confirm sheet.
 * deleteSelectedCachedSongs is the callback of that sheet: it deletes, clears the selection and
 * rebuilds the cached list.
 */
package com.miretor.navidrome;

import java.util.ArrayList;
import java.util.List;

// CacheManagerActionController centralizes the Cache Manager screen actions,
// toolbar state, selection cleanup, and confirmation flows.
final class CacheManagerActionController {
    private CacheManagerActionController() {
    }

    static void toggleCachedSongSelection(MainActivity activity, int position) {
        // Out-of-range positions, and songs without an id, are ignored, since selection is keyed
        // by song id.
        if (!activity.isCacheManagerView() || position < 0 || position >= activity.songs.size()) return;
        Song song = activity.songs.get(position);
        if (song == null || song.id == null || song.id.isEmpty()) return;
        if (activity.selectedCachedSongIds.contains(song.id)) {
            activity.selectedCachedSongIds.remove(song.id);
        } else {
            activity.selectedCachedSongIds.add(song.id);
        }
        activity.refreshSongList();
        updateCacheManagerActionButtons(activity);
    }

    static void selectAllCachedSongs(MainActivity activity) {
        if (!activity.isCacheManagerView()) return;
        // Clears first, so the result is exactly the visible songs that have ids, not a union with
        // an older selection.
        activity.selectedCachedSongIds.clear();
        for (Song song : activity.songs) {
            if (song != null && song.id != null && !song.id.isEmpty()) activity.selectedCachedSongIds.add(song.id);
        }
        activity.refreshSongList();
        updateCacheManagerActionButtons(activity);
    }

    static void updateCacheManagerActionButtons(MainActivity activity) {
        boolean cacheView = activity.isCacheManagerView();
        if (activity.cacheSelectAllButton != null) {
            activity.cacheSelectAllButton.setEnabled(cacheView);
            activity.cacheSelectAllButton.setText(AppStrings.t(activity, "select_all"));
        }
        if (activity.cacheDeleteSelectedButton != null) {
            // Delete and Clear are enabled only in the Cache Manager view with at least one
            // selected id. The labels are reapplied on every call.
            activity.cacheDeleteSelectedButton.setEnabled(cacheView && !activity.selectedCachedSongIds.isEmpty());
            activity.cacheDeleteSelectedButton.setText(AppStrings.t(activity, "delete"));
        }
        if (activity.cacheClearSelectionButton != null) {
            activity.cacheClearSelectionButton.setEnabled(cacheView && !activity.selectedCachedSongIds.isEmpty());
            activity.cacheClearSelectionButton.setText(AppStrings.t(activity, "clear"));
        }
    }

    static void confirmDeleteSelectedCachedSongs(MainActivity activity) {
        if (!activity.isCacheManagerView() || activity.selectedCachedSongIds.isEmpty()) return;
        // Ids are resolved against the currently shown songs, so any selected id not in the list
        // is ignored.
        List<Song> selected = new ArrayList<>();
        for (Song song : activity.songs) {
            if (song == null || song.id == null) continue;
            if (activity.selectedCachedSongIds.contains(song.id)) selected.add(song);
        }
        // If none of the selected ids match a visible song, the stale selection is dropped instead
        // of asking to delete 0 songs.
        if (selected.isEmpty()) {
            clearCachedSongSelection(activity);
            return;
        }
        activity.showConfirmSheet(
                AppStrings.t(activity, "delete_cache"),
                AppStrings.t(activity, "delete_cache_selected_message_prefix") + selected.size() + AppStrings.t(activity, "delete_cache_selected_message_suffix"),
                AppStrings.t(activity, "delete"),
                () -> deleteSelectedCachedSongs(activity, selected)
        );
    }

    static void deleteSelectedCachedSongs(MainActivity activity, List<Song> selected) {
        int deleted = 0;
        for (Song song : selected) {
            // Only deletions that deleteSongCache reports as successful are counted in the status
            // message.
            if (song != null && activity.cacheManager().deleteSongCache(song)) deleted++;
        }
        activity.selectedCachedSongIds.clear();
        activity.showCachedSongs();
        activity.statusText.setText(AppStrings.t(activity, "deleted_cache") + deleted + " " + AppStrings.t(activity, "songs_unit"));
        activity.updateCacheText();
    }

    static void clearCachedSongSelection(MainActivity activity) {
        activity.selectedCachedSongIds.clear();
        updateCacheManagerActionButtons(activity);
        if (activity.isCacheManagerView()) activity.refreshSongList();
    }

    static void clearAllCache(MainActivity activity) {
        int count = activity.cacheManager().clearMusicCache();
        activity.statusText.setText(AppStrings.t(activity, "cleared_cached_files") + count);
        // Only the cached-only view is emptied in memory. Other views keep their songs, since
        // those are not removed by clearing the cache.
        if (activity.showingCachedOnly) {
            activity.songs.clear();
            activity.songSource.clear();
        }
        activity.refreshSongList();
        activity.updateCacheText();
    }
}
