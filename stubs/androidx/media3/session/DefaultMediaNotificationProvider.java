// Stand-in for androidx.media3.session.DefaultMediaNotificationProvider: builds the playback
// notification (title, artist, small icon, session activity) on its own channel.
package androidx.media3.session;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;

public class DefaultMediaNotificationProvider implements MediaNotification.Provider {
    public static final String DEFAULT_CHANNEL_ID = "default_channel_id";
    public static final int DEFAULT_NOTIFICATION_ID = 1001;

    private final Context context;
    private final int channelNameResourceId;
    /**
     * The default small icon here is the platform's play drawable, unlike media3, which uses its
     * own notification icon resource.
     */
    private int smallIconResourceId = android.R.drawable.ic_media_play;

    private DefaultMediaNotificationProvider(Context context, int channelNameResourceId) {
        this.context = context;
        this.channelNameResourceId = channelNameResourceId;
    }

    public void setSmallIcon(int iconResourceId) {
        this.smallIconResourceId = iconResourceId;
    }

    @Override
    public MediaNotification createNotification(MediaSession mediaSession) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null && manager.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
            CharSequence name = channelNameResourceId != 0 ? context.getString(channelNameResourceId) : "Now playing";
            manager.createNotificationChannel(
                    new NotificationChannel(DEFAULT_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW));
        }
        Player player = mediaSession.getPlayer();
        MediaItem item = player.getCurrentMediaItem();
        MediaMetadata metadata = item == null ? null : item.mediaMetadata;
        CharSequence title = metadata == null ? null : metadata.title != null ? metadata.title : metadata.displayTitle;
        // This stub builds a plain notification with no play, pause or skip buttons and no media
        // style, unlike media3's provider, which adds both.
        Notification notification = new Notification.Builder(context, DEFAULT_CHANNEL_ID)
                .setSmallIcon(smallIconResourceId)
                .setContentTitle(title)
                .setContentText(metadata == null ? null : metadata.artist)
                .setContentIntent(mediaSession.getSessionActivity())
                .setOngoing(player.isPlaying())
                .build();
        return new MediaNotification(DEFAULT_NOTIFICATION_ID, notification);
    }

    public static final class Builder {
        private final Context context;
        private int channelNameResourceId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setChannelName(int channelNameResourceId) {
            this.channelNameResourceId = channelNameResourceId;
            return this;
        }

        public DefaultMediaNotificationProvider build() {
            return new DefaultMediaNotificationProvider(context, channelNameResourceId);
        }
    }
}
