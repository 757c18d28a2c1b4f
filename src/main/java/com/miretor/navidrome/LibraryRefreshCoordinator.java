/*
 * Runs one full library refresh across the target server profiles: each is logged in, its songs
 * are loaded through SongsRefreshWorker, and albums, songs and song counts are written back
 * through MainActivity while the busy label shows progress. Two MainActivity fields control
 * overlap: songsRefreshInProgress turns away a second call while one runs, and
 * songsRefreshGeneration is incremented per run so work holding an older value stops or skips its
 * UI updates. The profile loop runs on act.executor. The closing UI update is posted to act.main,
 * where the in-progress flag is cleared and done is run.
 */
package com.miretor.navidrome;

import java.util.List;

/** Coordinates full-library refreshes across the configured server profiles. */
class LibraryRefreshCoordinator {
    static void refresh(MainActivity act, boolean userInitiated, boolean showSongsPageOnStart, Runnable done) {
        // The done callback runs on both early returns and from the posted completion. If the
        // generation changes before the loop ends, the worker returns without posting, so this
        // call does not run done.
        if (!act.loggedIn) {
            act.toast("Login first");
            if (done != null) done.run();
            return;
        }
        // While a refresh is running, this call is dropped and done runs at once, without waiting
        // for the running refresh to finish.
        if (act.songsRefreshInProgress) {
            if (done != null) done.run();
            return;
        }
        act.songsRefreshInProgress = true;
        // Pre-increment gives this run a new generation. For example, 4 becomes 5 and this run
        // holds 5, and any later bump makes 5 stale.
        final int generation = ++act.songsRefreshGeneration;
        // The counters are reset so the first progress label shows no profile name and zero
        // counts.
        act.songsRefreshLoadedCount = 0;
        act.songsRefreshTotalCount = 0;
        act.songsRefreshCurrentProfileName = "";

        final String scopeId = act.playlistCacheScopeId();
        // The cached songs are captured before the worker starts. They are used only to pick the
        // view and the message if the refresh fails.
        final List<Song> cachedSongs = act.loadCachedSongList(scopeId);
        final List<ServerProfile> refreshTargets = SongsRefreshWorker.refreshTargets(act.serverProfiles);
        act.setBusy(true, SongsRefreshWorker.progressLabel(true, act.songsRefreshCurrentProfileName, act.songsRefreshTotalCount, act.songsRefreshLoadedCount));
        if (showSongsPageOnStart) act.showPage(2);

        act.executor.execute(() -> {
            try {
                for (ServerProfile profile : refreshTargets) {
                    // This is checked before each profile, so a newer refresh stops this loop
                    // between profiles.
                    if (generation != act.songsRefreshGeneration) return;
                    // Profiles with no id or no password are skipped without a log entry.
                    if (profile == null || profile.id == null || profile.id.isEmpty()) continue;
                    if (profile.password == null || profile.password.isEmpty()) continue;
                    // The label uses the profile name, or falls back to the id when the name is
                    // null or empty.
                    act.songsRefreshCurrentProfileName = profile.name != null && !profile.name.isEmpty() ? profile.name : profile.id;
                    act.setBusy(true, SongsRefreshWorker.progressLabel(true, act.songsRefreshCurrentProfileName, act.songsRefreshTotalCount, act.songsRefreshLoadedCount));
                    // Errors for a single profile are caught and logged inside the loop, so the
                    // remaining profiles still refresh.
                    try {
                        // The backend is fetched or created per profile and logged in before any
                        // song request is made.
                        MusicBackend backend = act.getOrCreateBackend(profile.serverBase, profile.username, profile.password, profile.backendType, profile.id);
                        backend.login();
                        // The call gets the captured generation, the current generation and the
                        // numbers 100 and 200. It also gets a Host adapter that sends the cache
                        // writes, tagging, sorting and source lookups back to the activity.
                        SongsRefreshWorker.refreshProfile(profile, backend, generation, act.songsRefreshGeneration, 100, 200, new SongsRefreshWorker.Host() {
                            @Override
                            public boolean isRequestCurrent(int candidate) {
                                // This compares against the live generation, so a refresh started
                                // later makes every earlier request report itself as no longer
                                // current.
                                return candidate == act.songsRefreshGeneration;
                            }

                            @Override
                            public void onProgress(int totalCount, int loadedCount) {
                                // The counts are stored before the label is rebuilt, so the label
                                // and the fields agree.
                                act.songsRefreshTotalCount = totalCount;
                                act.songsRefreshLoadedCount = loadedCount;
                                act.setBusy(true, SongsRefreshWorker.progressLabel(true, act.songsRefreshCurrentProfileName, act.songsRefreshTotalCount, act.songsRefreshLoadedCount));
                            }

                            @Override
                            public List<Album> loadCachedAlbumList() {
                                return act.loadCachedAlbumList();
                            }

                            @Override
                            public void saveCachedAlbumList(List<Album> albums) {
                                act.saveCachedAlbumList(albums);
                            }

                            @Override
                            public void saveCachedSongList(String scopeId, List<Song> songList) {
                                act.saveCachedSongList(scopeId, songList);
                            }

                            @Override
                            public void saveServerSongCount(String profileId, int count) {
                                // Called from the worker thread, so writes to the shared map are
                                // synchronized. An empty profile id stores nothing, neither in
                                // memory nor in the library store.
                                synchronized (act.serverSongCounts) {
                                    if (profileId != null && !profileId.isEmpty()) {
                                        act.serverSongCounts.put(profileId, count);
                                        act.libraryStore().saveServerSongCount(profileId, count);
                                    }
                                }
                            }

                            @Override
                            public void tagSongs(List<Song> songList, String source) {
                                act.tagSongs(songList, source);
                            }

                            @Override
                            public void sortSongsByTitle(List<Song> songList) {
                                act.sortSongsByTitle(songList);
                            }

                            @Override
                            public String backendSourceForProfile(ServerProfile serverProfile) {
                                return act.backendSourceForProfile(serverProfile);
                            }
                        }, profile.id);
                    } catch (Exception profileErr) {
                        AppLog.e("MiretorPlayer", "refreshLibrary profile failed: " + profile.id + " " + profileErr.getMessage(), profileErr);
                    }
                }
                // If this run was superseded during the last profile, nothing is posted to the
                // main thread.
                if (generation != act.songsRefreshGeneration) return;

                act.main.post(() -> {
                    // The generation is checked again on the main thread, because a new refresh
                    // may start between posting and running. Only done runs in that case.
                    if (generation != act.songsRefreshGeneration) {
                        if (done != null) done.run();
                        return;
                    }
                    act.songsRefreshInProgress = false;
                    act.songsRefreshCurrentProfileName = "";
                    // Only when the all-songs list on page 0 is open is it rebuilt from the server
                    // songs. On any other page, only the status and the cache text change.
                    if (act.currentPage == 0 && act.librarySection == MainActivity.LibrarySection.SONGS && act.currentSongViewContext == MainActivity.SongViewContext.ALL_SONGS) {
                        act.showServerSongs();
                    } else {
                        act.setBusy(false, "Library refreshed");
                        act.updateCacheText();
                    }
                    act.refreshServerCard();
                    if (done != null) done.run();
                });
            } catch (Exception e) {
                // This is reached by an exception that escaped the per-profile catch.
                AppLog.e("MiretorPlayer", "refreshLibrary error: " + e.getMessage(), e);
                act.main.post(() -> {
                    if (generation != act.songsRefreshGeneration) {
                        if (done != null) done.run();
                        return;
                    }
                    act.songsRefreshInProgress = false;
                    act.songsRefreshCurrentProfileName = "";
                    if (act.currentPage == 0 && act.librarySection == MainActivity.LibrarySection.SONGS && act.currentSongViewContext == MainActivity.SongViewContext.ALL_SONGS) {
                        // An empty cache shows the cached-songs view, and a non-empty cache shows
                        // the server-songs view.
                        if (cachedSongs.isEmpty()) act.showCachedSongs();
                        else act.showServerSongs();
                    }
                    // No cache and no songs in memory gives the "no cached songs" text. Otherwise
                    // plain "Offline mode".
                    if (cachedSongs.isEmpty() && act.songs.isEmpty()) act.setBusy(false, "Offline mode: no cached songs");
                    else act.setBusy(false, "Offline mode");
                    if (done != null) done.run();
                });
            }
        });
    }

}
