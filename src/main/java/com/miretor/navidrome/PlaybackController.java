/*
 * Drives an ExoPlayer from a song queue whose state (queue, current index and song, resume
 * position, prepared and preparing flags, repeat and shuffle modes) lives entirely in a Host, so
 * every step reads and writes through it. playQueue and playSingleSong fill the host queue and
 * then call startPlayer, which turns each queued song into a MediaItem and loads the whole list
 * into the player; replaceQueue only rewrites state. togglePlayback, playOffset and
 * cyclePlaybackMode act on whatever the player already holds. The queue and
 * restoredPlaybackPosition must be set before startPlayer runs, because startPlayer reads both and
 * then resets the position to zero.
 */
package com.miretor.navidrome;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class PlaybackController {
    /**
     * Paired getter and setter methods of the same name expose each piece of shared state; the
     * controller keeps no state of its own besides this host.
     */
    interface Host {
        List<Song> songs();

        List<Song> playbackQueue();

        Song currentSong();

        void currentSong(Song song);

        int currentIndex();

        void currentIndex(int index);

        long restoredPlaybackPosition();

        void restoredPlaybackPosition(long value);

        ExoPlayer player();

        void player(ExoPlayer value);

        boolean playerPrepared();

        void playerPrepared(boolean value);

        boolean queuePreparing();

        void queuePreparing(boolean value);

        boolean repeatOne();

        void repeatOne(boolean value);

        boolean shuffleMode();

        void shuffleMode(boolean value);

        SongCacheManager cacheManager();

        PlaybackRuntime playbackRuntime();

        Handler main();

        Context context();

        float playbackSpeed();

        Player.Listener playerListener();

        long resumePlaybackPositionFor(Song song);

        void setPlaybackQueueAnchor(Song song);

        void setPlaybackQueueSource(List<Song> source);

        void setStatusText(String statusText);

        void requestPlaySongAt(int index);

        void requestPlaySingleSong(Song song);

        void cacheSong(Song song);

        void updateCurrentSongUi();

        void updateTransportButtons();

        void refreshPlaybackStatus();

        void refreshSongList();

        void rebuildPlaybackQueueForMode();

        void savePlaybackState();

        void acquirePlaybackLocks();

        void releasePlaybackLocks();

        void resetErrorSkipCount();

        boolean canPlaySong(Song song);

        String streamUrl(Song song);

        void showPage(int page);
    }

    private final Host host;

    PlaybackController(Host host) {
        this.host = host;
    }

    void playSongAt(int index) {
        host.requestPlaySongAt(index);
    }

    /**
     * An out-of-range index falls back to the first song, so index 5 on a three-song queue plays
     * song 0. A null or empty queue is ignored.
     */
    void playQueue(List<Song> queue, List<Song> source, int index, boolean shouldPlay) {
        if (queue == null || queue.isEmpty()) return;
        if (index < 0 || index >= queue.size()) {
            index = 0;
        }
        AppLog.d("MiretorPlayer", "playQueue: index=" + index + " totalSongs=" + queue.size());
        // The copy matters if the caller passes the host's own queue: clearing
        // host.playbackQueue() below would otherwise empty the list before addAll reads it.
        List<Song> queueCopy = new ArrayList<>(queue);
        // With no source list, the queue itself becomes the source.
        List<Song> sourceCopy = source == null || source.isEmpty()
                ? new ArrayList<>(queueCopy)
                : new ArrayList<>(source);
        host.currentIndex(index);
        host.currentSong(queueCopy.get(index));
        host.setPlaybackQueueAnchor(host.currentSong());
        host.restoredPlaybackPosition(host.resumePlaybackPositionFor(host.currentSong()));
        host.playbackQueue().clear();
        host.playbackQueue().addAll(queueCopy);
        host.setPlaybackQueueSource(sourceCopy);
        // Caching is requested only when playback starts, the song has no sourceUri and it is not
        // already cached, as checked by needsCache.
        if (shouldPlay && needsCache(host.currentSong())) {
            host.cacheSong(host.currentSong());
        }
        host.acquirePlaybackLocks();
        host.queuePreparing(true);
        host.updateCurrentSongUi();
        host.refreshSongList();
        host.refreshPlaybackStatus();
        host.updateTransportButtons();
        // startPlayer picks up the queue and resume position stored above.
        startPlayer(index, shouldPlay);
        host.savePlaybackState();
    }

    /**
     * Updates queue, index and position without touching the player, so the player keeps its old
     * items until startPlayer runs. A negative position is stored as 0, and that position waits
     * for the next startPlayer.
     */
    void replaceQueue(List<Song> queue, int currentIndex, long positionMs, boolean shouldPlay) {
        if (queue == null || queue.isEmpty()) return;
        int index = currentIndex;
        if (index < 0 || index >= queue.size()) {
            index = 0;
        }
        AppLog.d("MiretorPlayer", "replaceQueue: index=" + index
                + " totalSongs=" + queue.size()
                + " startPosition=" + positionMs);
        host.currentIndex(index);
        host.currentSong(queue.get(index));
        host.setPlaybackQueueAnchor(host.currentSong());
        host.restoredPlaybackPosition(Math.max(0, positionMs));
        host.playbackQueue().clear();
        host.playbackQueue().addAll(queue);
        // Unlike playQueue, the queue list itself is passed as the source rather than a copy.
        host.setPlaybackQueueSource(queue);
        host.acquirePlaybackLocks();
        host.updateCurrentSongUi();
        host.refreshSongList();
        host.refreshPlaybackStatus();
        host.updateTransportButtons();
        host.savePlaybackState();
    }

    /**
     * Builds a one-song queue that always starts from position 0 and always plays; the song list
     * is not refreshed here.
     */
    void playSingleSong(Song song) {
        if (song == null) return;
        List<Song> queue = new ArrayList<>();
        queue.add(song);
        AppLog.d("MiretorPlayer", "playSingleSong: " + song.title);
        host.currentIndex(0);
        host.currentSong(song);
        host.setPlaybackQueueAnchor(song);
        host.restoredPlaybackPosition(0);
        host.playbackQueue().clear();
        host.playbackQueue().add(song);
        host.setPlaybackQueueSource(queue);
        host.acquirePlaybackLocks();
        host.updateCurrentSongUi();
        host.refreshPlaybackStatus();
        host.updateTransportButtons();
        startPlayer(0, true);
        host.savePlaybackState();
    }

    void startPlayer(int index) {
        startPlayer(index, true);
    }

    /**
     * The error skip count is reset and any running fade is cancelled before the player is
     * rebuilt, so a half-finished fade cannot change the volume of the new queue.
     */
    void startPlayer(int index, boolean shouldPlay) {
        AppLog.d("MiretorPlayer", "startPlayer: startIndex=" + index
                + " queueSize=" + host.playbackQueue().size());
        host.resetErrorSkipCount();
        host.playbackRuntime().cancelFade();
        try {
            Intent playbackIntent = new Intent(host.context(), PlaybackService.class);
            host.context().startService(playbackIntent);
            ExoPlayer player = host.playbackRuntime().ensurePlayer(host.context(), host.playerListener());
            host.player(player);
            host.queuePreparing(true);
            // Stopping and clearing first means the player only ever holds the list built below,
            // and playerPrepared stays false until the listener reports otherwise.
            player.stop();
            player.clearMediaItems();
            host.playerPrepared(false);
            long startPositionMs = Math.max(0, host.restoredPlaybackPosition());
            List<MediaItem> mediaItems = new ArrayList<>();
            // An empty queue is filled from the host's song list, so a call with no queue plays
            // the whole library.
            if (host.playbackQueue().isEmpty()) {
                host.playbackQueue().addAll(host.songs());
            }
            int startMediaIndex = 0;
            boolean found = false;
            // A song whose MediaItem cannot be built is skipped, so media indices can drift from
            // queue indices. With queue [A, B, C], B failing and index 2, C lands at media index 1
            // and startMediaIndex becomes 1. A failure on the requested song itself is rethrown
            // and ends the whole call.
            for (int queueIndex = 0; queueIndex < host.playbackQueue().size(); queueIndex++) {
                Song queuedSong = host.playbackQueue().get(queueIndex);
                try {
                    MediaItem mediaItem = mediaItemForSong(queuedSong);
                    int mediaIndex = mediaItems.size();
                    mediaItems.add(mediaItem);
                    if (queueIndex == index) {
                        startMediaIndex = mediaIndex;
                        found = true;
                    }
                } catch (Exception error) {
                    AppLog.d("MiretorPlayer", "Skipping unplayable queue item: "
                            + (queuedSong == null ? "null" : queuedSong.id)
                            + " error=" + error.getMessage());
                    if (queueIndex == index) {
                        throw error;
                    }
                }
            }
            // Fails when nothing is playable or the requested song was never added.
            if (mediaItems.isEmpty() || !found) {
                throw new IllegalStateException("No playable media items");
            }
            // Player-level shuffle is kept off; shuffle mode works by rebuilding the host queue,
            // as cyclePlaybackMode does.
            player.setShuffleModeEnabled(false);
            player.setMediaItems(mediaItems, startMediaIndex, startPositionMs);
            player.setRepeatMode(host.repeatOne() ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
            player.prepare();
            // Playing fades in and holds the playback locks. Staying paused sets full volume so
            // the player is not left silent by a fade, and releases the locks.
            if (shouldPlay) {
                host.playbackRuntime().fadeIn(player);
                player.play();
                host.acquirePlaybackLocks();
            } else {
                player.setVolume(1.0f);
                player.pause();
                host.releasePlaybackLocks();
            }
            // The stored resume position is used once; resetting it stops a later rebuild from
            // seeking to the old position.
            host.restoredPlaybackPosition(0);
            host.queuePreparing(false);
            host.updateCurrentSongUi();
            host.refreshPlaybackStatus();
            host.updateTransportButtons();
            host.savePlaybackState();
            if (shouldPlay) {
                // A second UI update half a second later picks up state the player has not
                // reported yet right after play().
                host.main().postDelayed(() -> host.updateCurrentSongUi(), 500);
            }
        } catch (Exception error) {
            host.queuePreparing(false);
            host.releasePlaybackLocks();
            host.setStatusText("Cannot play: " + error.getMessage());
        }
    }

    /**
     * Has three outcomes: with no player it builds one from the queue, with an unprepared player
     * it tries to recover, and otherwise it flips between pause and play.
     */
    void togglePlayback() {
        ExoPlayer player = host.playbackRuntime().ensurePlayer(host.context(), host.playerListener());
        host.player(player);
        AppLog.d("MiretorPlayer", "togglePlayback: player=" + (player != null)
                + " prep=" + host.playerPrepared()
                + " playing=" + (player != null && player.isPlaying())
                + " state=" + (player != null ? player.getPlaybackState() : -1));
        // With no player, a stale index is reset to 0, the song list is replaced by the queue, and
        // the current song is cached if needed before startPlayer. With an empty queue it falls
        // back to the first song of the list through the host.
        if (player == null) {
            if (!host.playbackQueue().isEmpty()) {
                if (host.currentIndex() < 0 || host.currentIndex() >= host.playbackQueue().size()) {
                    host.currentIndex(0);
                }
                host.currentSong(host.playbackQueue().get(host.currentIndex()));
                host.songs().clear();
                host.songs().addAll(host.playbackQueue());
                if (needsCache(host.currentSong())) {
                    host.cacheSong(host.currentSong());
                }
                host.acquirePlaybackLocks();
                host.updateCurrentSongUi();
                host.refreshPlaybackStatus();
                host.updateTransportButtons();
                startPlayer(host.currentIndex());
            } else if (!host.songs().isEmpty()) {
                playSongAt(0);
            }
            return;
        }
        // If the player is not marked prepared, IDLE or ENDED is retried with prepare and play.
        // Any other state is still loading, so only the status is refreshed.
        if (!host.playerPrepared()) {
            int state = player.getPlaybackState();
            if (state == Player.STATE_IDLE || state == Player.STATE_ENDED) {
                AppLog.d("MiretorPlayer", "togglePlayback: recovering from IDLE/ENDED state");
                player.prepare();
                player.play();
            } else {
                AppLog.d("MiretorPlayer", "togglePlayback: player not ready yet, state=" + state);
                host.refreshPlaybackStatus();
            }
            return;
        }
        try {
            // A player that is marked prepared but is IDLE has lost its media, so it is rebuilt
            // from the current queue index when that index is valid.
            if (player.getPlaybackState() == Player.STATE_IDLE) {
                AppLog.d("MiretorPlayer", "togglePlayback: player in IDLE, rebuilding");
                host.playerPrepared(false);
                if (!host.playbackQueue().isEmpty() && host.currentIndex() >= 0 && host.currentIndex() < host.playbackQueue().size()) {
                    startPlayer(host.currentIndex());
                }
            } else if (player.isPlaying()) {
                AppLog.d("MiretorPlayer", "togglePlayback: pausing");
                host.playbackRuntime().fadeOut(player);
                player.pause();
                host.releasePlaybackLocks();
            } else {
                AppLog.d("MiretorPlayer", "togglePlayback: resuming");
                host.acquirePlaybackLocks();
                host.playbackRuntime().fadeIn(player);
                player.play();
            }
        } catch (RuntimeException error) {
            AppLog.e("MiretorPlayer", "togglePlayback exception: " + error.getMessage());
        }
    }

    /**
     * Moves by offset through the queue and wraps at both ends: on a four-song queue, -1 from
     * index 0 gives 3 and +1 from index 3 gives 0. It always starts at position 0 and plays.
     */
    void playOffset(int offset) {
        ExoPlayer player = host.playbackRuntime().ensurePlayer(host.context(), new Player.Listener() {
        });
        host.player(player);
        AppLog.d("MiretorPlayer", "playOffset: offset=" + offset
                + " prep=" + host.playerPrepared()
                + " playing=" + (player != null && player.isPlaying()));
        if (host.currentSong() == null || host.playbackQueue().isEmpty()) return;
        // A negative stored index falls back to the current song's position in the queue. If the
        // song is not found there, nothing happens.
        int currentIndex = host.currentIndex() >= 0
                ? host.currentIndex()
                : host.playbackQueue().indexOf(host.currentSong());
        if (currentIndex < 0) return;
        int index = currentIndex + offset;
        if (index < 0) {
            index = host.playbackQueue().size() - 1;
        } else if (index >= host.playbackQueue().size()) {
            index = 0;
        }
        playQueueIndex(player, index, 0, true);
    }

    /**
     * Finds the song's media item by mediaId rather than by queue index, because startPlayer may
     * have skipped items and shifted the indices. A song with no id, or with no matching item, is
     * ignored.
     */
    private void playQueueIndex(ExoPlayer player, int index, long positionMs, boolean shouldPlay) {
        if (player == null || index < 0 || index >= host.playbackQueue().size()) return;
        Song song = host.playbackQueue().get(index);
        if (song == null || song.id == null || song.id.isEmpty()) return;
        int mediaIndex = indexOfMediaItemId(player, song.id);
        if (mediaIndex < 0) {
            AppLog.d("MiretorPlayer", "playQueueIndex: missing media item for " + song.id);
            return;
        }
        // Replace the queued item so playback uses the cached local file.
        if (host.cacheManager().isSongCached(song)) {
            player.removeMediaItem(mediaIndex);
            player.addMediaItem(mediaIndex, mediaItemForSong(song));
        }
        host.currentIndex(index);
        host.currentSong(song);
        host.setPlaybackQueueAnchor(song);
        host.restoredPlaybackPosition(Math.max(0, positionMs));
        if (host.playbackQueue().size() > index) {
            host.playbackQueue().set(index, song);
        }
        host.updateCurrentSongUi();
        host.refreshPlaybackStatus();
        host.updateTransportButtons();
        // Host state and UI are updated before the seek, so they already show the new song when
        // the player moves.
        player.seekTo(mediaIndex, Math.max(0, positionMs));
        if (shouldPlay) {
            player.play();
        }
        host.savePlaybackState();
    }

    /**
     * Linear scan returning the first item with the given id, or -1.
     */
    private int indexOfMediaItemId(ExoPlayer player, String mediaId) {
        if (player == null || mediaId == null || mediaId.isEmpty()) return -1;
        for (int i = 0; i < player.getMediaItemCount(); i++) {
            MediaItem item = player.getMediaItemAt(i);
            if (item != null && mediaId.equals(item.mediaId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Cycles off, then repeat-one, then shuffle, then back to off.
     */
    void cyclePlaybackMode() {
        boolean previousShuffle = host.shuffleMode();
        if (!host.repeatOne() && !host.shuffleMode()) {
            host.repeatOne(true);
            host.shuffleMode(false);
        } else if (host.repeatOne()) {
            host.repeatOne(false);
            host.shuffleMode(true);
        } else {
            host.repeatOne(false);
            host.shuffleMode(false);
        }
        // With no player yet, only the flags change. The host queue is rebuilt only when the
        // shuffle flag actually changed, so off to repeat-one leaves the queue alone.
        if (host.player() != null) {
            host.player().setRepeatMode(host.repeatOne() ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
            host.player().setShuffleModeEnabled(false);
            if (previousShuffle != host.shuffleMode()) {
                host.rebuildPlaybackQueueForMode();
            }
        }
        host.updateTransportButtons();
    }

    /**
     * Sources starting with http, https, content or file are parsed as URIs. Anything else is
     * treated as a local file path, such as a cached file's absolute path.
     */
    MediaItem mediaItemForSong(Song song) {
        String source = mediaSourceForSong(song);
        Uri uri = source.startsWith("http://") || source.startsWith("https://")
                || source.startsWith("content://") || source.startsWith("file://")
                ? Uri.parse(source) : Uri.fromFile(new File(source));
        MediaMetadata metadata = buildMediaMetadata(song);
        return new MediaItem.Builder()
                .setUri(uri)
                .setMediaId(song.id)
                .setMediaMetadata(metadata)
                .build();
    }

    /**
     * Precedence is an explicit sourceUri, then the cached local file, then the stream URL.
     */
    private String mediaSourceForSong(Song song) {
        if (song.sourceUri != null && !song.sourceUri.isEmpty()) return song.sourceUri;
        if (host.cacheManager().isSongCached(song)) return host.cacheManager().musicFile(song).getAbsolutePath();
        return host.streamUrl(song);
    }

    private MediaMetadata buildMediaMetadata(Song song) {
        String title = SongDisplayUtils.metadataTitle(song);
        String artist = SongDisplayUtils.metadataArtist(song);
        return new MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(artist)
                .setAlbumTitle(song.album)
                .setDisplayTitle(title)
                .build();
    }

    /**
     * True only for a non-null song with no sourceUri that is not yet cached; a song with a
     * sourceUri never needs caching.
     */
    private boolean needsCache(Song song) {
        return song != null && (song.sourceUri == null || song.sourceUri.isEmpty())
                && !host.cacheManager().isSongCached(song);
    }
}
