/*
 * Runs the local-folder screens. It fills the folder list and opens a folder by loading its stored
 * songs, or scanning when none are stored. It also normalises and sorts songs, restores saved
 * playback, edits folder settings, rescans and deletes folders. Loading and scanning run on
 * activity.localFolderExecutor, and their UI effects are posted to activity.main. Each change
 * reloads the full folder list via loadAllLocalFolders, edits the entry matched by uri, saves it
 * through libraryStore and assigns it back to activity.localFolders. Each uri comparison calls
 * equals on a uri string, so a null uri in a folder or argument would fail those calls.
 */
package com.miretor.navidrome;

import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class LocalFolderManager {
    /**
     * Clears every other list-mode flag and the song list before refreshing the title, so the
     * header reflects the folder section. The list is filled before busy is cleared and page 0 is
     * shown.
     */
    static void showLocalFolderList(MainActivity activity, String status) {
        activity.cancelPlaylistRequests();
        activity.showingAlbums = false;
        activity.showingPlaylists = false;
        activity.showingPlaylistSongs = false;
        activity.showingCachedOnly = false;
        activity.showingQueue = false;
        activity.librarySection = MainActivity.LibrarySection.LOCAL_FOLDERS;
        activity.songs.clear();
        activity.refreshLibraryChromeTitle();
        if (activity.homeScrollView != null) {
            activity.homeScrollView.setVisibility(View.GONE);
        }
        if (activity.libraryListView != null) {
            activity.libraryListView.setVisibility(View.VISIBLE);
        }
        refreshLocalFolderList(activity);
        activity.resetPullRefreshIndicator();
        activity.setBusy(false, "");
        activity.updateCacheText();
        activity.showPage(0);
    }

    static void refreshLocalFolderList(MainActivity activity) {
        // Each folder becomes one two-line row. For example, "Jazz" with 12 songs and fetching on
        // gives "Jazz", a newline, " - 12 " plus the unit text, " · " and the lyrics-on text. A
        // count of 0 shows the empty text instead.
        activity.adapter.clear();
        for (LocalFolder folder : activity.localFolders) {
            String countText = folder.songCount > 0
                    ? " - " + folder.songCount + " " + AppStrings.t(activity, "songs_unit")
                    : " - " + AppStrings.t(activity, "empty");
            String lyricsText = AppStrings.t(activity, folder.fetchLyrics ? "lyrics_on" : "lyrics_off");
            activity.adapter.add(folder.name + "\n" + countText + " · " + lyricsText);
        }
        activity.adapter.notifyDataSetChanged();
        // Refreshes the title again so the header count matches the rows just added.
        activity.refreshLibraryChromeTitle();
    }

    static void openLocalFolder(MainActivity activity, int index) {
        // An index outside the list is ignored silently.
        if (index < 0 || index >= activity.localFolders.size()) {
            return;
        }
        LocalFolder folder = activity.localFolders.get(index);
        activity.currentLocalFolder = folder;
        // Switches the song view to this folder and clears any playlist id, so the songs title
        // resolves from LOCAL_FOLDER. Back then returns to the local music view.
        activity.currentPlaylistId = "";
        activity.currentSongViewContext = MainActivity.SongViewContext.LOCAL_FOLDER;
        activity.currentLocalSortMode = folder.sortMode == null ? SortMode.FILE_NAME : folder.sortMode;
        activity.backAction = () -> activity.showLocalMusic();
        activity.librarySection = MainActivity.LibrarySection.LOCAL_SONGS;
        activity.setBusy(true, AppStrings.t(activity, "loading_folder_named") + folder.name);
        activity.localFolderExecutor.execute(() -> {
            try {
                // Stored songs are tried first. Only an empty result triggers a full scan of the
                // folder uri. Both paths pass through mergeLocalFolderSongs.
                List<Song> loaded = mergeLocalFolderSongs(folder.uri, activity.libraryStore().loadLocalFolderSongs(folder.uri));
                if (loaded.isEmpty()) {
                    loaded = mergeLocalFolderSongs(folder.uri, LocalMusicScanner.scan(activity, Uri.parse(folder.uri)));
                }
                // The list is sorted, then saved, so a freshly scanned folder opens from the store
                // next time.
                applyLocalSort(activity, loaded, activity.currentLocalSortMode);
                activity.libraryStore().saveLocalFolderSongs(folder.uri, loaded);
                List<Song> finalSongs = loaded;
                activity.main.post(() -> {
                    updateLocalFolderCount(activity, folder.uri, finalSongs.size());
                    // Re-reads the folder from the list updated just above, so it carries the new
                    // count. Its sort mode wins when it has one.
                    activity.currentLocalFolder = getLocalFolder(activity, folder.uri);
                    activity.currentLocalSortMode = activity.currentLocalFolder == null || activity.currentLocalFolder.sortMode == null
                            ? activity.currentLocalSortMode
                            : activity.currentLocalFolder.sortMode;
                    activity.localSongs = finalSongs;
                    activity.showSongs(finalSongs, folder.name, false);
                    // Runs after showSongs. When a saved queue exists, it replaces the song lists
                    // with the same songs and starts the player.
                    restoreLocalFolderPlayback(activity, folder, finalSongs);
                });
            } catch (Exception e) {
                // Any failure goes back to the local music view, with the exception message added
                // to the busy text.
                activity.main.post(() -> {
                    activity.setBusy(false, AppStrings.t(activity, "failed_load_folder") + e.getMessage());
                    activity.showLocalMusic();
                });
            }
        });
    }

    static List<Song> mergeLocalFolderSongs(String folderUri, List<Song> scanned) {
        // Builds a new list and leaves the input as it was. Null input gives an empty list, and
        // null entries are dropped.
        List<Song> merged = new ArrayList<>();
        if (scanned == null) {
            return merged;
        }
        long now = System.currentTimeMillis();
        for (Song song : scanned) {
            if (song == null) {
                continue;
            }
            Song normalized = SongNameParser.normalizeSongFields(song);
            // Title and artist come from the normaliser; the other fields come from the original
            // song. Every song is stamped with this folder's uri. A song without a positive
            // addedAt gets now, so all such songs in one call share one timestamp.
            normalized = new Song(song.id, normalized.title, normalized.artist, song.album, song.suffix,
                    song.coverArt, song.sourceUri, folderUri, "", song.fileName, song.backendSource,
                    song.addedAt > 0 ? song.addedAt : now, song.playCount, song.lastPlayedAt);
            if (normalized.fileName == null || normalized.fileName.isEmpty()) {
                // An empty file name is replaced by the normalised title.
                normalized = normalized.withFileName(normalized.title);
            }
            if (normalized.addedAt <= 0) {
                normalized = normalized.withStats(now, normalized.playCount, normalized.lastPlayedAt);
            }
            merged.add(normalized);
        }
        return merged;
    }

    static void applyLocalSort(MainActivity activity, List<Song> songs, SortMode mode) {
        // Returns nothing, so callers rely on the list they pass being reordered. A null mode
        // sorts by FILE_NAME.
        SortCoordinator.sortSongsByMode(songs, mode == null ? SortMode.FILE_NAME : mode);
    }

    static void updateLocalFolderCount(MainActivity activity, String folderUri, int songCount) {
        // Replaces only the first entry whose uri matches, then assigns and saves the list. With
        // no match, nothing is assigned or saved.
        List<LocalFolder> folders = activity.loadAllLocalFolders();
        for (int i = 0; i < folders.size(); i++) {
            LocalFolder folder = folders.get(i);
            if (folderUri.equals(folder.uri)) {
                folders.set(i, folder.withSongCount(songCount));
                activity.localFolders = folders;
                activity.libraryStore().saveLocalFolders(folders);
                break;
            }
        }
    }

    static void restoreLocalFolderPlayback(MainActivity activity, LocalFolder folder, List<Song> loadedSongs) {
        // Does nothing without loaded songs or a saved, non-empty queue for this folder's uri.
        if (folder == null || loadedSongs == null || loadedSongs.isEmpty()) {
            return;
        }
        PlaybackStateStore.Snapshot savedQueue = activity.playbackStateStore().loadLocalFolder(folder.uri);
        if (savedQueue == null || savedQueue.queue == null || savedQueue.queue.isEmpty()) {
            return;
        }
        Song activeSong = null;
        int activeIndex = -1;
        // Looks for the saved current song by id in the freshly loaded list, so a reordered folder
        // still resumes the same track.
        for (int i = 0; i < loadedSongs.size(); i++) {
            Song song = loadedSongs.get(i);
            // The saved index is capped at the last saved entry and at 0. For example, index 7 with
            // 5 saved songs looks up entry 4, and index -1 entry 0.
            if (song != null && song.id != null && song.id.equals(savedQueue.queue.get(Math.max(0, Math.min(savedQueue.index, savedQueue.queue.size() - 1))).id)) {
                activeSong = song;
                activeIndex = i;
                break;
            }
        }
        // Saved song no longer in the folder: fall back to the saved position.
        if (activeSong == null) {
            if (savedQueue.index < 0 || savedQueue.index >= loadedSongs.size()) {
                return;
            }
            activeIndex = savedQueue.index;
            activeSong = loadedSongs.get(activeIndex);
        }
        // The queue, the visible songs and the song source all become the loaded list. Index, song
        // and resume position are set before startPlayer, and the saved playing flag decides
        // whether playback resumes.
        activity.playbackQueue.clear();
        activity.playbackQueue.addAll(loadedSongs);
        activity.setPlaybackQueueSource(activity.playbackQueue);
        activity.songs.clear();
        activity.songs.addAll(loadedSongs);
        activity.songSource.clear();
        activity.songSource.addAll(loadedSongs);
        activity.currentIndex = activeIndex;
        activity.currentSong = activeSong;
        activity.restoredPlaybackPosition = savedQueue.position;
        activity.updateCurrentSongUi();
        activity.startPlayer(activeIndex, savedQueue.playing);
    }

    static LocalFolder getLocalFolder(MainActivity activity, String folderUri) {
        // Linear search by uri that skips null entries and returns null when nothing matches.
        for (LocalFolder folder : activity.localFolders) {
            if (folder == null) {
                continue;
            }
            if (folderUri.equals(folder.uri)) {
                return folder;
            }
        }
        return null;
    }

    static void applyLocalFolderSettings(MainActivity activity, LocalFolder original, String newName, boolean fetchLyrics) {
        if (original == null) {
            return;
        }
        // A null or blank name keeps the old name; otherwise the name is trimmed, so "  Jazz " is
        // stored as "Jazz". Uri, count and sort mode are copied from the passed folder and are not
        // re-read from the store.
        String safeName = newName == null || newName.trim().isEmpty() ? original.name : newName.trim();
        LocalFolder updated = new LocalFolder(original.uri, safeName, fetchLyrics, original.songCount, original.sortMode);
        List<LocalFolder> folders = activity.loadAllLocalFolders();
        // Only the first uri match is replaced. With no match, the list is saved unchanged.
        for (int i = 0; i < folders.size(); i++) {
            if (original.uri.equals(folders.get(i).uri)) {
                folders.set(i, updated);
                break;
            }
        }
        activity.libraryStore().saveLocalFolders(folders);
        activity.localFolders = folders;
        // With fetching on, the folder's songs that were refused API lyrics may fetch them again.
        if (fetchLyrics) activity.lyricsCacheStore().unblockApiLyrics(activity.libraryStore().loadLocalFolderSongs(original.uri));
        if (activity.librarySection == MainActivity.LibrarySection.LOCAL_FOLDERS) {
            refreshLocalFolderList(activity);
        }
        // When this folder is open, its in-memory copy is swapped. If the current song belongs to
        // it, lyrics reload so the new setting applies at once.
        if (activity.currentLocalFolder != null && original.uri.equals(activity.currentLocalFolder.uri)) {
            activity.currentLocalFolder = updated;
            if (activity.currentSong != null && original.uri.equals(activity.currentSong.localFolderUri)) {
                activity.loadLyricsForSong(activity.currentSong);
            }
        }
        if (activity.librarySection == MainActivity.LibrarySection.LOCAL_SONGS && activity.currentLocalFolder != null && original.uri.equals(activity.currentLocalFolder.uri)) {
            activity.currentLocalSortMode = updated.sortMode;
        }
        activity.toast(AppStrings.t(activity, "folder_updated"));
    }

    static void rescanLocalFolder(MainActivity activity, int index) {
        rescanLocalFolder(activity, index, null);
    }

    /**
     * onRefreshComplete runs once on every exit path: bad index, blank uri, success and failure.
     * On the last two it runs on the main thread.
     */
    static void rescanLocalFolder(MainActivity activity, int index, Runnable onRefreshComplete) {
        if (index < 0 || index >= activity.localFolders.size()) {
            if (onRefreshComplete != null) {
                onRefreshComplete.run();
            }
            return;
        }
        LocalFolder folder = activity.localFolders.get(index);
        if (folder == null || folder.uri == null || folder.uri.isEmpty()) {
            if (onRefreshComplete != null) {
                onRefreshComplete.run();
            }
            return;
        }
        activity.setBusy(true, activity.refreshTaskAwareText(AppStrings.t(activity, "rescanning_folder") + folder.name));
        activity.localFolderExecutor.execute(() -> {
            try {
                Uri folderUri = Uri.parse(folder.uri);
                // Always a full scan, unlike openLocalFolder, which prefers stored songs. The sort
                // uses the sort mode captured when the rescan started.
                List<Song> scanned = LocalMusicScanner.scan(activity, folderUri);
                List<Song> merged = mergeLocalFolderSongs(folder.uri, scanned);
                applyLocalSort(activity, merged, folder.sortMode);
                activity.libraryStore().saveLocalFolderSongs(folder.uri, merged);
                // Reloads the stored list so that name, lyrics and sort-mode edits made meanwhile
                // are kept. Only the count comes from the scan.
                List<LocalFolder> folders = activity.loadAllLocalFolders();
                for (int i = 0; i < folders.size(); i++) {
                    LocalFolder current = folders.get(i);
                    if (current == null || !folder.uri.equals(current.uri)) {
                        continue;
                    }
                    folders.set(i, new LocalFolder(current.uri, current.name, current.fetchLyrics, merged.size(), current.sortMode));
                    break;
                }
                activity.libraryStore().saveLocalFolders(folders);
                activity.main.post(() -> {
                    // The song list is re-shown only if this folder is the one open, and it uses
                    // the name as now stored.
                    activity.localFolders = folders;
                    if (activity.librarySection == MainActivity.LibrarySection.LOCAL_FOLDERS) {
                        refreshLocalFolderList(activity);
                    }
                    if (activity.currentLocalFolder != null && folder.uri.equals(activity.currentLocalFolder.uri)) {
                        activity.currentLocalFolder = getLocalFolder(activity, folder.uri);
                        activity.localSongs = merged;
                        activity.showSongs(merged, activity.currentLocalFolder == null ? folder.name : activity.currentLocalFolder.name, false);
                    }
                    activity.setBusy(false, "");
                    activity.toast(AppStrings.t(activity, "rescanned") + folder.name);
                    if (onRefreshComplete != null) {
                        onRefreshComplete.run();
                    }
                });
            } catch (Exception e) {
                activity.main.post(() -> {
                    activity.setBusy(false, "");
                    // The failure toast adds the exception message after a colon.
                    activity.toast(AppStrings.t(activity, "rescan_failed") + ": " + e.getMessage());
                    if (onRefreshComplete != null) {
                        onRefreshComplete.run();
                    }
                });
            }
        });
    }

    static void deleteLocalFolder(MainActivity activity, int index) {
        if (index < 0 || index >= activity.localFolders.size()) {
            return;
        }
        // Removes the entry from memory first to learn its uri. The stored list is then reloaded
        // and every entry with that uri is dropped, walking backwards so removals don't shift
        // entries not yet checked.
        LocalFolder removed = activity.localFolders.remove(index);
        List<LocalFolder> folders = activity.loadAllLocalFolders();
        for (int i = folders.size() - 1; i >= 0; i--) {
            LocalFolder folder = folders.get(i);
            if (folder != null && removed.uri.equals(folder.uri)) {
                folders.remove(i);
            }
        }
        activity.libraryStore().saveLocalFolders(folders);
        activity.localFolders = folders;
        activity.libraryStore().removeLocalFolder(removed.uri);
        // Deleting the open folder returns to the local music view and skips the list refresh and
        // status text.
        if (activity.currentLocalFolder != null && removed.uri.equals(activity.currentLocalFolder.uri)) {
            activity.currentLocalFolder = null;
            activity.showLocalMusic();
            return;
        }
        if (activity.librarySection == MainActivity.LibrarySection.LOCAL_FOLDERS) {
            refreshLocalFolderList(activity);
        }
        activity.statusText.setText(AppStrings.t(activity, "deleted_folder_entry") + removed.name);
    }

    static void confirmDeleteLocalFolder(MainActivity activity, int index) {
        // The index is checked here and again in deleteLocalFolder when the user confirms, since
        // the list can change while the sheet is open.
        if (index < 0 || index >= activity.localFolders.size()) {
            return;
        }
        activity.showConfirmSheet(
                AppStrings.t(activity, "delete_folder"),
                AppStrings.t(activity, "delete_folder_message"),
                AppStrings.t(activity, "delete"),
                () -> deleteLocalFolder(activity, index)
        );
    }
}
