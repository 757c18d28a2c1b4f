/*
 * Fills the activity's shared list adapter with album rows and saves and restores the scroll
 * position of the album and playlist lists. Every method reads and writes fields of the passed
 * MainActivity and touches its views, so calls belong on the UI thread. The usual order is:
 * capture the scroll state before leaving a list, repopulate the list later, then restore the
 * state. The restore is posted so it runs after the list has laid out its new rows.
 */
package com.miretor.navidrome;

import android.view.View;

import java.util.List;

final class AlbumListManager {

    /* ---- Display ---- */

    static void showAlbumList(MainActivity app, List<Album> loadedAlbums, String statusText, int loadToken) {
        // A token that no longer matches means a newer load superseded this one, so the result is
        // dropped. For example, opening an album increments the token before this list arrived.
        // The result is also dropped if the user has left the albums section.
        if (loadToken != app.albumLoadToken || app.librarySection != MainActivity.LibrarySection.ALBUMS) return;

        app.backAction = null;
        app.librarySection = MainActivity.LibrarySection.ALBUMS;
        app.showingAlbums = true; app.showingPlaylists = false; app.showingCachedOnly = false; app.showingQueue = false;
        // app.albums backs the adapter rows in the same order, so a tapped row index maps straight
        // into this list.
        app.albums.clear(); app.albums.addAll(loadedAlbums);
        app.refreshLibraryChromeTitle();
        if (app.homeScrollView != null) app.homeScrollView.setVisibility(View.GONE);
        if (app.libraryListView != null) app.libraryListView.setVisibility(View.VISIBLE);
        app.adapter.clear();
        for (Album a : app.albums) {
            // Example: 12 songs renders as the name, a newline, then the artist plus " - 12
            // songs"; a count of zero or less adds no suffix.
            String suffix = a.songCount > 0 ? " - " + a.songCount + " songs" : "";
            app.adapter.add(a.name + "\n" + a.artist + suffix);
        }
        app.adapter.notifyDataSetChanged();
        app.setBusy(false, "");
        app.updateCacheText();
        app.showPage(0);
        // Runs last so the restore targets the freshly filled adapter.
        restoreAlbumListScrollIfNeeded(app);
    }

    /* ---- Display refresh ---- */

    static void refreshAlbumList(MainActivity app) {
        // Rebuilds the rows from app.albums without changing section flags or view visibility, so
        // it redraws the list in place.
        if (app.adapter == null) return;
        app.adapter.clear();
        for (Album a : app.albums) {
            String suffix = a.songCount > 0 ? " - " + a.songCount + " songs" : "";
            app.adapter.add(a.name + "\n" + a.artist + suffix);
        }
        app.adapter.notifyDataSetChanged();
        app.refreshLibraryChromeTitle();
    }

    /* ---- Scroll state capture/restore ---- */

    static void captureAlbumListScrollState(MainActivity app) {
        // A hidden list has no meaningful position, so any earlier pending restore is cancelled
        // rather than left stale.
        if (app.libraryListView == null || app.libraryListView.getVisibility() != View.VISIBLE) {
            app.albumListRestorePending = false;
            return;
        }
        // Stores the first visible row and that row's top in pixels, which is negative when the
        // row is partly scrolled off; setSelectionFromTop needs both to reproduce the exact
        // scroll.
        app.albumListRestorePosition = Math.max(0, app.libraryListView.getFirstVisiblePosition());
        View first = app.libraryListView.getChildAt(0);
        app.albumListRestoreOffset = first == null ? 0 : first.getTop();
        app.albumListRestorePending = true;
    }

    static void restoreAlbumListScrollIfNeeded(MainActivity app) {
        if (!app.albumListRestorePending || app.libraryListView == null) return;
        final int position = Math.max(0, app.albumListRestorePosition);
        final int offset = app.albumListRestoreOffset;
        // Cleared before posting so a second call before the post runs cannot schedule a duplicate
        // restore.
        app.albumListRestorePending = false;
        // The section is checked again inside the posted task because the user may have left the
        // albums list before it runs.
        app.libraryListView.post(() -> {
            if (app.libraryListView != null && app.librarySection == MainActivity.LibrarySection.ALBUMS) {
                app.libraryListView.setSelectionFromTop(position, offset);
            }
        });
    }

    /**
     * Same scheme as the album capture, but kept in separate fields so each list restores its own
     * position.
     */
    static void capturePlaylistListScrollState(MainActivity app) {
        if (app.libraryListView == null || app.libraryListView.getVisibility() != View.VISIBLE) {
            app.playlistListRestorePending = false;
            return;
        }
        app.playlistListRestorePosition = Math.max(0, app.libraryListView.getFirstVisiblePosition());
        View first = app.libraryListView.getChildAt(0);
        app.playlistListRestoreOffset = first == null ? 0 : first.getTop();
        app.playlistListRestorePending = true;
    }

    static void restorePlaylistListScrollIfNeeded(MainActivity app) {
        if (!app.playlistListRestorePending || app.libraryListView == null) return;
        final int position = Math.max(0, app.playlistListRestorePosition);
        final int offset = app.playlistListRestoreOffset;
        app.playlistListRestorePending = false;
        app.libraryListView.post(() -> {
            // Applies only if the playlists section is still showing when the posted task runs.
            if (app.libraryListView != null && app.librarySection == MainActivity.LibrarySection.PLAYLISTS) {
                app.libraryListView.setSelectionFromTop(position, offset);
            }
        });
    }
}
