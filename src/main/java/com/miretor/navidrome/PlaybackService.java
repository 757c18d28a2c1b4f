/*
 * Runs the background media session for the shared ExoPlayer and keeps a second, framework
 * MediaSession in step with it. Media3 builds the notification and session from PlayerHolder's
 * player. A player listener and each notification update push title, artist, album, duration and
 * play state into the framework session, with follow-up pushes 1.5 s and 4.5 s later. Commands on
 * the framework session go straight to the player, except skips, which go through
 * MainActivity.playOffset while an activity instance exists.
 */
package com.miretor.navidrome;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaSessionService;

public class PlaybackService extends MediaSessionService {
    private static final String TAG = "MiretorPlayer";
    private androidx.media3.session.MediaSession mediaSession;
    private MediaSession legacyBluetoothSession;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable delayedLegacyMetadataRefresh = () -> publishLegacyBluetoothState("delayed");

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.e(TAG, "PlaybackService: onCreate");
        setListener(serviceListener);
        DefaultMediaNotificationProvider provider = new DefaultMediaNotificationProvider.Builder(this)
                .setChannelName(R.string.playback_notification_channel_name)
                .build();
        provider.setSmallIcon(R.drawable.ic_feather_music);
        setMediaNotificationProvider(provider);
        ExoPlayer player = PlayerHolder.get(this);
        // Tapping the notification reopens MainActivity; CLEAR_TOP with SINGLE_TOP brings an
        // existing instance forward instead of stacking a new one, and FLAG_IMMUTABLE is required
        // for PendingIntents on recent Android targets.
        PendingIntent sessionActivity = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        mediaSession = new androidx.media3.session.MediaSession.Builder(this, player)
                .setSessionActivity(sessionActivity)
                .build();
        // This runs after the Media3 session is built, so both use the same player and session
        // activity; a failure inside is caught and logged, leaving the Media3 session in place.
        setupLegacyBluetoothSession(player, sessionActivity);
        AppLog.e(TAG, "PlaybackService: onCreate done player=" + (player != null) +
                " state=" + (player != null ? player.getPlaybackState() : -1) +
                " playing=" + (player != null && player.isPlaying()) +
                " items=" + (player != null ? player.getMediaItemCount() : 0));
    }

    @Override
    public androidx.media3.session.MediaSession onGetSession(androidx.media3.session.MediaSession.ControllerInfo controllerInfo) {
        AppLog.e(TAG, "PlaybackService: onGetSession controller=" + controllerInfo);
        return mediaSession;
    }

    @Override
    public void onUpdateNotification(androidx.media3.session.MediaSession session, boolean startInForegroundRequired) {
        ExoPlayer player = PlayerHolder.current();
        AppLog.e(TAG, "PlaybackService: onUpdateNotification fgRequired=" + startInForegroundRequired +
                " session=" + (session != null) +
                " player=" + (player != null) +
                " state=" + (player != null ? player.getPlaybackState() : -1) +
                " playing=" + (player != null && player.isPlaying()));
        // Each Media3 notification update also refreshes the framework session before super posts
        // the notification.
        publishLegacyBluetoothState("onUpdateNotification");
        super.onUpdateNotification(session, startInForegroundRequired);
    }

    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        AppLog.e(TAG, "PlaybackService: onStartCommand flags=" + flags + " startId=" + startId + " intent=" + intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(android.content.Intent rootIntent) {
        AppLog.e(TAG, "PlaybackService: onTaskRemoved rootIntent=" + rootIntent);
        // Don't stop playback when task is swiped — keep service alive
    }

    @Override
    public void onDestroy() {
        AppLog.e(TAG, "PlaybackService: onDestroy");
        // Teardown order: release the Media3 session, remove the listener from the current player,
        // drop pending delayed refreshes so none runs later, then deactivate and release the
        // framework session.
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        ExoPlayer player = PlayerHolder.current();
        if (player != null) {
            player.removeListener(legacyPlayerListener);
        }
        mainHandler.removeCallbacks(delayedLegacyMetadataRefresh);
        if (legacyBluetoothSession != null) {
            legacyBluetoothSession.setActive(false);
            legacyBluetoothSession.release();
            legacyBluetoothSession = null;
        }
        super.onDestroy();
    }

    private void setupLegacyBluetoothSession(ExoPlayer player, PendingIntent sessionActivity) {
        try {
            legacyBluetoothSession = new MediaSession(this, "PangPlayerBluetooth");
            legacyBluetoothSession.setSessionActivity(sessionActivity);
            // Callbacks run on mainHandler; each looks up PlayerHolder.current() at call time
            // rather than the player given to setup, and does nothing when there is none.
            legacyBluetoothSession.setCallback(new MediaSession.Callback() {
                @Override public void onPlay() { ExoPlayer p = PlayerHolder.current(); if (p != null) p.play(); }
                @Override public void onPause() { ExoPlayer p = PlayerHolder.current(); if (p != null) p.pause(); }
                @Override public void onSkipToNext() {
                    MainActivity a = MainActivity.instance;
                    // Skips go through playOffset when the activity exists, so its queue index
                    // moves with the player; otherwise the player moves within its own playlist.
                    if (a != null) a.playOffset(1);
                    else { ExoPlayer p = PlayerHolder.current(); if (p != null) p.seekToNextMediaItem(); }
                }
                @Override public void onSkipToPrevious() {
                    MainActivity a = MainActivity.instance;
                    if (a != null) a.playOffset(-1);
                    else { ExoPlayer p = PlayerHolder.current(); if (p != null) p.seekToPreviousMediaItem(); }
                }
                @Override public void onStop() { ExoPlayer p = PlayerHolder.current(); if (p != null) p.stop(); }
                @Override public void onSeekTo(long positionMs) {
                    ExoPlayer p = PlayerHolder.current(); if (p != null) p.seekTo(Math.max(0, positionMs));
                }
            }, mainHandler);
            legacyBluetoothSession.setActive(true);
            // Removing first keeps a repeated setup from registering the listener twice.
            player.removeListener(legacyPlayerListener);
            player.addListener(legacyPlayerListener);
            publishLegacyBluetoothState("setup");
        } catch (Exception e) {
            AppLog.e(TAG, "PlaybackService: legacyBluetooth setup failed: " + e.getMessage());
        }
    }

    private final Player.Listener legacyPlayerListener = new Player.Listener() {
        // Track, metadata and is-playing changes publish at once and then schedule delayed
        // republishes; playback-state changes only publish at once.
        @Override public void onMediaItemTransition(MediaItem mediaItem, int reason) {
            publishLegacyBluetoothState("onMediaItemTransition:" + reason);
            scheduleLegacyBluetoothRefreshes();
        }
        @Override public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
            publishLegacyBluetoothState("onMediaMetadataChanged");
            scheduleLegacyBluetoothRefreshes();
        }
        @Override public void onPlaybackStateChanged(int playbackState) {
            publishLegacyBluetoothState("onPlaybackStateChanged:" + playbackState);
        }
        @Override public void onIsPlayingChanged(boolean isPlaying) {
            publishLegacyBluetoothState("onIsPlayingChanged:" + isPlaying);
            scheduleLegacyBluetoothRefreshes();
        }
    };

    private void scheduleLegacyBluetoothRefreshes() {
        // removeCallbacks drops every pending copy of the runnable, so a burst of events leaves
        // only the last pair: events at 0 s and 1 s give refreshes at 2.5 s and 5.5 s only.
        mainHandler.removeCallbacks(delayedLegacyMetadataRefresh);
        mainHandler.postDelayed(delayedLegacyMetadataRefresh, 1500);
        mainHandler.postDelayed(delayedLegacyMetadataRefresh, 4500);
    }

    private void publishLegacyBluetoothState(String reason) {
        // Does nothing until setup has created the framework session, and nothing after onDestroy.
        if (legacyBluetoothSession == null) return;
        ExoPlayer player = PlayerHolder.current();
        MediaItem currentItem = player == null ? null : player.getCurrentMediaItem();
        MediaMetadata metadata = currentItem == null ? null : currentItem.mediaMetadata;
        try {
            android.media.MediaMetadata.Builder builder = new android.media.MediaMetadata.Builder();
            if (currentItem != null && currentItem.mediaId != null) {
                builder.putString(android.media.MediaMetadata.METADATA_KEY_MEDIA_ID, currentItem.mediaId);
            }
            // The title falls back to displayTitle; missing fields become empty strings and are
            // left out of the metadata below.
            String title = text(metadata == null ? null : metadata.title);
            if (title.isEmpty()) title = text(metadata == null ? null : metadata.displayTitle);
            String artist = text(metadata == null ? null : metadata.artist);
            String album = text(metadata == null ? null : metadata.albumTitle);

            Song appSong = currentAppSong(currentItem);
            // Local-folder songs take all three fields from the app's Song, even when the media
            // item has its own.
            if (appSong != null && SongDisplayUtils.isLocalFolderSong(appSong)) {
                title = SongDisplayUtils.metadataTitle(appSong);
                artist = SongDisplayUtils.metadataArtist(appSong);
                album = text(appSong.album);
            }

            if (title.length() > 0) {
                builder.putString(android.media.MediaMetadata.METADATA_KEY_TITLE, title);
                builder.putString(android.media.MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title);
            }
            if (artist.length() > 0) {
                builder.putString(android.media.MediaMetadata.METADATA_KEY_ARTIST, artist);
                builder.putString(android.media.MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, artist);
            }
            if (album.length() > 0) {
                builder.putString(android.media.MediaMetadata.METADATA_KEY_ALBUM, album);
            }
            // Duration is set only when positive; ExoPlayer reports an unknown duration as a
            // negative constant.
            long duration = player == null ? -1 : player.getDuration();
            if (duration > 0) builder.putLong(android.media.MediaMetadata.METADATA_KEY_DURATION, duration);
            legacyBluetoothSession.setMetadata(builder.build());

            // States are checked in order: no player is NONE, playing is PLAYING, then buffering,
            // then ended as STOPPED, and anything else, including idle and ready-but-paused, is
            // PAUSED.
            int state = player == null ? PlaybackState.STATE_NONE :
                    player.isPlaying() ? PlaybackState.STATE_PLAYING :
                            player.getPlaybackState() == Player.STATE_BUFFERING ? PlaybackState.STATE_BUFFERING :
                                    player.getPlaybackState() == Player.STATE_ENDED ? PlaybackState.STATE_STOPPED :
                                            PlaybackState.STATE_PAUSED;
            long position = player == null ? 0 : Math.max(0, player.getCurrentPosition());
            // Speed is 1 while playing and 0 otherwise, so controllers advance the position only
            // during playback.
            float speed = player != null && player.isPlaying() ? 1.0f : 0.0f;
            PlaybackState playbackState = new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY |
                            PlaybackState.ACTION_PAUSE |
                            PlaybackState.ACTION_PLAY_PAUSE |
                            PlaybackState.ACTION_SKIP_TO_NEXT |
                            PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                            PlaybackState.ACTION_STOP |
                            PlaybackState.ACTION_SEEK_TO)
                    .setState(state, position, speed)
                    .build();
            legacyBluetoothSession.setPlaybackState(playbackState);
        } catch (Exception e) {
            AppLog.e(TAG, "PlaybackService: legacyBluetooth publish failed: " + e.getMessage());
        }
    }

    private String text(CharSequence value) {
        return value == null ? "" : value.toString();
    }

    private Song currentAppSong(MediaItem currentItem) {
        MainActivity activity = MainActivity.instance;
        if (activity == null) return null;
        // Resolution order: the activity's current song when the item has no id or matches it,
        // else the queue entry with that id, else the current song anyway; null when no activity
        // instance exists. For example, item id "b" while currentSong is "a" finds "b" in the
        // queue.
        String mediaId = currentItem != null && currentItem.mediaId != null ? currentItem.mediaId : "";
        Song current = activity.currentSong;
        if (current != null && (mediaId.isEmpty() || mediaId.equals(current.id))) return current;
        if (!mediaId.isEmpty()) {
            for (Song song : activity.playbackQueue) {
                if (song != null && mediaId.equals(song.id)) return song;
            }
        }
        return current;
    }

    /**
     * Only logs when the system refuses to start the service in the foreground; it makes no
     * attempt to recover.
     */
    private final MediaSessionService.Listener serviceListener = new MediaSessionService.Listener() {
        @Override
        public void onForegroundServiceStartNotAllowedException() {
            AppLog.e(TAG, "PlaybackService: foreground service start not allowed");
        }
    };
}
