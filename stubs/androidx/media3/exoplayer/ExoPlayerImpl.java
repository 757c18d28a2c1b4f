// Stand-in for the androidx.media3 ExoPlayer implementation: keeps real player state, makes no
// sound. The position runs on SystemClock.elapsedRealtime() times the speed while playing. A file
// item's duration is read from its audio header; other items' durations stay unknown, and no
// network is used. Listeners are told of each change on the thread that called the player.
package androidx.media3.exoplayer;

import android.net.Uri;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;

import org.jaudiotagger.audio.AudioFileIO;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

final class ExoPlayerImpl implements ExoPlayer {
    private final CopyOnWriteArrayList<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<MediaItem> items = new ArrayList<>();
    private final List<Integer> shuffleOrder = new ArrayList<>();
    private final Map<MediaItem, Long> durations = new HashMap<>();
    private int index;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean released;
    private int repeatMode = REPEAT_MODE_OFF;
    private boolean shuffle;
    private PlaybackParameters parameters = new PlaybackParameters(1f);
    private float volume = 1f;
    private long basePositionMs;
    private long baseRealtimeMs;
    private boolean reportedPlaying;
    private PlaybackException pendingError;

    @Override
    public void addListener(Player.Listener listener) {
        if (listener != null && !released) listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(Player.Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setMediaItem(MediaItem mediaItem) {
        setMediaItems(Collections.singletonList(mediaItem), 0, 0);
    }

    @Override
    public void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        MediaItem oldItem = currentItem();
        int oldState = state;
        rebase();
        items.clear();
        items.addAll(mediaItems);
        durations.keySet().retainAll(items);
        rebuildShuffleOrder();
        index = items.isEmpty() ? 0 : Math.max(0, Math.min(startIndex, items.size() - 1));
        basePositionMs = startPositionMs == C.TIME_UNSET ? 0 : Math.max(0, startPositionMs);
        settle();
        report(oldItem, oldState, MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED, false);
    }

    @Override
    public void addMediaItem(MediaItem mediaItem) {
        addMediaItem(items.size(), mediaItem);
    }

    @Override
    public void addMediaItem(int at, MediaItem mediaItem) {
        MediaItem oldItem = currentItem();
        int oldState = state;
        rebase();
        at = Math.max(0, Math.min(at, items.size()));
        boolean wasEmpty = items.isEmpty();
        items.add(at, mediaItem);
        rebuildShuffleOrder();
        if (wasEmpty) {
            index = 0;
            basePositionMs = 0;
            settle();
        } else if (at <= index) {
            index++;
        }
        report(oldItem, oldState, MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED, false);
    }

    /**
     * When the current item is removed the next one takes its place; when it was the last one
     * the player ends (unless idle) and points at the first item.
     */
    @Override
    public void removeMediaItem(int at) {
        if (at < 0 || at >= items.size()) return;
        MediaItem oldItem = currentItem();
        int oldState = state;
        rebase();
        durations.remove(items.remove(at));
        rebuildShuffleOrder();
        if (at < index) {
            index--;
        } else if (at == index) {
            basePositionMs = 0;
            if (index >= items.size()) {
                index = 0;
                if (state != STATE_IDLE) state = STATE_ENDED;
            } else {
                settle();
            }
        }
        report(oldItem, oldState, MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED, false);
    }

    @Override
    public void clearMediaItems() {
        setMediaItems(new ArrayList<MediaItem>(), 0, 0);
    }

    @Override
    public int getMediaItemCount() {
        return items.size();
    }

    @Override
    public MediaItem getMediaItemAt(int at) {
        return items.get(at);
    }

    @Override
    public MediaItem getCurrentMediaItem() {
        advanceIfEnded();
        return currentItem();
    }

    @Override
    public int getCurrentMediaItemIndex() {
        advanceIfEnded();
        return index;
    }

    /** With items the player becomes ready, or idle with an error if the item can't be opened. */
    @Override
    public void prepare() {
        if (released || state != STATE_IDLE || items.isEmpty()) return;
        rebase();
        state = STATE_READY;
        settle();
        report(currentItem(), STATE_IDLE, MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED, false);
    }

    @Override
    public void play() {
        setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        setPlayWhenReady(false);
    }

    @Override
    public void setPlayWhenReady(boolean value) {
        if (playWhenReady == value) return;
        rebase();
        playWhenReady = value;
        report(currentItem(), state, MEDIA_ITEM_TRANSITION_REASON_SEEK, false);
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /** Keeps the items and the position; the player goes idle. */
    @Override
    public void stop() {
        int oldState = state;
        rebase();
        state = STATE_IDLE;
        report(currentItem(), oldState, MEDIA_ITEM_TRANSITION_REASON_SEEK, false);
    }

    /** A released player tells no listener anything and can't be prepared again. */
    @Override
    public void release() {
        rebase();
        released = true;
        state = STATE_IDLE;
        listeners.clear();
        reportedPlaying = false;
    }

    @Override
    public int getPlaybackState() {
        advanceIfEnded();
        return state;
    }

    @Override
    public boolean isPlaying() {
        advanceIfEnded();
        return playingNow();
    }

    @Override
    public long getCurrentPosition() {
        advanceIfEnded();
        long position = rawPosition();
        long duration = knownDuration();
        return duration > 0 ? Math.min(position, duration) : position;
    }

    @Override
    public long getDuration() {
        long duration = knownDuration();
        return duration > 0 ? duration : C.TIME_UNSET;
    }

    @Override
    public void seekTo(long positionMs) {
        seekTo(index, positionMs);
    }

    /** An index outside the item list is ignored. Seeking out of the ended state makes it ready. */
    @Override
    public void seekTo(int mediaItemIndex, long positionMs) {
        if (released || mediaItemIndex < 0 || (!items.isEmpty() && mediaItemIndex >= items.size())) return;
        MediaItem oldItem = currentItem();
        int oldIndex = index;
        int oldState = state;
        rebase();
        index = items.isEmpty() ? 0 : mediaItemIndex;
        basePositionMs = positionMs == C.TIME_UNSET ? 0 : Math.max(0, positionMs);
        settle();
        report(oldItem, oldState, MEDIA_ITEM_TRANSITION_REASON_SEEK, index != oldIndex);
    }

    /** Repeat-one counts as off here, as in media3; repeat-all wraps round. */
    @Override
    public void seekToNextMediaItem() {
        int next = neighbour(1, repeatMode == REPEAT_MODE_ALL);
        if (next >= 0) seekTo(next, 0);
    }

    @Override
    public void seekToPreviousMediaItem() {
        int previous = neighbour(-1, repeatMode == REPEAT_MODE_ALL);
        if (previous >= 0) seekTo(previous, 0);
    }

    @Override
    public int getRepeatMode() {
        return repeatMode;
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    @Override
    public boolean getShuffleModeEnabled() {
        return shuffle;
    }

    @Override
    public void setShuffleModeEnabled(boolean shuffleModeEnabled) {
        if (shuffle == shuffleModeEnabled) return;
        shuffle = shuffleModeEnabled;
        rebuildShuffleOrder();
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return parameters;
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        if (playbackParameters == null) return;
        rebase();
        parameters = playbackParameters;
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
    }

    private MediaItem currentItem() {
        return items.isEmpty() ? null : items.get(index);
    }

    private boolean playingNow() {
        return !released && state == STATE_READY && playWhenReady;
    }

    private long rawPosition() {
        if (!playingNow()) return basePositionMs;
        long elapsed = SystemClock.elapsedRealtime() - baseRealtimeMs;
        return basePositionMs + (long) (elapsed * parameters.speed);
    }

    /** Folds the time played so far into basePositionMs, before anything that changes its rate. */
    private void rebase() {
        basePositionMs = rawPosition();
        baseRealtimeMs = SystemClock.elapsedRealtime();
    }

    /** Re-checks a prepared player after its current item changed: ready, ended or in error. */
    private void settle() {
        if (state == STATE_IDLE) return;
        if (items.isEmpty()) {
            state = STATE_ENDED;
            return;
        }
        PlaybackException error = openError(currentItem());
        if (error != null) {
            state = STATE_IDLE;
            pendingError = error;
        } else {
            state = STATE_READY;
        }
    }

    /** Only a file uri can be checked here: it must be a readable file. */
    private PlaybackException openError(MediaItem item) {
        File file = fileOf(item);
        if (file == null || (file.isFile() && file.canRead())) return null;
        return new PlaybackException("Source error: cannot open " + file, null,
                PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND);
    }

    private static File fileOf(MediaItem item) {
        Uri uri = item == null || item.localConfiguration == null ? null : item.localConfiguration.uri;
        if (uri == null || !"file".equals(uri.getScheme()) || uri.getPath() == null) return null;
        return new File(uri.getPath());
    }

    /** The current item's duration in ms from its file's audio header, or 0 when unknown. */
    private long knownDuration() {
        MediaItem item = currentItem();
        if (item == null) return 0;
        Long known = durations.get(item);
        if (known != null) return known;
        long duration = 0;
        File file = fileOf(item);
        if (file != null && file.isFile()) {
            try {
                duration = Math.round(AudioFileIO.read(file).getAudioHeader().getPreciseTrackLength() * 1000);
            } catch (Exception ignored) {
                // Not a format the header reader knows: the duration stays unknown.
            }
        }
        durations.put(item, duration);
        return duration;
    }

    private void rebuildShuffleOrder() {
        shuffleOrder.clear();
        for (int i = 0; i < items.size(); i++) shuffleOrder.add(i);
        if (shuffle) Collections.shuffle(shuffleOrder);
    }

    /** The index before (-1) or after (+1) the current one in play order, or -1 if there is none. */
    private int neighbour(int step, boolean wrap) {
        if (items.isEmpty()) return -1;
        int n = items.size();
        int at = shuffle ? shuffleOrder.indexOf(index) : index;
        int to = at + step;
        if (to < 0 || to >= n) {
            if (!wrap) return -1;
            to = (to + n) % n;
        }
        return shuffle ? shuffleOrder.get(to) : to;
    }

    /**
     * Called by the getters: once a playing item with a known duration has run to its end, the
     * player repeats it, moves to the next item, or ends, as the repeat mode says.
     */
    private void advanceIfEnded() {
        if (!playingNow()) return;
        long duration = knownDuration();
        if (duration <= 0 || rawPosition() < duration) return;
        MediaItem oldItem = currentItem();
        int oldState = state;
        rebase();
        int next = repeatMode == REPEAT_MODE_ONE ? index : neighbour(1, repeatMode == REPEAT_MODE_ALL);
        if (next < 0) {
            basePositionMs = duration;
            state = STATE_ENDED;
            report(oldItem, oldState, MEDIA_ITEM_TRANSITION_REASON_AUTO, false);
            return;
        }
        boolean same = next == index;
        index = next;
        basePositionMs = 0;
        settle();
        report(oldItem, oldState,
                same ? MEDIA_ITEM_TRANSITION_REASON_REPEAT : MEDIA_ITEM_TRANSITION_REASON_AUTO, same);
    }

    /** Tells the listeners what changed since the old values were taken. */
    private void report(MediaItem oldItem, int oldState, int reason, boolean forceTransition) {
        MediaItem item = currentItem();
        PlaybackException error = pendingError;
        pendingError = null;
        boolean playing = playingNow();
        boolean playingChanged = playing != reportedPlaying;
        reportedPlaying = playing;
        if (forceTransition || item != oldItem) {
            for (Player.Listener l : listeners) l.onMediaItemTransition(item, reason);
            if (item != null && (oldItem == null || item.mediaMetadata != oldItem.mediaMetadata)) {
                for (Player.Listener l : listeners) l.onMediaMetadataChanged(item.mediaMetadata);
            }
        }
        if (error != null) {
            for (Player.Listener l : listeners) l.onPlayerError(error);
        }
        if (state != oldState) {
            for (Player.Listener l : listeners) l.onPlaybackStateChanged(state);
        }
        if (playingChanged) {
            for (Player.Listener l : listeners) l.onIsPlayingChanged(playing);
        }
    }
}
