/*
 * Edits playlists kept in LibraryStore: local playlists whose ids start with "local_", their song
 * lists, and the saved and hidden sets of QQ playlists. Each operation loads a list from the
 * store, changes it in memory and saves it back. Song-count fields on local playlist entries are
 * rewritten by hand after every change to their songs. After a change, the activity's playlist
 * screen or open song list is redrawn when it is showing, and the user gets a toast or status
 * text.
 */
package com.miretor.navidrome;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class PlaylistDataManager {
    private final MainActivity activity;
    private final LibraryStore libraryStore;

    PlaylistDataManager(MainActivity activity, LibraryStore libraryStore) {
        this.activity = activity;
        this.libraryStore = libraryStore;
    }

    /**
     * Local ids are the ones the create methods here build as "local_" plus an md5 digest; any
     * other id is treated as non-local.
     */
    boolean isLocalPlaylistId(String id) {
        return id != null && id.startsWith("local_");
    }

    /**
     * A blank name only shows a toast and stores nothing. The id hashes the name with the current
     * milliseconds, so two playlists with the same name still get different ids. The new entry
     * starts with a count of 0 and no stored songs.
     */
    void createLocalPlaylist(String name) {
        if (name == null || name.trim().isEmpty()) {
            activity.toast(AppStrings.t(activity, "playlist_name_required"));
            return;
        }
        activity.cancelPlaylistRequests();
        String id = "local_" + AppUtil.md5(name + "|" + System.currentTimeMillis());
        List<Playlist> existing = libraryStore.loadLocalPlaylists();
        existing.add(new Playlist(id, name.trim(), 0));
        libraryStore.saveLocalPlaylists(existing);
        if (activity.showingPlaylists) {
            activity.showPlaylists();
        } else {
            activity.statusText.setText(AppStrings.t(activity, "created_playlist") + name.trim());
        }
    }

    /**
     * Adds a QQ playlist to the saved list, first dropping its key from the hidden set so a
     * playlist removed earlier shows again. The duplicate check matches on id plus backendSource,
     * with null read as "". The same id from two different sources can therefore both be saved.
     */
    void addQQPlaylistToSavedPlaylists(Playlist playlist) {
        if (!QQMusicApiClient.isQQPlaylist(playlist) || playlist.id == null || playlist.id.isEmpty()) {
            return;
        }
        String key = activity.qqPlaylistKey(playlist);
        Set<String> hidden = libraryStore.loadHiddenQQPlaylistKeys();
        if (hidden.remove(key)) {
            libraryStore.saveHiddenQQPlaylistKeys(hidden);
        }
        List<Playlist> saved = libraryStore.loadSavedQQPlaylists();
        for (Playlist item : saved) {
            if (item == null) continue;
            String savedSource = item.backendSource == null ? "" : item.backendSource;
            String addSource = playlist.backendSource == null ? "" : playlist.backendSource;
            if (playlist.id.equals(item.id) && addSource.equals(savedSource)) {
                activity.toast(AppStrings.t(activity, "playlist_already_saved"));
                return;
            }
        }
        saved.add(new Playlist(playlist.id, playlist.name, playlist.songCount, playlist.backendSource));
        libraryStore.saveSavedQQPlaylists(saved);
        if (activity.librarySection == MainActivity.LibrarySection.PLAYLISTS || activity.showingPlaylists) {
            activity.showPlaylists();
        }
        activity.toast(AppStrings.t(activity, "added_to_playlists"));
    }

    /**
     * Drops every saved entry with the same qqPlaylistKey. The loop runs backwards so removals do
     * not shift entries still to be checked.
     */
    void removeQQPlaylistFromPlaylists(Playlist playlist) {
        if (!QQMusicApiClient.isQQPlaylist(playlist) || playlist.id == null || playlist.id.isEmpty()) {
            return;
        }
        String key = activity.qqPlaylistKey(playlist);
        boolean changedSaved = false;
        List<Playlist> saved = libraryStore.loadSavedQQPlaylists();
        for (int i = saved.size() - 1; i >= 0; i--) {
            Playlist item = saved.get(i);
            if (item != null && key.equals(activity.qqPlaylistKey(item))) {
                saved.remove(i);
                changedSaved = true;
            }
        }
        if (changedSaved) {
            libraryStore.saveSavedQQPlaylists(saved);
        }

        // The key is added to the hidden set even when nothing was saved, so a QQ playlist that
        // was never saved is hidden as well.
        Set<String> hidden = libraryStore.loadHiddenQQPlaylistKeys();
        hidden.add(key);
        libraryStore.saveHiddenQQPlaylistKeys(hidden);
        if (activity.librarySection == MainActivity.LibrarySection.PLAYLISTS || activity.showingPlaylists) {
            activity.showPlaylists();
        }
        activity.toast(AppStrings.t(activity, "removed_from_playlists"));
    }

    /**
     * The entry is stored with a count of 1 up front. addSongToPlaylist, called with
     * resolvedLocalId true, then recounts from the stored song list.
     */
    void createLocalPlaylistAndAddSong(Song song, String name) {
        if (song == null || song.id == null || song.id.isEmpty()) {
            activity.toast(AppStrings.t(activity, "no_song_selected"));
            return;
        }
        activity.cancelPlaylistRequests();
        String id = "local_" + AppUtil.md5(name + "|" + System.currentTimeMillis());
        List<Playlist> playlists = libraryStore.loadLocalPlaylists();
        playlists.add(new Playlist(id, name, 1));
        libraryStore.saveLocalPlaylists(playlists);
        addSongToPlaylist(song, id, name, true);
    }

    /**
     * The playlist count comes from the normalized list, not from the input. For example, input A,
     * A, null stores one song with count 1, and the toast reports 1.
     */
    void createLocalPlaylistAndAddSongs(List<Song> songs, String name) {
        if (songs == null || songs.isEmpty()) {
            activity.toast(AppStrings.t(activity, "no_songs_selected"));
            return;
        }
        activity.cancelPlaylistRequests();
        String id = "local_" + AppUtil.md5(name + "|" + System.currentTimeMillis());
        List<Playlist> playlists = libraryStore.loadLocalPlaylists();
        List<Song> normalized = normalizedPlaylistSongs(songs, id, new ArrayList<>());
        playlists.add(new Playlist(id, name, normalized.size()));
        libraryStore.saveLocalPlaylists(playlists);
        libraryStore.savePlaylistSongs(id, normalized);
        activity.clearSearchSongSelection();
        activity.toast(AppStrings.t(activity, "added_songs_prefix") + normalized.size() + " " + AppStrings.t(activity, "songs_unit") + AppStrings.t(activity, "to") + name);
    }

    /**
     * Appends songs to an existing playlist's stored list, skipping ids already present, then
     * updates the matching local entry's count. The playlist list is saved even when no entry
     * matches the id.
     */
    void addSongsToLocalPlaylist(List<Song> songs, String playlistId, String name) {
        if (songs == null || songs.isEmpty() || playlistId == null || playlistId.isEmpty()) {
            activity.toast(AppStrings.t(activity, "no_songs_selected"));
            return;
        }
        activity.cancelPlaylistRequests();
        List<Song> existing = libraryStore.loadPlaylistSongs(playlistId);
        // The count is taken before normalization so the toast can report only the songs actually
        // added.
        int oldCount = existing.size();
        List<Song> normalized = normalizedPlaylistSongs(songs, playlistId, existing);
        libraryStore.savePlaylistSongs(playlistId, normalized);
        List<Playlist> playlists = libraryStore.loadLocalPlaylists();
        for (int i = 0; i < playlists.size(); i++) {
            Playlist playlist = playlists.get(i);
            if (playlist != null && playlistId.equals(playlist.id)) {
                playlists.set(i, new Playlist(playlist.id, playlist.name, normalized.size()));
                break;
            }
        }
        libraryStore.saveLocalPlaylists(playlists);
        activity.clearSearchSongSelection();
        // For example, 5 existing songs plus 3 additions, one already present, saves 7 songs and
        // reports 2. Math.max keeps the report at 0 or above when normalization also dropped
        // invalid existing entries.
        activity.toast(AppStrings.t(activity, "added_songs_prefix") + Math.max(0, normalized.size() - oldCount) + " " + AppStrings.t(activity, "songs_unit") + AppStrings.t(activity, "to") + name);
    }

    /**
     * Builds the merged list in order: existing songs first, then additions. Songs that are null
     * or have a null or empty id are skipped. The first occurrence of an id wins. Every kept song
     * is copied through withPlaylistId, so each carries this playlist's id, which
     * removeSongFromPlaylist relies on.
     */
    private List<Song> normalizedPlaylistSongs(List<Song> additions, String playlistId, List<Song> existing) {
        List<Song> output = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        if (existing != null) {
            for (Song song : existing) {
                if (song == null || song.id == null || song.id.isEmpty()) continue;
                output.add(song.withPlaylistId(playlistId));
                seen.add(song.id);
            }
        }
        if (additions != null) {
            for (Song song : additions) {
                if (song == null || song.id == null || song.id.isEmpty() || seen.contains(song.id)) continue;
                output.add(song.withPlaylistId(playlistId));
                seen.add(song.id);
            }
        }
        return output;
    }

    /**
     * Uses the activity's current song; a null song ends in the "no_song_selected" toast.
     */
    void createLocalPlaylistAndAddCurrentSong(String name) {
        createLocalPlaylistAndAddSong(activity.currentSong, name);
    }

    /**
     * A blank id or name returns silently. Only the first entry with the id is renamed and its
     * count is kept. If no entry matches, nothing is saved and no message appears.
     */
    void renameLocalPlaylist(String playlistId, String newName) {
        if (playlistId == null || playlistId.isEmpty()) return;
        if (newName == null || newName.trim().isEmpty()) return;
        activity.cancelPlaylistRequests();
        List<Playlist> playlists = libraryStore.loadLocalPlaylists();
        for (int i = 0; i < playlists.size(); i++) {
            Playlist playlist = playlists.get(i);
            if (playlist != null && playlistId.equals(playlist.id)) {
                playlists.set(i, new Playlist(playlist.id, newName.trim(), playlist.songCount));
                libraryStore.saveLocalPlaylists(playlists);
                // When the renamed playlist is the one open, the visible title is updated in
                // place.
                if (playlistId.equals(activity.currentPlaylistId)) {
                    if (activity.libraryTitleText != null) {
                        activity.libraryTitleText.setText(newName.trim());
                    }
                    activity.currentPlaylistId = playlistId;
                }
                if (activity.showingPlaylists || activity.librarySection == MainActivity.LibrarySection.PLAYLISTS) {
                    activity.showPlaylists();
                }
                activity.statusText.setText(AppStrings.t(activity, "renamed_playlist") + newName.trim());
                return;
            }
        }
    }

    /**
     * Removes the id from both the local list and the activity's cached playlist list, so ids that
     * are not local can be deleted too. Only the first match in each list is removed, and each
     * list is saved only if it changed.
     */
    void deleteLocalPlaylist(String playlistId) {
        if (playlistId == null || playlistId.isEmpty()) return;
        activity.cancelPlaylistRequests();
        List<Playlist> playlists = libraryStore.loadLocalPlaylists();
        List<Playlist> cached = activity.loadCachedPlaylistList();
        boolean removedLocal = false;
        boolean removedCached = false;
        for (int i = 0; i < playlists.size(); i++) {
            Playlist playlist = playlists.get(i);
            if (playlist != null && playlistId.equals(playlist.id)) {
                playlists.remove(i);
                removedLocal = true;
                break;
            }
        }
        for (int i = 0; i < cached.size(); i++) {
            Playlist playlist = cached.get(i);
            if (playlist != null && playlistId.equals(playlist.id)) {
                cached.remove(i);
                removedCached = true;
                break;
            }
        }
        if (!removedLocal && !removedCached) {
            activity.toast(AppStrings.t(activity, "playlist_not_found"));
            return;
        }
        if (removedLocal) libraryStore.saveLocalPlaylists(playlists);
        if (removedCached) activity.saveCachedPlaylistList(cached);
        // Stored songs are removed whichever list held the entry.
        libraryStore.removePlaylistSongs(playlistId);
        // The playlist screen is reopened when the deleted playlist was open as a song list, or
        // when the playlists section is already showing.
        if (playlistId.equals(activity.currentPlaylistId) && activity.librarySection == MainActivity.LibrarySection.SONGS) {
            activity.showPlaylists();
        } else if (activity.librarySection == MainActivity.LibrarySection.PLAYLISTS) {
            activity.showPlaylists();
        }
        activity.statusText.setText(AppStrings.t(activity, "deleted_playlist_status"));
    }

    /**
     * resolvedLocalId marks playlistId as an entry in the local list, and only then is its count
     * rewritten. A song whose id is already in the list is not stored again, but the "added to"
     * toast is still shown.
     */
    void addSongToPlaylist(Song song, String playlistId, String playlistName, boolean resolvedLocalId) {
        if (song == null || playlistId == null || playlistId.isEmpty()) return;
        if (resolvedLocalId) {
            activity.cancelPlaylistRequests();
        }
        List<Song> existing = libraryStore.loadPlaylistSongs(playlistId);
        boolean alreadyExists = false;
        for (Song item : existing) {
            if (item != null && song.id.equals(item.id)) {
                alreadyExists = true;
                break;
            }
        }
        if (!alreadyExists) {
            existing.add(song.withPlaylistId(playlistId));
            libraryStore.savePlaylistSongs(playlistId, existing);
        }
        if (resolvedLocalId) {
            List<Playlist> playlists = libraryStore.loadLocalPlaylists();
            for (int i = 0; i < playlists.size(); i++) {
                Playlist playlist = playlists.get(i);
                if (playlist != null && playlistId.equals(playlist.id)) {
                    playlists.set(i, new Playlist(playlist.id, playlist.name, existing.size()));
                    break;
                }
            }
            libraryStore.saveLocalPlaylists(playlists);
        }
        // When this playlist's song list is on screen, it is re-sorted with the current sort mode
        // and redrawn with the new count in the title.
        if (playlistId.equals(activity.currentPlaylistId) && activity.librarySection == MainActivity.LibrarySection.SONGS && activity.currentSongViewContext == MainActivity.SongViewContext.PLAYLIST) {
            activity.currentPlaylistCachedOnly = false;
            activity.currentPlaylistId = playlistId;
            activity.applyPlaylistSort(existing, activity.currentPlaylistSortMode);
            activity.showSongs(existing, playlistName + ": " + existing.size() + " song(s)", true);
        }
        activity.toast((song.title == null ? "Song" : song.title) + " added to " + playlistName);
    }

    /**
     * Finds the list through the song's own playlistId, which withPlaylistId set when the song was
     * added. Only the first song with a matching id is removed, and the count is rewritten only
     * for local playlists. If no song matches, nothing is saved and no toast appears.
     */
    void removeSongFromPlaylist(Song song) {
        if (song == null || song.playlistId == null || song.playlistId.isEmpty()) return;
        boolean localPlaylist = isLocalPlaylistId(song.playlistId);
        if (localPlaylist) {
            activity.cancelPlaylistRequests();
        }
        List<Song> existing = libraryStore.loadPlaylistSongs(song.playlistId);
        for (int i = 0; i < existing.size(); i++) {
            Song item = existing.get(i);
            if (item != null && song.id.equals(item.id)) {
                existing.remove(i);
                libraryStore.savePlaylistSongs(song.playlistId, existing);
                if (localPlaylist) {
                    List<Playlist> playlists = libraryStore.loadLocalPlaylists();
                    for (int j = 0; j < playlists.size(); j++) {
                        Playlist playlist = playlists.get(j);
                        if (playlist != null && song.playlistId.equals(playlist.id)) {
                            playlists.set(j, new Playlist(playlist.id, playlist.name, existing.size()));
                            break;
                        }
                    }
                    libraryStore.saveLocalPlaylists(playlists);
                }
                // An open view of the same playlist is re-sorted and redrawn. A copy of the list
                // is passed, keeping the saved list separate from the one shown.
                if (song.playlistId.equals(activity.currentPlaylistId)) {
                    activity.applyPlaylistSort(existing, activity.currentPlaylistSortMode);
                    activity.showSongs(new ArrayList<>(existing), activity.libraryTitleText == null ? "Playlist" : activity.libraryTitleText.getText().toString(), true);
                }
                activity.toast((song.title == null ? "Song" : song.title) + " removed from playlist");
                return;
            }
        }
    }

    /**
     * Searches the combined list from libraryStore.loadPlaylists. It returns -1 for an empty list,
     * a blank id, or no match.
     */
    int findPlaylistIndexById(String playlistId) {
        List<Playlist> playlists = libraryStore.loadPlaylists();
        if (playlists == null || playlists.isEmpty() || playlistId == null || playlistId.isEmpty()) return -1;
        for (int i = 0; i < playlists.size(); i++) {
            Playlist playlist = playlists.get(i);
            if (playlist != null && playlistId.equals(playlist.id)) return i;
        }
        return -1;
    }

    /**
     * Same search as findPlaylistIndexById, returning the entry itself or null.
     */
    Playlist findPlaylistById(String playlistId) {
        List<Playlist> playlists = libraryStore.loadPlaylists();
        if (playlists == null || playlists.isEmpty() || playlistId == null || playlistId.isEmpty()) return null;
        for (Playlist playlist : playlists) {
            if (playlist != null && playlistId.equals(playlist.id)) return playlist;
        }
        return null;
    }

}
