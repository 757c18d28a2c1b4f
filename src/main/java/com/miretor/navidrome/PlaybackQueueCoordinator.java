/*
 * Keeps MainActivity's playback queue and the ExoPlayer playlist in step when the shuffle mode
 * changes. The activity holds an unshuffled source list and an anchor song id.
 * rebuildPlaybackQueueForMode reorders the source, or the current queue when no source is set,
 * through buildQueueSnapshot, then hands the new order to the player at the same position.
 * Shuffling is done in the list itself, so the activity index and the player index match.
 */
package com.miretor.navidrome;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class PlaybackQueueCoordinator {
    private PlaybackQueueCoordinator() {}

    /**
     * Replaces the contents, not the list object; null leaves the source empty.
     */
    static void setPlaybackQueueSource(MainActivity a, List<Song> songs) {
        a.playbackQueueSource.clear();
        if (songs != null) a.playbackQueueSource.addAll(songs);
    }

    static void setPlaybackQueueAnchor(MainActivity a, Song song) {
        // A missing song or id stores an empty string, which the rebuild treats as no anchor.
        a.playbackQueueAnchorSongId = song != null && song.id != null ? song.id : "";
    }

    static void rebuildPlaybackQueueForMode(MainActivity a) {
        ExoPlayer player = a.player;
        // With no player or no queue there is nothing to reorder, and the UI refresh at the end is
        // skipped too.
        if (player == null || a.playbackQueue.isEmpty()) return;
        // The flag stays raised for the whole rebuild and is cleared in finally, including on the
        // early returns.
        a.queuePreparing = true;
        try {
            List<Song> rebuilt;
            if (a.playbackQueueSource.isEmpty()) {
                rebuilt = new ArrayList<>(a.playbackQueue);
            } else {
                rebuilt = new ArrayList<>(a.playbackQueueSource);
            }
            if (rebuilt.isEmpty()) return;
            Song anchor = a.currentSong;
            MediaItem currentItem = player.getCurrentMediaItem();
            String anchorSongId = "";
            // Anchor priority is the activity's current song, then the player's current media id,
            // then the last stored anchor id; if all are empty there is no anchor.
            if (anchor != null && anchor.id != null && !anchor.id.isEmpty()) {
                anchorSongId = anchor.id;
            } else if (currentItem != null && currentItem.mediaId != null && !currentItem.mediaId.isEmpty()) {
                anchorSongId = currentItem.mediaId;
            } else if (a.playbackQueueAnchorSongId != null && !a.playbackQueueAnchorSongId.isEmpty()) {
                anchorSongId = a.playbackQueueAnchorSongId;
            }
            Song actualAnchor = findSongById(rebuilt, anchorSongId);
            rebuilt = buildQueueSnapshot(rebuilt, actualAnchor, anchorSongId, a.shuffleMode);
            if (rebuilt.isEmpty()) return;
            int newIndex = indexOfSongId(rebuilt, anchorSongId);
            if (newIndex < 0 && actualAnchor != null) newIndex = indexOfSong(rebuilt, actualAnchor);
            // With no match, the old index is kept if it still fits, else 0 is used; for example,
            // currentIndex 7 in a 5-song list gives 0.
            if (newIndex < 0 || newIndex >= rebuilt.size()) {
                newIndex = a.currentIndex >= 0 && a.currentIndex < rebuilt.size() ? a.currentIndex : 0;
            }
            List<MediaItem> items = new ArrayList<>();
            for (Song s : rebuilt) items.add(a.mediaItemForSong(s));
            // The position is read before setMediaItems replaces the playlist, so the song resumes
            // where it was.
            long position = Math.max(0L, player.getCurrentPosition());
            a.playbackQueue.clear();
            a.playbackQueue.addAll(rebuilt);
            a.currentIndex = newIndex;
            a.currentSong = a.playbackQueue.get(a.currentIndex);
            setPlaybackQueueAnchor(a, a.currentSong);
            a.restoredPlaybackPosition = position;
            try {
                // The player's shuffle stays off because the list order already carries it; errors
                // here are dropped, since the activity state is already updated.
                player.setShuffleModeEnabled(false);
                player.setMediaItems(items, newIndex, position);
                player.prepare();
            } catch (Exception ignored) {}
        } catch (Exception e) {
            AppLog.e("MiretorPlayer", "rebuildPlaybackQueueForMode sync failed: " + e.getMessage());
        } finally {
            a.queuePreparing = false;
        }
        // The refresh and save run after a caught failure, but not after the early returns inside
        // the try.
        a.updateCurrentSongUi();
        a.refreshPlaybackStatus();
        a.updateTransportButtons();
        a.savePlaybackState();
        a.refreshQueueDialog();
    }

    private static Song findSongById(List<Song> songs, String id) {
        if (songs == null || id == null || id.isEmpty()) return null;
        for (Song s : songs) {
            if (s != null && id.equals(s.id)) return s;
        }
        return null;
    }

    private static int indexOfSong(List<Song> songs, Song target) {
        if (songs == null || target == null || target.id == null || target.id.isEmpty()) return -1;
        for (int i = 0; i < songs.size(); i++) {
            Song s = songs.get(i);
            if (s != null && target.id.equals(s.id)) return i;
        }
        return -1;
    }

    private static int indexOfSongId(List<Song> songs, String id) {
        if (songs == null || id == null || id.isEmpty()) return -1;
        for (int i = 0; i < songs.size(); i++) {
            Song s = songs.get(i);
            if (s != null && id.equals(s.id)) return i;
        }
        return -1;
    }

    /**
     * In shuffle mode the anchor, looked up by id if not given, is taken out and put first, and
     * the rest is shuffled: source A, B, C, D with anchor C gives C, then A, B, D in random order.
     * Without shuffle the result is a copy in source order, and a null or empty source gives an
     * empty list.
     */
    static List<Song> buildQueueSnapshot(List<Song> source, Song anchor, String anchorSongId, boolean shuffleEnabled) {
        List<Song> snapshot = new ArrayList<>();
        if (source == null || source.isEmpty()) return snapshot;
        if (shuffleEnabled) {
            List<Song> shuffledRest = new ArrayList<>(source);
            Song actualAnchor = anchor;
            if (actualAnchor == null && anchorSongId != null && !anchorSongId.isEmpty()) {
                actualAnchor = findSongById(shuffledRest, anchorSongId);
            }
            if (actualAnchor != null) shuffledRest.remove(actualAnchor);
            Collections.shuffle(shuffledRest);
            if (actualAnchor != null) snapshot.add(actualAnchor);
            snapshot.addAll(shuffledRest);
        } else {
            snapshot.addAll(source);
        }
        return snapshot;
    }
}
