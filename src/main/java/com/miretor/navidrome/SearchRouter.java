/*
 * Routes a search query either to an in-place filter of the list on screen or to a song search
 * across the server library and QQ Music. Song searches run on activity.executor and post their
 * results back through activity.main, so list and view-state changes happen there. The first
 * result set stores shared fields (searchResultsQuery, searchQQNextPage, searchQQHasMore,
 * searchQQLoading). loadNextSearchPage later reads these to fetch more fixed-size QQ Music pages
 * and append songs whose ids are not yet listed. Server song searches first filter the locally
 * loaded discovery songs and query the Subsonic search3 endpoint only when nothing matches.
 */
package com.miretor.navidrome;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class SearchRouter {
    /**
     * Upper bound on songs asked of search3 per query, sent as songCount with artist and album
     * counts set to zero.
     */
    private static final int SERVER_SEARCH_LIMIT = 500;
    /**
     * Songs per QQ Music page; a page holding at least this many songs is taken as a sign that
     * another page may exist.
     */
    private static final int QQ_SEARCH_PAGE_SIZE = 50;

    /**
     * Default entry point: searches server songs only, without QQ Music.
     */
    static void search(MainActivity activity, String query) {
        search(activity, query, true, false);
    }

    static void search(MainActivity activity, String query, boolean includeServerSongs, boolean includeQQMusic) {
        // With neither source chosen nothing is searched and the user is only prompted to pick
        // one.
        if (!includeServerSongs && !includeQQMusic) {
            activity.toast(AppStrings.t(activity, "select_search_source"));
            return;
        }
        // An empty query clears the song filter in the Discovery, Songs and Local Songs views
        // instead of searching; any other section only asks for a keyword.
        if (query.isEmpty()) {
            if (activity.librarySection == MainActivity.LibrarySection.DISCOVERY) {
                activity.currentSongQuery = "";
                activity.refreshDiscoveryView();
                return;
            }
            if (activity.librarySection == MainActivity.LibrarySection.SONGS || activity.librarySection == MainActivity.LibrarySection.LOCAL_SONGS) {
                activity.currentSongQuery = "";
                activity.rebuildSongView();
                // The count is read from activity.songs after the rebuild, so it reflects the
                // unfiltered view.
                activity.setBusy(false, AppStrings.t(activity, "found") + " " + activity.songs.size() + " " + AppStrings.t(activity, "songs_unit"));
                return;
            }
            activity.toast(AppStrings.t(activity, "type_search_keyword"));
            return;
        }
        // Lowercased with Locale.US so matching does not depend on the device language; the raw
        // query is still used for server and QQ requests and for labels.
        String needle = query.toLowerCase(Locale.US);
        // A server-only search on Albums, Playlists, Folders or Discovery filters that list below;
        // any other search lists songs from the chosen sources.
        boolean filtersList = !includeQQMusic && (activity.librarySection == MainActivity.LibrarySection.ALBUMS
                || activity.librarySection == MainActivity.LibrarySection.PLAYLISTS
                || activity.librarySection == MainActivity.LibrarySection.LOCAL_FOLDERS
                || activity.librarySection == MainActivity.LibrarySection.DISCOVERY);
        // Any search that includes QQ Music, and a server search from a section not listed above,
        // goes to the asynchronous song search.
        if (!filtersList) {
            searchSongSources(activity, query, needle, includeServerSongs, includeQQMusic);
            return;
        }
        if (activity.librarySection == MainActivity.LibrarySection.HOME) {
            searchFromHome(activity, query, needle);
            return;
        }
        // Albums match on name or artist. The filtered result replaces activity.albums in place,
        // so a second search narrows the already narrowed list.
        if (activity.librarySection == MainActivity.LibrarySection.ALBUMS) {
            List<Album> filtered = new ArrayList<>();
            for (Album a : activity.albums) {
                if (activity.contains(a.name, needle) || activity.contains(a.artist, needle)) filtered.add(a);
            }
            activity.albums.clear();
            activity.albums.addAll(filtered);
            activity.refreshAlbumList();
            activity.setBusy(false, AppStrings.t(activity, "found") + " " + filtered.size() + " " + AppStrings.t(activity, "albums_unit"));
            return;
        }
        // Playlists match on name only and are replaced in place, like albums.
        if (activity.librarySection == MainActivity.LibrarySection.PLAYLISTS) {
            List<Playlist> filtered = new ArrayList<>();
            for (Playlist p : activity.playlists) if (activity.contains(p.name, needle)) filtered.add(p);
            activity.playlists.clear();
            activity.playlists.addAll(filtered);
            activity.refreshPlaylistList();
            activity.setBusy(false, AppStrings.t(activity, "found") + " " + filtered.size() + " " + AppStrings.t(activity, "playlists_unit"));
            return;
        }
        if (activity.librarySection == MainActivity.LibrarySection.LOCAL_FOLDERS) {
            List<LocalFolder> filtered = new ArrayList<>();
            for (LocalFolder f : activity.localFolders) if (activity.contains(f.name, needle)) filtered.add(f);
            // Folders are swapped for a new list object rather than cleared and refilled.
            activity.localFolders = filtered;
            activity.refreshLocalFolderList();
            activity.setBusy(false, AppStrings.t(activity, "found") + " " + filtered.size() + " " + AppStrings.t(activity, "folders_unit"));
            return;
        }
        if (activity.librarySection == MainActivity.LibrarySection.DISCOVERY) {
            // Discovery keeps its source list and just stores the lowercased needle before
            // redrawing.
            activity.currentSongQuery = needle;
            activity.refreshDiscoveryView();
            return;
        }
        if (activity.librarySection == MainActivity.LibrarySection.SONGS || activity.librarySection == MainActivity.LibrarySection.LOCAL_SONGS) {
            activity.currentSongQuery = needle;
            activity.rebuildSongView();
            activity.setBusy(false, AppStrings.t(activity, "found") + " " + activity.songs.size() + " " + AppStrings.t(activity, "songs_unit"));
            return;
        }
        List<Song> matches = new ArrayList<>();
        List<Song> discoverySongs = loadDiscoverySourceSongs(activity);
        for (Song s : discoverySongs) {
            if (s != null && (activity.contains(s.title, needle)
                    || activity.contains(s.artist, needle)
                    || activity.contains(s.album, needle)
                    || activity.contains(s.fileName, needle))) {
                matches.add(s);
            }
        }
        activity.librarySection = MainActivity.LibrarySection.SONGS;
        activity.currentSongViewContext = MainActivity.SongViewContext.ALL_SONGS;
        activity.currentSongQuery = needle;
        activity.backAction = () -> activity.showHome();
        activity.showSongs(matches, matches.isEmpty()
                ? AppStrings.t(activity, "no_songs_found_for") + "\"" + query + "\""
                : AppStrings.t(activity, "search_prefix") + matches.size() + " " + AppStrings.t(activity, "songs_unit"), false);
    }

    /**
     * Runs the chosen lookups on the executor; both lists start empty so a skipped or failed
     * source adds nothing, and the outcome is handed to the UI thread for display.
     */
    private static void searchSongSources(MainActivity activity, String query, String needle, boolean includeServerSongs, boolean includeQQMusic) {
        activity.setBusy(true, AppStrings.t(activity, "searching"));
        activity.executor.execute(() -> {
            List<Song> serverSongs = new ArrayList<>();
            List<Song> qqSongs = new ArrayList<>();
            if (includeServerSongs) {
                // The locally loaded songs are tried first; the network search3 call happens only
                // when none of them match.
                serverSongs = filterSongsByNeedle(loadDiscoverySourceSongs(activity), needle, activity);
                if (serverSongs.isEmpty()) serverSongs = searchServerSongs(activity, query);
            }
            String qqError = "";
            if (includeQQMusic) {
                // Without a cookie QQ Music is not queried at all, and the message becomes the
                // error shown with the results.
                if (!activity.qqMusicClient().hasCookie()) {
                    qqError = AppStrings.t(activity, "qq_cookie_required");
                } else {
                    try {
                        // Always page 1; further pages come only from loadNextSearchPage.
                        qqSongs = activity.qqMusicClient().search(query, 1, QQ_SEARCH_PAGE_SIZE);
                    } catch (Exception ex) {
                        // A failure leaves qqSongs empty and turns the exception message, if there
                        // is one, into the error text, while server results are still shown.
                        qqError = ex.getMessage() == null || ex.getMessage().isEmpty()
                                ? AppStrings.t(activity, "qq_music_search_failed")
                                : AppStrings.t(activity, "qq_music_search_failed") + ": " + ex.getMessage();
                        AppLog.w("MiretorPlayer", "QQ Music search failed", ex);
                    }
                }
            }
            // Copied into final locals because the posted lambda may only capture effectively
            // final variables, and these three are reassigned above.
            List<Song> finalServerSongs = serverSongs;
            List<Song> finalQqSongs = qqSongs;
            String finalQqError = qqError;
            activity.main.post(() -> showSongSourceResults(activity, query, includeServerSongs, includeQQMusic, finalServerSongs, finalQqSongs, finalQqError));
        });
    }

    /**
     * Puts server songs ahead of QQ songs and resets the song view for a fresh result list. It
     * also stores the query, sources and paging state that loadNextSearchPage depends on.
     */
    private static void showSongSourceResults(MainActivity activity, String query, boolean includeServerSongs, boolean includeQQMusic, List<Song> serverSongs, List<Song> qqSongs, String qqError) {
        List<Song> merged = new ArrayList<>();
        if (includeServerSongs && serverSongs != null) merged.addAll(serverSongs);
        if (includeQQMusic && qqSongs != null) merged.addAll(qqSongs);
        String status;
        int serverCount = serverSongs == null ? 0 : serverSongs.size();
        int qqCount = qqSongs == null ? 0 : qqSongs.size();
        String label;
        // Combined and server-only searches set the same view state and differ from the QQ-only
        // branch, which enters the QQ Music songs state and uses the QQ label.
        if (includeServerSongs && includeQQMusic) {
            label = AppStrings.t(activity, "search_prefix") + query;
            activity.librarySection = MainActivity.LibrarySection.SONGS;
            activity.currentSongViewContext = MainActivity.SongViewContext.ALL_SONGS;
            activity.currentSongQuery = "";
            activity.backAction = () -> activity.showHome();
        } else if (includeQQMusic) {
            label = AppStrings.t(activity, "qq_search_prefix") + query;
            activity.enterQQMusicSongsState();
            activity.backAction = () -> activity.showHome();
        } else {
            label = AppStrings.t(activity, "search_prefix") + query;
            activity.librarySection = MainActivity.LibrarySection.SONGS;
            activity.currentSongViewContext = MainActivity.SongViewContext.ALL_SONGS;
            activity.currentSongQuery = "";
            activity.backAction = () -> activity.showHome();
        }
        // Drops any source filter and cached-only setting left from the previous view.
        activity.songSourceFilterAllSelected = true;
        activity.songSourceFilter.clear();
        activity.currentAllSongsCachedOnly = false;
        activity.searchResultsQuery = query;
        activity.searchResultsIncludeServers = includeServerSongs;
        activity.searchResultsIncludeQQMusic = includeQQMusic;
        // Page 1 is already shown, so paging resumes at 2.
        activity.searchQQNextPage = 2;
        activity.searchQQLoading = false;
        // Further QQ pages are expected only when page 1 came back full, e.g. 50 songs gives true,
        // 37 gives false, and any error or a server-only search gives false.
        activity.searchQQHasMore = includeQQMusic && qqError.isEmpty() && qqSongs != null && qqSongs.size() >= QQ_SEARCH_PAGE_SIZE;
        activity.showSearchResults(merged, merged.isEmpty()
                ? AppStrings.t(activity, "no_songs_found_for") + "\"" + query + "\""
                : label);
        status = finalStatus(activity, includeQQMusic, qqError, merged.size());
        activity.setBusy(false, status);
        // The QQ error is toasted only when nothing at all is listed; otherwise it appears solely
        // as the status text.
        if (merged.isEmpty() && includeQQMusic && qqError != null && !qqError.isEmpty()) activity.toast(qqError);
    }

    /**
     * A QQ error replaces the found count in the status, even when server songs were found.
     */
    private static String finalStatus(MainActivity activity, boolean includeQQMusic, String qqError, int total) {
        if (includeQQMusic && qqError != null && !qqError.isEmpty()) return qqError;
        return AppStrings.t(activity, "found") + " " + total + " " + AppStrings.t(activity, "songs_unit");
    }

    /**
     * Uses the same local-first, then search3, lookup as the server part of searchSongSources.
     * Results go through showSongs with the needle kept as currentSongQuery, and the QQ paging
     * fields are left untouched.
     */
    private static void searchFromHome(MainActivity activity, String query, String needle) {
        activity.setBusy(true, AppStrings.t(activity, "searching"));
        activity.executor.execute(() -> {
            List<Song> cached = filterSongsByNeedle(loadDiscoverySourceSongs(activity), needle, activity);
            List<Song> results = cached.isEmpty() ? searchServerSongs(activity, query) : cached;
            activity.main.post(() -> {
                activity.librarySection = MainActivity.LibrarySection.SONGS;
                activity.currentSongViewContext = MainActivity.SongViewContext.ALL_SONGS;
                activity.currentSongQuery = needle;
                activity.backAction = () -> activity.showHome();
                activity.showSongs(results, results.isEmpty()
                        ? AppStrings.t(activity, "no_songs_found_for") + "\"" + query + "\""
                        : AppStrings.t(activity, "search_prefix") + results.size() + " " + AppStrings.t(activity, "songs_unit"), false);
            });
        });
    }

    /**
     * Keeps non-null songs whose title, artist, album or file name contains the needle according
     * to activity.contains; a null list or needle yields an empty list.
     */
    private static List<Song> filterSongsByNeedle(List<Song> songs, String needle, MainActivity activity) {
        List<Song> out = new ArrayList<>();
        if (songs == null || needle == null) return out;
        for (Song s : songs) {
            if (s != null && (activity.contains(s.title, needle)
                    || activity.contains(s.artist, needle)
                    || activity.contains(s.album, needle)
                    || activity.contains(s.fileName, needle))) {
                out.add(s);
            }
        }
        return out;
    }

    /**
     * Any exception, including a response without subsonic-response, is logged, and the list is
     * returned as far as it was filled, usually empty.
     */
    private static List<Song> searchServerSongs(MainActivity activity, String query) {
        List<Song> songs = new ArrayList<>();
        try {
            JSONObject resp = activity.getJson("/rest/search3.view", "&query=" + activity.enc(query) + "&artistCount=0&albumCount=0&songCount=" + SERVER_SEARCH_LIMIT);
            JSONObject result = resp.getJSONObject("subsonic-response").optJSONObject("searchResult3");
            // A response with no searchResult3 counts as zero matches.
            if (result == null) return songs;
            Object node = result.opt("song");
            // A single match can arrive as a bare object instead of an array, so it is wrapped in
            // a one-element array before parsing.
            JSONArray arr = node instanceof JSONArray ? (JSONArray) node : null;
            if (arr == null && node instanceof JSONObject) {
                arr = new JSONArray();
                arr.put(node);
            }
            if (arr != null) {
                songs.addAll(LibraryJson.parseSongs(arr));
                activity.tagSongs(songs);
            }
        } catch (Exception e) {
            AppLog.w("MiretorPlayer", "Search failed", e);
        }
        return songs;
    }

    private static List<Song> loadDiscoverySourceSongs(MainActivity activity) {
        return activity.loadDiscoverySourceSongs();
    }

    /**
     * Fetches the next QQ Music page for the results view on screen. It returns at once unless QQ
     * Music is included, more pages are expected and no load is running. Setting searchQQLoading
     * before the background call blocks repeated triggers until appendQQSearchPage or the error
     * path clears it.
     */
    static void loadNextSearchPage(MainActivity activity) {
        if (activity == null || !activity.isSearchResultsView()) return;
        if (!activity.searchResultsIncludeQQMusic || !activity.searchQQHasMore || activity.searchQQLoading) return;
        String query = activity.searchResultsQuery == null ? "" : activity.searchResultsQuery.trim();
        // A blank stored query ends paging for this result set.
        if (query.isEmpty()) {
            activity.searchQQHasMore = false;
            return;
        }
        // Never asks for page 1 again, even if searchQQNextPage holds a lower value.
        final int page = Math.max(2, activity.searchQQNextPage);
        activity.searchQQLoading = true;
        activity.setBusy(true, "Loading more QQ Music...");
        activity.executor.execute(() -> {
            try {
                List<Song> more = activity.qqMusicClient().search(query, page, QQ_SEARCH_PAGE_SIZE);
                // A page for a query that a newer search has replaced is dropped.
                activity.main.post(() -> { if (query.equals(activity.searchResultsQuery.trim())) appendQQSearchPage(activity, page, more); });
            } catch (Exception ex) {
                activity.main.post(() -> {
                    // Errors for a query that a newer search replaced are ignored. Otherwise
                    // paging stops and the message becomes the status.
                    if (!query.equals(activity.searchResultsQuery.trim())) return;
                    activity.searchQQLoading = false;
                    activity.searchQQHasMore = false;
                    activity.setBusy(false, "QQ Music search failed: " + (ex.getMessage() == null ? "" : ex.getMessage()));
                });
            }
        });
    }

    /**
     * If the user has left the results view, the page is discarded and only the loading flag is
     * cleared.
     */
    private static void appendQQSearchPage(MainActivity activity, int page, List<Song> more) {
        if (!activity.isSearchResultsView()) {
            activity.searchQQLoading = false;
            return;
        }
        int added = 0;
        // Ids already in songSource are collected so a song repeated across pages is added once;
        // songs without an id are never appended.
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (Song s : activity.songSource) if (s != null && s.id != null && !s.id.isEmpty()) seen.add(s.id);
        if (more != null) {
            for (Song s : more) {
                if (s != null && s.id != null && !s.id.isEmpty() && !seen.contains(s.id)) {
                    activity.songSource.add(s);
                    seen.add(s.id);
                    added++;
                }
            }
        }
        // Example: after page 2 the next request is page 3. hasMore follows the same full-page
        // rule as page 1.
        activity.searchQQNextPage = page + 1;
        activity.searchQQHasMore = more != null && more.size() >= QQ_SEARCH_PAGE_SIZE;
        activity.searchQQLoading = false;
        activity.rebuildSongView();
        // The status reports the whole list size after the rebuild, not the count just added. A
        // page made only of duplicates reads as no more results, though hasMore may still be true.
        activity.setBusy(false, added > 0 ? "Loaded " + activity.songs.size() + " song(s)" : "No more QQ Music results");
    }
}
