/*
 * Keeps a song's favorite state in step across the activity's in-memory id set, the id set saved
 * in libraryStore, a locally stored playlist under "__favorites__", and the favorite buttons on
 * screen. The id set is read from storage only once per activity, guarded by
 * favoriteSongIdsLoaded, and every reader and toggle calls ensureFavoriteSongIdsLoaded first. A
 * toggle flips membership in the set, adds the song to or removes it from the playlist, saves the
 * whole set, and then refreshes the buttons. The buttons always show the activity's current song,
 * not the song that was toggled.
 */
package com.miretor.navidrome;

import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

final class FavoriteManager {
    /**
     * After the first load the flag stops any re-read, so later changes made directly in the store
     * are not picked up. clear() before addAll stops stale ids from mixing with the loaded ones.
     */
    static void ensureFavoriteSongIdsLoaded(MainActivity activity) {
        if (activity.favoriteSongIdsLoaded) {
            return;
        }
        activity.favoriteSongIds.clear();
        activity.favoriteSongIds.addAll(activity.libraryStore().loadFavoriteSongIds());
        activity.favoriteSongIdsLoaded = true;
    }

    static boolean isCurrentSongFavorite(MainActivity activity) {
        ensureFavoriteSongIdsLoaded(activity);
        // A null current song or id counts as not favorite rather than throwing.
        return activity.currentSong != null && activity.currentSong.id != null && activity.favoriteSongIds.contains(activity.currentSong.id);
    }

    static boolean isSongFavorite(MainActivity activity, Song song) {
        ensureFavoriteSongIdsLoaded(activity);
        return song != null && song.id != null && activity.favoriteSongIds.contains(song.id);
    }


    static void toggleCurrentSongFavorite(MainActivity activity) {
        // Empty ids are rejected here with a toast, while the read-only checks above only guard
        // against null.
        if (activity.currentSong == null || activity.currentSong.id == null || activity.currentSong.id.isEmpty()) {
            activity.toast(AppStrings.t(activity, "no_song_selected"));
            return;
        }
        ensureFavoriteSongIdsLoaded(activity);
        if (activity.favoriteSongIds.contains(activity.currentSong.id)) {
            activity.favoriteSongIds.remove(activity.currentSong.id);
            removeSongFromFavoritesPlaylist(activity, activity.currentSong);
        } else {
            activity.favoriteSongIds.add(activity.currentSong.id);
            addSongToFavoritesPlaylist(activity, activity.currentSong);
        }
        // The whole set is written after every toggle, not just the change.
        activity.libraryStore().saveFavoriteSongIds(activity.favoriteSongIds);
        updateFavoriteButton(activity);
    }

    static void toggleSongFavorite(MainActivity activity, Song song) {
        // Unlike the current-song toggle, an invalid song is ignored without a toast.
        if (song == null || song.id == null || song.id.isEmpty()) return;
        ensureFavoriteSongIdsLoaded(activity);
        if (activity.favoriteSongIds.contains(song.id)) {
            activity.favoriteSongIds.remove(song.id);
            removeSongFromFavoritesPlaylist(activity, song);
        } else {
            activity.favoriteSongIds.add(song.id);
            addSongToFavoritesPlaylist(activity, song);
        }
        activity.libraryStore().saveFavoriteSongIds(activity.favoriteSongIds);
        // This refresh still shows the current song, which covers the case where the toggled song
        // is the one playing.
        updateFavoriteButton(activity);
    }

    /**
     * Every button field that is null is skipped. With no current song, each button is disabled
     * and dimmed to 35% alpha. A favorite shows a filled heart tinted red; otherwise an outline
     * heart tinted slate.
     */
    static void updateFavoriteButton(MainActivity activity) {
        ImageButton miniFavoriteButton = activity.miniFavoriteButton;
        ImageButton heroFavoriteButton = activity.heroFavoriteButton;
        ImageButton compactFavoriteButton = activity.compactFavoriteButton;
        boolean hasSong = activity.currentSong != null;
        boolean favorite = isCurrentSongFavorite(activity);

        if (miniFavoriteButton != null) {
            miniFavoriteButton.setEnabled(hasSong);
            miniFavoriteButton.setAlpha(hasSong ? 1.0f : 0.35f);
            miniFavoriteButton.setImageResource(favorite ? R.drawable.ic_feather_heart_filled : R.drawable.ic_feather_heart);
            miniFavoriteButton.setColorFilter(favorite ? 0xffef4444 : 0xff64748b);
            miniFavoriteButton.setContentDescription(favorite ? AppStrings.t(activity, "remove_from_favorites") : AppStrings.t(activity, "add_to_favorites"));
        }
        if (heroFavoriteButton != null) {
            heroFavoriteButton.setEnabled(hasSong);
            heroFavoriteButton.setAlpha(hasSong ? 1.0f : 0.35f);
            heroFavoriteButton.setImageResource(favorite ? R.drawable.ic_feather_heart_filled : R.drawable.ic_feather_heart);
            heroFavoriteButton.setColorFilter(favorite ? 0xffef4444 : 0xff64748b);
            heroFavoriteButton.setContentDescription(favorite ? AppStrings.t(activity, "remove_from_favorites") : AppStrings.t(activity, "add_to_favorites"));
        }
        if (compactFavoriteButton != null) {
            compactFavoriteButton.setEnabled(hasSong);
            compactFavoriteButton.setAlpha(hasSong ? 1.0f : 0.35f);
            compactFavoriteButton.setImageResource(favorite ? R.drawable.ic_feather_heart_filled : R.drawable.ic_feather_heart);
            compactFavoriteButton.setColorFilter(favorite ? 0xffef4444 : 0xff64748b);
            compactFavoriteButton.setContentDescription(favorite ? AppStrings.t(activity, "remove_from_favorites") : AppStrings.t(activity, "add_to_favorites"));
        }

        // The settings and more buttons share the has-song state, so they are disabled with no
        // current song even though they have nothing to do with favorites.
        if (activity.miniSettingsButton != null) {
            activity.miniSettingsButton.setEnabled(hasSong);
            activity.miniSettingsButton.setAlpha(hasSong ? 1.0f : 0.35f);
            activity.miniSettingsButton.setContentDescription(AppStrings.t(activity, hasSong ? "playback_settings" : "playback_settings_unavailable"));
        }
        if (activity.compactMoreButton != null) {
            activity.compactMoreButton.setEnabled(hasSong);
            activity.compactMoreButton.setAlpha(hasSong ? 1.0f : 0.35f);
        }
        if (activity.heroMoreButton != null) {
            activity.heroMoreButton.setEnabled(hasSong);
            activity.heroMoreButton.setAlpha(hasSong ? 1.0f : 0.35f);
            activity.heroMoreButton.setContentDescription(AppStrings.t(activity, hasSong ? "song_actions" : "song_actions_unavailable"));
        }
    }

    static Playlist buildFavoritesPlaylist(MainActivity activity) {
        ensureFavoriteSongIdsLoaded(activity);
        List<Song> local = activity.libraryStore().loadPlaylistSongs("__favorites__");
        // The count is the larger of the stored playlist size and the id count. With 3 stored
        // songs and 5 ids it reports 5. With no stored playlist it falls back to the id count.
        int songCount = local == null ? activity.favoriteSongIds.size() : local.size();
        return new Playlist("__favorites__", AppStrings.t(activity, "favorites"), Math.max(songCount, activity.favoriteSongIds.size()));
    }

    /**
     * New favorites go to the front of the list. If the id is already present, the method returns
     * before saving, so nothing is written.
     */
    static void addSongToFavoritesPlaylist(MainActivity activity, Song song) {
        if (song == null || song.id == null) return;
        List<Song> songs = activity.libraryStore().loadPlaylistSongs("__favorites__");
        // A null result from the store starts a new list, so the first favorite creates the
        // playlist.
        if (songs == null) songs = new ArrayList<>();
        for (Song existing : songs) {
            if (existing != null && song.id.equals(existing.id)) return;
        }
        songs.add(0, song);
        activity.libraryStore().savePlaylistSongs("__favorites__", songs);
    }

    static void removeSongFromFavoritesPlaylist(MainActivity activity, Song song) {
        if (song == null || song.id == null) return;
        List<Song> songs = activity.libraryStore().loadPlaylistSongs("__favorites__");
        // With no stored playlist there is nothing to remove and nothing is saved.
        if (songs == null) return;
        for (int i = 0; i < songs.size(); i++) {
            Song existing = songs.get(i);
            if (existing != null && song.id.equals(existing.id)) {
                songs.remove(i);
                // Only the first matching entry is removed. If no entry matches, the unchanged
                // list is still saved.
                break;
            }
        }
        activity.libraryStore().savePlaylistSongs("__favorites__", songs);
    }
}
