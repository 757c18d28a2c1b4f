/*
 * Adds one to a song's play count in each stored list that holds it. For each list it reads from
 * the activity's library store, replaces the Song with the same id by its incremented copy, and
 * saves the list back. The local folder list comes first, then the playlist, its scoped copy and
 * its last-played time, and last the cached list of all songs, which is always saved. After each
 * write, the activity's songSource is refilled, sorted and redrawn only when the screen currently
 * shows that collection.
 */
package com.miretor.navidrome;

import java.util.ArrayList;
import java.util.List;

class PlayCountCoordinator {
  private PlayCountCoordinator() {}

  static void increment(MainActivity activity, Song song) {
    // Songs without an id are ignored, because every list is matched by id.
    if (song == null || song.id == null || song.id.isEmpty()) {
      return;
    }
    AppLog.e("MiretorPlayer", "PlayCountCoordinator: " + song.id + ":" + song.title + " playlist=" + activity.isPlaylistSong(song) + " local=" + activity.isLocalFolderSong(song));
    long now = System.currentTimeMillis();
    boolean localFolderSong = activity.isLocalFolderSong(song);
    if (localFolderSong) {
      List<Song> localSongs = activity.libraryStore().loadLocalFolderSongs(song.localFolderUri);
      // Only the first song with the same id is updated; if the folder list has no such song,
      // nothing is saved, unlike the playlist and all-songs lists below, which append the song.
      for (int i = 0; i < localSongs.size(); i++) {
        Song item = localSongs.get(i);
        if (song.id.equals(item.id)) {
          localSongs.set(i, item.incrementPlayCount());
          activity.libraryStore().saveLocalFolderSongs(song.localFolderUri, localSongs);
          activity.localSongs = localSongs;
          // songSource is replaced and redrawn only when the open folder is the song's folder;
          // with no folder open, the URI is compared with an empty string.
          if (song.localFolderUri.equals(activity.currentLocalFolder != null ? activity.currentLocalFolder.uri : "")) {
            activity.songSource.clear();
            activity.songSource.addAll(localSongs);
          }
          if (activity.currentLocalFolder != null && song.localFolderUri.equals(activity.currentLocalFolder.uri)) {
            activity.sortSongsByMode(activity.songSource, activity.currentLocalSortMode);
          }
          if (song.localFolderUri.equals(activity.currentLocalFolder != null ? activity.currentLocalFolder.uri : "")) {
            activity.rebuildSongView();
          }
          break;
        }
      }
    }
    if (activity.isPlaylistSong(song)) {
      activity.recordPlaylistPlayed(song, now);
      List<Song> playlistSongs = activity.libraryStore().loadPlaylistSongs(song.playlistId);
      boolean found = false;
      for (int i = 0; i < playlistSongs.size(); i++) {
        Song item = playlistSongs.get(i);
        if (song.id.equals(item.id)) {
          playlistSongs.set(i, item.incrementPlayCount());
          activity.libraryStore().savePlaylistSongs(song.playlistId, playlistSongs);
          found = true;
          break;
        }
      }
      // A song missing from the stored playlist is appended as the playing song's own copy with
      // its count raised by one.
      if (!found) {
        playlistSongs.add(song.incrementPlayCount());
        activity.libraryStore().savePlaylistSongs(song.playlistId, playlistSongs);
      }
      // Also update the scoped copy of the playlist, if the song has a scope.
      String scopeId = activity.playlistScopeIdForSong(song);
      boolean hasScope = scopeId != null && !scopeId.isEmpty();
      // Without a scope, nothing is loaded or saved for the scoped copy.
      List<Song> scopedSongs = hasScope
              ? activity.libraryStore().loadPlaylistSongs(scopeId, song.playlistId) : new ArrayList<>();
      if (hasScope) {
        boolean scopeFound = false;
        for (int i = 0; i < scopedSongs.size(); i++) {
          Song item = scopedSongs.get(i);
          if (song.id.equals(item.id)) {
            scopedSongs.set(i, item.incrementPlayCount());
            activity.libraryStore().savePlaylistSongs(scopeId, song.playlistId, scopedSongs);
            scopeFound = true;
            break;
          }
        }
        if (!scopeFound) {
          scopedSongs.add(song.incrementPlayCount());
          activity.libraryStore().savePlaylistSongs(scopeId, song.playlistId, scopedSongs);
        }
      }
      // The shown list comes from the scoped copy when a scope exists and from the plain playlist
      // otherwise; sorting is skipped when no playlist sort mode is set.
      List<Song> effectiveSongs = hasScope ? scopedSongs : playlistSongs;
      if (song.playlistId.equals(activity.currentPlaylistId)) {
        activity.songSource.clear();
        activity.songSource.addAll(effectiveSongs);
        if (activity.currentPlaylistSortMode != null) {
          activity.sortSongsByMode(activity.songSource, activity.currentPlaylistSortMode);
        }
        activity.rebuildSongView();
      }
    }
    // The cached all-songs list is saved on every call, with the song appended if it is absent.
    List<Song> allSongs = activity.loadCachedSongList();
    boolean found = false;
    for (int i = 0; i < allSongs.size(); i++) {
      Song item = allSongs.get(i);
      if (song.id.equals(item.id)) {
        allSongs.set(i, item.incrementPlayCount());
        found = true;
        break;
      }
    }
    if (!found) {
      allSongs.add(song.incrementPlayCount());
    }
    activity.saveCachedSongList(allSongs);
    // Search results stay on screen even in the all-songs context, so a play does not replace the
    // visible hits with the full list.
    if (activity.currentSongViewContext == MainActivity.SongViewContext.ALL_SONGS && !activity.isSearchResultsView()) {
      activity.songSource.clear();
      activity.songSource.addAll(allSongs);
      activity.sortSongsByMode(activity.songSource, activity.currentAllSongsSortMode);
      activity.rebuildSongView();
    }
  }
}
