/*
 * Captures the activity's section, the song, album and playlist snapshots, the title, the song
 * view flags, the sort modes, the query, the local folder and backAction into locals. It returns a
 * Runnable that writes them back and reopens the matching view. Because everything is copied when
 * build runs, the action restores the state as it was at capture, whatever changes afterwards.
 * Callers therefore have to call build before they overwrite that state, as showCachedSongs does.
 */
package com.miretor.navidrome;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

// CurrentSongListReturnActionFactory snapshots the visible song list state so detail pages
// can return to the exact previous list.
final class CurrentSongListReturnActionFactory {
    private CurrentSongListReturnActionFactory() {
    }

    static Runnable build(MainActivity activity) {
        MainActivity.LibrarySection previousSection = activity.librarySection;
        List<Song> previousSongs = activity.snapshotCurrentSongSource();
        List<Album> previousAlbums = activity.snapshotAlbums();
        List<Playlist> previousPlaylists = activity.snapshotPlaylists();
        // Falls back to "Songs" when the title view is missing or empty.
        String previousTitle = activity.libraryTitleText != null && !TextUtils.isEmpty(activity.libraryTitleText.getText())
                ? activity.libraryTitleText.getText().toString()
                : "Songs";
        MainActivity.SongViewContext previousSongContext = activity.currentSongViewContext;
        String previousPlaylistId = activity.currentPlaylistId;
        boolean previousShowingPlaylistSongs = activity.showingPlaylistSongs;
        boolean previousAllSongsCachedOnly = activity.currentAllSongsCachedOnly;
        boolean previousPlaylistCachedOnly = activity.currentPlaylistCachedOnly;
        boolean previousShowingCachedOnly = activity.showingCachedOnly;
        SortMode previousLocalSort = activity.currentLocalSortMode;
        SortMode previousAllSongsSort = activity.currentAllSongsSortMode;
        SortMode previousPlaylistSort = activity.currentPlaylistSortMode;
        String previousSongQuery = activity.currentSongQuery;
        LocalFolder previousLocalFolder = activity.currentLocalFolder;
        Runnable previousAction = activity.backAction;

        return () -> {
            activity.currentSongViewContext = previousSongContext;
            activity.currentPlaylistId = previousPlaylistId;
            activity.currentAllSongsCachedOnly = previousAllSongsCachedOnly;
            activity.currentPlaylistCachedOnly = previousPlaylistCachedOnly;
            activity.showingCachedOnly = previousShowingCachedOnly;
            activity.currentLocalSortMode = previousLocalSort;
            activity.currentAllSongsSortMode = previousAllSongsSort;
            activity.currentPlaylistSortMode = previousPlaylistSort;
            activity.currentSongQuery = previousSongQuery;
            activity.currentLocalFolder = previousLocalFolder;
            // Fields are restored before any show method runs, so the reopened view sees the
            // earlier flags and sort modes. Restoring backAction continues the back chain to the
            // screen before that.
            activity.backAction = previousAction;
            switch (previousSection) {
                case HOME:
                    activity.showHome();
                    break;
                case ALBUMS:
                    // albumLoadToken is read when the action runs, not when it was captured.
                    activity.showAlbumList(new ArrayList<>(previousAlbums), previousTitle, activity.albumLoadToken);
                    break;
                case PLAYLISTS:
                    activity.showPlaylistList(new ArrayList<>(previousPlaylists), previousTitle);
                    break;
                case LOCAL_FOLDERS:
                    // Local folders have no show method here, so that view is rebuilt inline:
                    // section, chrome, home views, folder list, then page 0.
                    activity.librarySection = MainActivity.LibrarySection.LOCAL_FOLDERS;
                    activity.updateLibraryChrome(previousTitle);
                    activity.showHomeViews();
                    activity.refreshLocalFolderList();
                    activity.showPage(0);
                    break;
                case SONGS:
                default:
                    // Fresh copies are passed, so the reopened view never holds the captured list
                    // and the action can run more than once with the same contents.
                    activity.showSongs(new ArrayList<>(previousSongs), previousTitle, previousShowingPlaylistSongs);
                    break;
            }
        };
    }
}
