/*
 * Drives the QQ Music screens of the library: the hot, chart and radio lists, and the song list of
 * one chosen playlist. Each list screen first shows what the library store cached for its scope.
 * It then fetches fresh data on a background task and saves it, and on the main thread it redraws
 * only if the activity still shows that same source. Opening a playlist shows cached, merged and
 * sorted songs at once, then replaces them with fetched ones, and the activity's playlistLoadToken
 * lets only the newest load change the screen. Failures keep cached content with an offline note,
 * or show an error when nothing is cached.
 */
package com.miretor.navidrome;

import java.util.ArrayList;
import java.util.List;

final class QQMusicLibraryNavigator {
    /**
     * Keys under which each list is saved in and loaded from the library store.
     */
    private static final String HOT_SCOPE = "qq_hot";
    private static final String CHART_SCOPE = "qq_charts";
    private static final String RADIO_SCOPE = "qq_radio";

    /**
     * Shows the cached hot list at once, then refreshes it from the API; the source tag
     * "qqmusic:hot" is what later callbacks compare against.
     */
    static void showHot(MainActivity activity) {
        String title = AppStrings.t(activity, "qq_hot");
        showQQPlaylists(activity, title, HOT_SCOPE, "qqmusic:hot");
        activity.runAsync(() -> {
            try {
                List<QQMusicApiClient.QQPlaylist> source = activity.qqMusicClient().hotPlaylists();
                // Each id gets a prefix, e.g. list id 123 becomes "qqhot:123", and every playlist
                // carries backend "qqmusic:hot".
                List<Playlist> playlists = toPlaylists(source, "qqhot:", "qqmusic:hot");
                // Saving happens before the screen check, so a fresh list is cached for the next
                // visit even if the user has already left.
                activity.libraryStore().savePlaylists(HOT_SCOPE, playlists);
                activity.postMain(() -> {
                    // The user may have switched section or list during the fetch; the result is
                    // then only saved, and the busy state is left to the newer screen.
                    if (activity.librarySection == MainActivity.LibrarySection.QQ_PLAYLISTS
                            && "qqmusic:hot".equals(activity.qqPlaylistListSource)) {
                        activity.showQQPlaylistList(playlists, title, "qqmusic:hot");
                        activity.setBusy(false, "");
                    }
                });
            } catch (Exception error) {
                activity.postMain(() -> {
                    // A failure that arrives after the user has left this list leaves that screen
                    // alone.
                    if (activity.librarySection != MainActivity.LibrarySection.QQ_PLAYLISTS || !"qqmusic:hot".equals(activity.qqPlaylistListSource)) return;
                    // An empty activity list means no cached rows are on screen, so the error text
                    // is shown; otherwise the cached rows stay and the status reads offline.
                    if (activity.playlists.isEmpty()) {
                        activity.setBusy(false, title + " " + AppStrings.t(activity, "unavailable") + ": " + error.getMessage());
                    } else {
                        activity.setBusy(false, "");
                        activity.statusText.setText(AppStrings.t(activity, "offline") + " " + title);
                    }
                });
            }
        });
    }

    /**
     * Same flow as showHot, with scope "qq_charts", id prefix "qqchart:" and source
     * "qqmusic:chart".
     */
    static void showCharts(MainActivity activity) {
        String title = AppStrings.t(activity, "qq_charts");
        showQQPlaylists(activity, title, CHART_SCOPE, "qqmusic:chart");
        activity.runAsync(() -> {
            try {
                List<QQMusicApiClient.QQPlaylist> source = activity.qqMusicClient().topLists();
                List<Playlist> playlists = toPlaylists(source, "qqchart:", "qqmusic:chart");
                activity.libraryStore().savePlaylists(CHART_SCOPE, playlists);
                activity.postMain(() -> {
                    if (activity.librarySection == MainActivity.LibrarySection.QQ_PLAYLISTS
                            && "qqmusic:chart".equals(activity.qqPlaylistListSource)) {
                        activity.showQQPlaylistList(playlists, title, "qqmusic:chart");
                        activity.setBusy(false, "");
                    }
                });
            } catch (Exception error) {
                activity.postMain(() -> {
                    if (activity.librarySection != MainActivity.LibrarySection.QQ_PLAYLISTS || !"qqmusic:chart".equals(activity.qqPlaylistListSource)) return;
                    if (activity.playlists.isEmpty()) {
                        activity.setBusy(false, title + " " + AppStrings.t(activity, "unavailable") + ": " + error.getMessage());
                    } else {
                        activity.setBusy(false, "");
                        activity.statusText.setText(AppStrings.t(activity, "offline") + " " + title);
                    }
                });
            }
        });
    }

    /**
     * Same flow as showHot, with scope "qq_radio", id prefix "qqradio:" and source
     * "qqmusic:radio", fed by the radio station list.
     */
    static void showRadio(MainActivity activity) {
        String title = AppStrings.t(activity, "qq_radio");
        showQQPlaylists(activity, title, RADIO_SCOPE, "qqmusic:radio");
        activity.runAsync(() -> {
            try {
                List<QQMusicApiClient.QQPlaylist> source = activity.qqMusicClient().radioStations();
                List<Playlist> playlists = toPlaylists(source, "qqradio:", "qqmusic:radio");
                activity.libraryStore().savePlaylists(RADIO_SCOPE, playlists);
                activity.postMain(() -> {
                    if (activity.librarySection == MainActivity.LibrarySection.QQ_PLAYLISTS
                            && "qqmusic:radio".equals(activity.qqPlaylistListSource)) {
                        activity.showQQPlaylistList(playlists, title, "qqmusic:radio");
                        activity.setBusy(false, "");
                    }
                });
            } catch (Exception error) {
                activity.postMain(() -> {
                    if (activity.librarySection != MainActivity.LibrarySection.QQ_PLAYLISTS || !"qqmusic:radio".equals(activity.qqPlaylistListSource)) return;
                    if (activity.playlists.isEmpty()) {
                        activity.setBusy(false, title + " " + AppStrings.t(activity, "unavailable") + ": " + error.getMessage());
                    } else {
                        activity.setBusy(false, "");
                        activity.statusText.setText(AppStrings.t(activity, "offline") + " " + title);
                    }
                });
            }
        });
    }

    /**
     * Treats the playlist as not opened from the all-playlists view, so back returns to its own QQ
     * list.
     */
    static void openPlaylist(MainActivity activity, Playlist playlist, Runnable done) {
        openPlaylist(activity, playlist, done, false);
    }

    static void openPlaylist(MainActivity activity, Playlist playlist, Runnable done, boolean fromAllPlaylists) {
        // Every return path and every posted callback runs done when it is non-null, so the caller
        // always learns the open has finished.
        if (playlist == null) {
            if (done != null) done.run();
            return;
        }
        // Radio playlists load without a cookie; any other kind needs one, so the user is sent to
        // the API dialog instead.
        if (!QQMusicApiClient.isQQRadioPlaylist(playlist) && !activity.qqMusicClient().hasCookie()) {
            activity.toast(AppStrings.t(activity, "qq_cookie_required"));
            activity.showQQMusicApiDialog();
            if (done != null) done.run();
            return;
        }
        // Raising the token marks this as the newest load; callbacks of earlier loads see a
        // different value and skip drawing.
        int token = ++activity.playlistLoadToken;
        // Back leads to all playlists when opened from there, otherwise to the QQ list matching
        // the playlist kind, with all playlists as the fallback.
        activity.backAction = fromAllPlaylists ? activity::showPlaylists
                : QQMusicApiClient.isQQChartPlaylist(playlist) ? activity::showQQCharts
                : QQMusicApiClient.isQQHotPlaylist(playlist) ? activity::showQQHotPlaylists
                : QQMusicApiClient.isQQRadioPlaylist(playlist) ? activity::showQQRadio
                : activity::showPlaylists;
        activity.librarySection = MainActivity.LibrarySection.SONGS;
        activity.currentSongViewContext = MainActivity.SongViewContext.QQ_MUSIC;
        activity.currentPlaylistId = playlist.id;
        activity.currentPlaylistCachedOnly = activity.libraryStore().loadPlaylistCachedOnly(playlist.id);
        // Uses the stored sort mode, with TITLE as the default passed to fromString; saving it
        // back stores that default on a first open.
        activity.currentPlaylistSortMode = SortMode.fromString(activity.libraryStore().loadPlaylistSortMode(playlist.id), SortMode.TITLE);
        activity.libraryStore().savePlaylistSortMode(playlist.id, activity.currentPlaylistSortMode);
        // Cached songs go through the same merge and sort as fetched ones, so the list does not
        // reorder when fresh data arrives.
        List<Song> cached = PlaylistSongMerger.merge(activity, playlist.id, activity.libraryStore().loadPlaylistSongs(playlist.backendSource, playlist.id), playlist.backendSource);
        activity.applyPlaylistSort(cached, activity.currentPlaylistSortMode);
        if (!cached.isEmpty()) activity.showSongs(cached, playlist.name, true);
        else activity.showSongs(new ArrayList<>(), playlist.name, true);
        activity.setBusy(true, AppStrings.t(activity, "loading_qq_playlist"));

        activity.runAsync(() -> {
            try {
                String sourceId = QQMusicApiClient.qqPlaylistApiId(playlist);
                // Endpoint is chosen by kind: radio first, then chart, then an ordinary playlist.
                List<Song> fetched = QQMusicApiClient.isQQRadioPlaylist(playlist)
                        ? activity.qqMusicClient().radioSongs(sourceId, playlist.id)
                        : QQMusicApiClient.isQQChartPlaylist(playlist)
                        ? activity.qqMusicClient().topListSongs(sourceId, playlist.id)
                        : activity.qqMusicClient().playlistSongs(sourceId, playlist.id);
                List<Song> songs = PlaylistSongMerger.merge(activity, playlist.id, fetched, playlist.backendSource);
                activity.applyPlaylistSort(songs, activity.currentPlaylistSortMode);
                // Saved regardless of the token, so a later open finds these songs cached.
                activity.libraryStore().savePlaylistSongs(playlist.backendSource, playlist.id, songs);
                activity.postMain(() -> {
                    // A newer load has started; drawing is skipped but done still runs.
                    if (token != activity.playlistLoadToken) {
                        if (done != null) done.run();
                        return;
                    }
                    activity.showSongs(songs, playlist.name, true);
                    activity.setBusy(false, "");
                    if (done != null) done.run();
                });
            } catch (Exception error) {
                activity.postMain(() -> {
                    if (token == activity.playlistLoadToken) {
                        // With cached songs on screen the busy text is cleared and an offline note
                        // is shown; with none, the error message is shown.
                        activity.setBusy(false, cached.isEmpty()
                                ? AppStrings.t(activity, "qq_playlist_failed") + ": " + error.getMessage()
                                : "");
                        if (!cached.isEmpty()) {
                            activity.statusText.setText(AppStrings.t(activity, "offline_qq_playlist"));
                        }
                    }
                    if (done != null) done.run();
                });
            }
        });
    }

    /**
     * Cancels pending playlist requests, then shows the cached list; busy is set only when nothing
     * is cached, with text such as "<loading> <title>...".
     */
    private static void showQQPlaylists(MainActivity activity, String title, String scope, String source) {
        activity.cancelPlaylistRequests();
        List<Playlist> cached = activity.libraryStore().loadPlaylists(scope);
        activity.showQQPlaylistList(cached, title, source);
        activity.setBusy(cached.isEmpty(), cached.isEmpty() ? AppStrings.t(activity, "loading") + " " + title + "..." : "");
    }

    /**
     * Null source gives an empty list; null entries and entries with a null or empty id are
     * skipped.
     */
    static List<Playlist> toPlaylists(List<QQMusicApiClient.QQPlaylist> source, String prefix, String backend) {
        List<Playlist> result = new ArrayList<>();
        if (source == null) {
            return result;
        }
        for (QQMusicApiClient.QQPlaylist playlist : source) {
            if (playlist == null || playlist.id == null || playlist.id.isEmpty()) {
                continue;
            }
            // Clamps the long listen count into int range: 3000000000 becomes 2147483647, and -5
            // becomes 0.
            int count = playlist.listenCount > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.max(0L, playlist.listenCount);
            result.add(new Playlist(prefix + playlist.id, playlist.name, count, backend));
        }
        return result;
    }

    /**
     * Holds only static helpers and is never instantiated.
     */
    private QQMusicLibraryNavigator() {}
}
