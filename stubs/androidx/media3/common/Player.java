// Stand-in for androidx.media3.common.Player: the player interface the app and the session use.
package androidx.media3.common;

import java.util.List;

/**
 * Declares only part of media3's Player: methods such as getBufferedPosition or hasNextMediaItem,
 * and Listener callbacks such as onEvents, are absent here.
 */
public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int REPEAT_MODE_OFF = 0;
    int REPEAT_MODE_ONE = 1;
    int REPEAT_MODE_ALL = 2;

    int MEDIA_ITEM_TRANSITION_REASON_REPEAT = 0;
    int MEDIA_ITEM_TRANSITION_REASON_AUTO = 1;
    int MEDIA_ITEM_TRANSITION_REASON_SEEK = 2;
    int MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3;

    /** Every method has an empty default, so a listener overrides only what it needs. */
    interface Listener {
        default void onIsPlayingChanged(boolean isPlaying) {}

        default void onMediaItemTransition(MediaItem mediaItem, int reason) {}

        default void onMediaMetadataChanged(MediaMetadata mediaMetadata) {}

        default void onPlaybackStateChanged(int playbackState) {}

        default void onPlayerError(PlaybackException error) {}
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void setMediaItem(MediaItem mediaItem);

    void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs);

    void addMediaItem(MediaItem mediaItem);

    void addMediaItem(int index, MediaItem mediaItem);

    void removeMediaItem(int index);

    void clearMediaItems();

    int getMediaItemCount();

    MediaItem getMediaItemAt(int index);

    MediaItem getCurrentMediaItem();

    int getCurrentMediaItemIndex();

    void prepare();

    void play();

    void pause();

    void stop();

    void release();

    int getPlaybackState();

    boolean isPlaying();

    boolean getPlayWhenReady();

    void setPlayWhenReady(boolean playWhenReady);

    long getCurrentPosition();

    long getDuration();

    void seekTo(long positionMs);

    void seekTo(int mediaItemIndex, long positionMs);

    void seekToNextMediaItem();

    void seekToPreviousMediaItem();

    int getRepeatMode();

    void setRepeatMode(int repeatMode);

    boolean getShuffleModeEnabled();

    void setShuffleModeEnabled(boolean shuffleModeEnabled);

    PlaybackParameters getPlaybackParameters();

    void setPlaybackParameters(PlaybackParameters playbackParameters);

    void setVolume(float volume);
}
