/*
 * Holds the sorting rules for songs and library lists. Songs are compared per SortMode, and
 * normalizeSongSortMode maps any mode other than TITLE, PLAY_COUNT, ARTIST or FILE_NAME to TITLE.
 * applyCurrentSort switches on MainActivity's librarySection: albums, playlists and local folders
 * are sorted in place and their lists refreshed. In any other section, the song mode is recorded
 * for the current view context, persisted in some contexts, and then songSource is sorted and the
 * song view rebuilt. sortCurrentList chooses between opening the sort dialog and a direct title
 * sort.
 */
package com.miretor.navidrome;

import com.miretor.navidrome.MainActivity.LibrarySection;
import com.miretor.navidrome.MainActivity.SongViewContext;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class SortCoordinator {
  /**
   * The sort is case-insensitive by title, then by artist; both fields must be non-null.
   */
  static void sortSongsByTitle(List<Song> list) {
    Collections.sort(list, new Comparator<Song>() {
      @Override public int compare(Song a, Song b) {
        int titleCompare = a.title.compareToIgnoreCase(b.title);
        if (titleCompare != 0) return titleCompare;
        return a.artist.compareToIgnoreCase(b.artist);
      }
    });
  }

  static boolean isSongSortMode(SortMode m) {
    // ADDED_TIME and RANDOM are not counted here, so normalisation turns them into TITLE.
    return m == SortMode.TITLE || m == SortMode.PLAY_COUNT || m == SortMode.ARTIST || m == SortMode.FILE_NAME;
  }

  static SortMode normalizeSongSortMode(SortMode m) {
    return isSongSortMode(m) ? m : SortMode.TITLE;
  }

  static SortMode normalizeDisplayedSortMode(SortMode m) {
    return normalizeSongSortMode(m);
  }

  /**
   * The mode is normalised first, so RANDOM or ADDED_TIME takes the default title/artist sort.
   */
  static void sortSongsByMode(List<Song> list, SortMode m) {
    if (list == null || m == null) return;
    final SortMode mode = normalizeSongSortMode(m);
    switch (mode) {
      case PLAY_COUNT:
        Collections.sort(list, (a, b) -> compareSongsForMode(a, b, mode));
        break;
      case ARTIST:
        Collections.sort(list, (a, b) -> compareSongsForMode(a, b, mode));
        break;
      case ADDED_TIME:
        Collections.sort(list, (a, b) -> compareSongsForMode(a, b, mode));
        break;
      case FILE_NAME:
        Collections.sort(list, (a, b) -> compareSongsForMode(a, b, mode));
        break;
      default:
        sortSongsByTitle(list);
        break;
    }
  }

  static int compareSongsForMode(Song a, Song b, SortMode mode) {
    // A null song compares as a song built from empty strings.
    Song sa = a == null ? new Song("", "", "", "", "", "") : a;
    Song sb = b == null ? new Song("", "", "", "", "", "") : b;
    switch (mode) {
      case PLAY_COUNT: {
        // The arguments are swapped to sort in descending order: play counts 5 and 2 give
        // compare(2, 5) = -1, so the song with 5 plays comes first.
        int cmp = Integer.compare(sb.playCount, sa.playCount);
        if (cmp != 0) return cmp;
        return compareStableSongIdentity(sa, sb);
      }
      case ARTIST: {
        String artistA = sa.artist == null ? "" : sa.artist;
        String artistB = sb.artist == null ? "" : sb.artist;
        int cmp = artistA.compareToIgnoreCase(artistB);
        if (cmp != 0) return cmp;
        return sa.title.compareToIgnoreCase(sb.title);
      }
      case ADDED_TIME:
        // Newest additions come first, with the title breaking ties.
        int cmp = Long.compare(sb.addedAt, sa.addedAt);
        if (cmp != 0) return cmp;
        return sa.title.compareToIgnoreCase(sb.title);
      case FILE_NAME: {
        // A song without a file name is ordered by its title instead.
        String fileA = sa.fileName == null ? sa.title : sa.fileName;
        String fileB = sb.fileName == null ? sb.title : sb.fileName;
        int nameCmp = fileA.compareToIgnoreCase(fileB);
        if (nameCmp != 0) return nameCmp;
        return sa.title.compareToIgnoreCase(sb.title);
      }
      default:
        return compareStableSongIdentity(sa, sb);
    }
  }

  /**
   * Ties are broken by title, artist, backend source and then id, all case-insensitive, which
   * gives a fixed order among equal play counts. All four fields must be non-null.
   */
  private static int compareStableSongIdentity(Song a, Song b) {
    int titleCompare = a.title.compareToIgnoreCase(b.title);
    if (titleCompare != 0) return titleCompare;
    int artistCompare = a.artist.compareToIgnoreCase(b.artist);
    if (artistCompare != 0) return artistCompare;
    int backendCompare = a.backendSource.compareToIgnoreCase(b.backendSource);
    if (backendCompare != 0) return backendCompare;
    return a.id.compareToIgnoreCase(b.id);
  }

  static void applyCurrentSort(MainActivity a, SortMode m, boolean localFolderView, String playlistId) {
    if (m == null) return;
    SortMode mode = normalizeSongSortMode(m);
    // Albums and playlists are always sorted by name, whatever the mode.
    if (a.librarySection == LibrarySection.ALBUMS) {
      Collections.sort(a.albums, (x, y) -> x.name.compareToIgnoreCase(y.name));
      a.refreshAlbumList();
    } else if (a.librarySection == LibrarySection.PLAYLISTS) {
      Collections.sort(a.playlists, (x, y) -> x.name.compareToIgnoreCase(y.name));
      a.refreshPlaylistList();
    } else if (a.librarySection == LibrarySection.LOCAL_FOLDERS) {
      // For local folders, PLAY_COUNT means the most songs first; every other mode sorts by name.
      if (mode == SortMode.PLAY_COUNT) {
        Collections.sort(a.localFolders, (x, y) -> Integer.compare(y.songCount, x.songCount));
      } else {
        Collections.sort(a.localFolders, (x, y) -> x.name.compareToIgnoreCase(y.name));
      }
      a.refreshLocalFolderList();
    } else {
      applyCurrentSongSort(a, mode, localFolderView, playlistId);
    }
  }

  private static void applyCurrentSongSort(MainActivity a, SortMode m, boolean localFolderView, String playlistId) {
    if (m == null) return;
    SortMode mode = normalizeSongSortMode(m);
    // The mode is stored per context: for all songs it is saved to the store, for cached songs it
    // is kept in memory only, for a local folder it goes into the folder record, and for a
    // playlist it is saved by playlist id. songSource is sorted even when no branch matches.
    if (a.currentSongViewContext == SongViewContext.ALL_SONGS) {
      a.currentAllSongsSortMode = mode;
      a.libraryStore().saveSongsSortMode(mode);
    } else if (a.currentSongViewContext == SongViewContext.CACHED) {
      a.currentCacheSortMode = mode;
    } else if (localFolderView && a.currentLocalFolder != null) {
      a.currentLocalSortMode = mode;
      // Saved folders are reloaded, and the one whose uri matches is replaced by a copy carrying
      // the new mode. The list is saved and also becomes localFolders, keeping it and
      // currentLocalFolder in step.
      List<LocalFolder> saved = a.loadAllLocalFolders();
      for (int i = 0; i < saved.size(); i++) {
        if (a.currentLocalFolder.uri.equals(saved.get(i).uri)) {
          LocalFolder updated = saved.get(i).withSortMode(mode);
          saved.set(i, updated);
          a.currentLocalFolder = updated;
          break;
        }
      }
      a.libraryStore().saveLocalFolders(saved);
      a.localFolders = saved;
    } else if (playlistId != null && !playlistId.isEmpty()) {
      a.currentPlaylistSortMode = mode;
      a.libraryStore().savePlaylistSortMode(playlistId, mode);
    }
    sortSongsByMode(a.songSource, mode);
    a.rebuildSongView();
  }

  /**
   * Library sections, the cache manager and the listed song contexts open the sort dialog. Any
   * other song view gets an immediate title sort, unless songs is empty or the queue is showing.
   */
  static void sortCurrentList(MainActivity a) {
    if (a.librarySection == LibrarySection.ALBUMS || a.librarySection == LibrarySection.PLAYLISTS
        || a.librarySection == LibrarySection.LOCAL_FOLDERS) {
      ManagementDialogFactory.showSortDialog(a);
      return;
    }
    if (a.isCacheManagerView()) {
      ManagementDialogFactory.showSortDialog(a);
      return;
    }
    if (a.currentSongViewContext == SongViewContext.LOCAL_FOLDER
        || a.currentSongViewContext == SongViewContext.PLAYLIST
        || a.isQQPlaylistSongView()
        || a.currentSongViewContext == SongViewContext.ALL_SONGS) {
      ManagementDialogFactory.showSortDialog(a);
      return;
    }
    if (a.songs.isEmpty()) return;
    if (a.showingQueue) return;
    sortSongsByTitle(a.songSource);
    a.rebuildSongView();
  }

}
