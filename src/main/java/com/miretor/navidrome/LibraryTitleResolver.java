/*
 * Builds the library header text from the activity's current library section and song-view
 * context. List sections add their item count in parentheses. Song views with no case of their
 * own, and the default branch, show a bare title. resolveSongsPageTitle supplies the title for
 * those song views and returns no count. Both methods only read activity state and change nothing.
 */
package com.miretor.navidrome;

final class LibraryTitleResolver {
    static String resolveLibraryChromeTitle(MainActivity activity) {
        String title;
        // Starts at -1 so that a branch which sets no count gives the bare title, because the
        // final check treats any negative count like showCount being false.
        int count = -1;
        boolean showCount = true;
        switch (activity.librarySection) {
            case LOCAL_FOLDERS:
                title = AppStrings.t(activity, "local_music");
                // A null folder list counts as 0, so the header still shows "(0)". The other
                // sections read their lists with no null check.
                count = activity.localFolders == null ? 0 : activity.localFolders.size();
                break;
            case ALBUMS:
                title = AppStrings.t(activity, "albums");
                count = activity.albums.size();
                break;
            case PLAYLISTS:
                title = AppStrings.t(activity, "playlists");
                count = activity.playlists.size();
                break;
            case QQ_PLAYLISTS:
                // A non-empty list title is used as it is; a null or empty one falls back to the
                // generic QQ text.
                title = activity.qqPlaylistListTitle != null && !activity.qqPlaylistListTitle.isEmpty()
                        ? activity.qqPlaylistListTitle
                        : AppStrings.t(activity, "qq_music");
                // Counts the same playlists list as the PLAYLISTS section.
                count = activity.playlists.size();
                break;
            case DISCOVERY:
                title = AppStrings.t(activity, "discovery");
                // In ARTISTS mode the count is the artist list; in every other discovery mode it
                // is the song list.
                count = activity.discoveryMode == MainActivity.DiscoveryMode.ARTISTS
                        ? activity.discoveryArtists.size()
                        : activity.songs.size();
                break;
            case SONGS:
                // Search results are checked before the song context, so a search shown over any
                // context gets the search title. A blank search title falls back to the literal
                // "Search".
                if (activity.isSearchResultsView()) {
                    title = activity.searchResultsTitle != null && !activity.searchResultsTitle.isEmpty()
                            ? activity.searchResultsTitle
                            : "Search";
                    count = activity.songs.size();
                } else if (activity.currentSongViewContext == MainActivity.SongViewContext.ALL_SONGS) {
                    title = AppStrings.t(activity, "songs");
                    count = activity.songs.size();
                } else if (activity.currentSongViewContext == MainActivity.SongViewContext.HISTORY) {
                    title = AppStrings.t(activity, "recently_played");
                    count = activity.songs.size();
                } else if (activity.currentSongViewContext == MainActivity.SongViewContext.QQ_MUSIC) {
                    title = activity.qqSongListTitle != null && !activity.qqSongListTitle.isEmpty()
                            ? activity.qqSongListTitle
                            : AppStrings.t(activity, "qq_music");
                    count = activity.songs.size();
                } else {
                    // Contexts without a branch here, such as PLAYLIST, DOWNLOADS or LOCAL_FOLDER,
                    // show only their page title. For example, a playlist named "Road" shows
                    // "Road" and not "Road (12)".
                    title = resolveSongsPageTitle(activity);
                    showCount = false;
                }
                break;
            default:
                // Keeps whatever text the header view already shows. The library text is used only
                // when the view does not exist yet.
                title = activity.libraryTitleText != null ? activity.libraryTitleText.getText().toString() : AppStrings.t(activity, "library");
                showCount = false;
                break;
        }
        if (!showCount || count < 0) {
            return title;
        }
        // For example, ALBUMS with 24 albums gives the albums text followed by " (24)".
        return title + " (" + count + ")";
    }

    static String resolveSongsPageTitle(MainActivity activity) {
        switch (activity.currentSongViewContext) {
            case PLAYLIST:
                // Takes the first playlist whose id matches and whose name is non-empty, skipping
                // null entries. A match with an empty name keeps the search going, so a later
                // entry with the same id can still supply the name. Without such a match, the
                // generic playlist text is returned.
                if (activity.currentPlaylistId != null && !activity.currentPlaylistId.isEmpty()) {
                    for (Playlist playlist : activity.playlists) {
                        if (playlist == null || !activity.currentPlaylistId.equals(playlist.id)) {
                            continue;
                        }
                        if (playlist.name != null && !playlist.name.isEmpty()) {
                            return playlist.name;
                        }
                    }
                }
                return AppStrings.t(activity, "playlist");
            case DOWNLOADS:
                return AppStrings.t(activity, "downloads");
            case CACHED:
                return AppStrings.t(activity, "cache_manager_title");
            case LOCAL_FOLDER:
                // Uses the open folder's name when it has one, otherwise the generic local folder
                // text.
                return activity.currentLocalFolder != null && activity.currentLocalFolder.name != null && !activity.currentLocalFolder.name.isEmpty()
                        ? activity.currentLocalFolder.name
                        : AppStrings.t(activity, "local_folder");
            case HISTORY:
                return AppStrings.t(activity, "recently_played");
            case DISCOVERY:
                return AppStrings.t(activity, "discovery");
            case QQ_MUSIC:
                return activity.qqSongListTitle != null && !activity.qqSongListTitle.isEmpty()
                        ? activity.qqSongListTitle
                        : AppStrings.t(activity, "qq_music");
            case QUEUE:
                return AppStrings.t(activity, "queue");
            // ALL_SONGS and any context not listed above both get the songs text.
            case ALL_SONGS:
            default:
                return AppStrings.t(activity, "songs");
        }
    }
}
