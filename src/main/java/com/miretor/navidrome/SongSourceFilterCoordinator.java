/*
 * Builds the key and label lists for the song source filter dialog and applies the user's choice
 * back to the activity. In search results, keys come from counting songSource per filter key:
 * servers, qqmusic, local and cached come first in that fixed order, followed by any other keys in
 * first-seen order. Otherwise keys come from server profiles that have cached backend data, local
 * folders with songs, and cached songs. The callback writes songSourceFilterAllSelected and
 * songSourceFilter, then reloads the source, updates the mode button and rebuilds the song view.
 */
package com.miretor.navidrome;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

class SongSourceFilterCoordinator {
    static void showDialog(MainActivity activity) {
        List<String> keys = new ArrayList<>();
        List<String> labels = new ArrayList<>();

        if (activity.isSearchResultsView()) {
            Map<String, Integer> searchCounts = new LinkedHashMap<>();
            for (Song song : activity.songSource) {
                String key = activity.songSourceFilterKey(song);
                if (key.isEmpty()) continue;
                // Songs with an empty key are not counted. The LinkedHashMap keeps keys in
                // first-seen order for the loop below.
                searchCounts.put(key, searchCounts.containsKey(key) ? searchCounts.get(key) + 1 : 1);
            }
            addSearchSourceLabel(activity, keys, labels, searchCounts, "servers");
            addSearchSourceLabel(activity, keys, labels, searchCounts, "qqmusic");
            addSearchSourceLabel(activity, keys, labels, searchCounts, "local");
            addSearchSourceLabel(activity, keys, labels, searchCounts, "cached");
            // The keys.contains check stops keys already placed by the fixed calls above from
            // appearing twice.
            for (Map.Entry<String, Integer> entry : searchCounts.entrySet()) {
                if (!keys.contains(entry.getKey())) {
                    keys.add(entry.getKey());
                    labels.add(activity.songSourceDisplayLabel(entry.getKey()) + " — " + entry.getValue() + " songs");
                }
            }
            showSourceDialog(activity, keys, labels);
            return;
        }

        // Servers are listed only when logged in and the backend cache is non-empty, and profiles
        // with no cache entry are skipped. For example, type JELLYFIN with id "a1" gives the key
        // "jellyfin:a1"; a count of 0 drops the song suffix from the label.
        if (activity.loggedIn && !activity.backendCache.isEmpty()) {
            for (ServerProfile p : activity.serverProfiles) {
                if (!activity.backendCache.containsKey(p.id)) continue;
                String key = p.backendType.name().toLowerCase() + ":" + p.id;
                String typeName = p.backendType == BackendType.SUBSONIC ? "Subsonic" : p.backendType == BackendType.JELLYFIN ? "Jellyfin" : p.backendType.name();
                int songCount = activity.countVisibleSongsForSourceFilter(key);
                keys.add(key);
                labels.add(p.name + " (" + typeName + ")" + (songCount > 0 ? " — " + songCount + " songs" : ""));
            }
        }

        // Add local folders to source filter
        List<LocalFolder> localFolders = activity.loadAllLocalFolders();
        for (LocalFolder lf : localFolders) {
            String key = "folder:" + lf.uri;
            // A folder's songs are loaded only to count them, and folders with no songs are left
            // out of the dialog.
            List<Song> folderSongs = activity.libraryStore().loadLocalFolderSongs(lf.uri);
            if (folderSongs.isEmpty()) continue;
            keys.add(key);
            labels.add(lf.name + " — " + folderSongs.size() + " songs");
        }

        int cachedSongCount = activity.countVisibleCachedSongsForSourceFilter();
        if (cachedSongCount > 0) {
            keys.add("cached");
            labels.add("Cached songs — " + cachedSongCount);
        }
        showSourceDialog(activity, keys, labels);
    }

    private static void addSearchSourceLabel(MainActivity activity, List<String> keys, List<String> labels, Map<String, Integer> counts, String key) {
        Integer count = counts.get(key);
        if (count != null && count > 0) {
            keys.add(key);
            labels.add(activity.songSourceDisplayLabel(key) + " — " + count + " songs");
        }
    }

    private static void showSourceDialog(MainActivity activity, List<String> keys, List<String> labels) {
        // The dialog receives a copy of the current filter, so its edits do not touch the
        // activity's set until the callback. When all is selected, the set stays cleared.
        SongSourceFilterDialogFactory.show(activity, keys, labels, activity.isSongSourceFilterAllSelected(), new LinkedHashSet<String>(activity.songSourceFilter), (allSelected, selectedKeys) -> {
            activity.songSourceFilterAllSelected = allSelected;
            activity.songSourceFilter.clear();
            if (!activity.songSourceFilterAllSelected && selectedKeys != null) activity.songSourceFilter.addAll(selectedKeys);
            activity.reloadSongSourceForSourceFilter();
            activity.updateSongModeButton();
            activity.rebuildSongView();
            activity.setBusy(false, "");
            activity.statusText.setText("");
        });
    }
}
