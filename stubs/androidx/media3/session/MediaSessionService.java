// Stand-in for androidx.media3.session.MediaSessionService: hands its session to controllers in
// this process and keeps the playback notification (foreground while playing) up to date.
package androidx.media3.session;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;

import java.util.ArrayList;
import java.util.List;

public abstract class MediaSessionService extends Service {
    private static final List<MediaSessionService> LIVE = new ArrayList<>();

    private final List<MediaSession> sessions = new ArrayList<>();
    private Listener listener;
    private MediaNotification.Provider notificationProvider;
    private int postedNotificationId;

    public interface Listener {
        default void onForegroundServiceStartNotAllowedException() {}
    }

    private final Player.Listener playerListener = new Player.Listener() {
        @Override public void onIsPlayingChanged(boolean isPlaying) { updateNotifications(); }
        @Override public void onMediaItemTransition(MediaItem mediaItem, int reason) { updateNotifications(); }
        @Override public void onMediaMetadataChanged(MediaMetadata mediaMetadata) { updateNotifications(); }
        @Override public void onPlaybackStateChanged(int playbackState) { updateNotifications(); }
    };

    public abstract MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo);

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (LIVE) {
            LIVE.add(this);
        }
    }

    /** The service's own notification controller connects here, as media3's does. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is ignored, so media button intents do nothing here, unlike media3, which
        // passes them to the session's player.
        MediaSession session = onGetSession(new MediaSession.ControllerInfo(getPackageName()));
        if (session != null) addSession(session);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No client can bind here, unlike media3, which returns the binder that controllers
        // connect through; controllers in this stub reach the session through connect instead.
        return null;
    }

    @Override
    public void onDestroy() {
        synchronized (LIVE) {
            LIVE.remove(this);
        }
        for (MediaSession session : sessions) session.getPlayer().removeListener(playerListener);
        sessions.clear();
        super.onDestroy();
    }

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    public final void setMediaNotificationProvider(MediaNotification.Provider provider) {
        this.notificationProvider = provider;
    }

    public final void addSession(MediaSession session) {
        if (session == null || sessions.contains(session)) return;
        sessions.add(session);
        session.getPlayer().addListener(playerListener);
        updateNotifications();
    }

    /**
     * Posts the session's notification, in the foreground when required. With no current item the
     * notification is taken down.
     */
    public void onUpdateNotification(MediaSession session, boolean startInForegroundRequired) {
        if (session == null) return;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (session.getPlayer().getCurrentMediaItem() == null) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            if (manager != null && postedNotificationId != 0) manager.cancel(postedNotificationId);
            postedNotificationId = 0;
            return;
        }
        if (notificationProvider == null) {
            notificationProvider = new DefaultMediaNotificationProvider.Builder(this).build();
        }
        MediaNotification notification = notificationProvider.createNotification(session);
        postedNotificationId = notification.notificationId;
        if (startInForegroundRequired) {
            try {
                startForeground(notification.notificationId, notification.notification);
                return;
            } catch (IllegalStateException e) {
                // Android 12 and later refuse a foreground start from the background.
                if (listener != null) listener.onForegroundServiceStartNotAllowedException();
            }
        } else {
            stopForeground(STOP_FOREGROUND_DETACH);
        }
        if (manager != null) manager.notify(notification.notificationId, notification.notification);
    }

    private void updateNotifications() {
        for (MediaSession session : new ArrayList<>(sessions)) {
            if (session.isReleased()) continue;
            Player player = session.getPlayer();
            int state = player.getPlaybackState();
            onUpdateNotification(session, player.getPlayWhenReady()
                    && (state == Player.STATE_READY || state == Player.STATE_BUFFERING));
        }
    }

    /**
     * Used by MediaController: asks the newest live service of that class for a session. Returns
     * null when no such service runs or it refuses the controller.
     */
    static MediaSession connect(String serviceClassName, String controllerPackage) {
        // The search goes newest first over services in this process, where media3 binds to the
        // service by its component name.
        MediaSessionService service = null;
        synchronized (LIVE) {
            for (int i = LIVE.size() - 1; i >= 0 && service == null; i--) {
                if (LIVE.get(i).getClass().getName().equals(serviceClassName)) service = LIVE.get(i);
            }
        }
        if (service == null) return null;
        MediaSession session = service.onGetSession(new MediaSession.ControllerInfo(controllerPackage));
        if (session == null || session.isReleased()) return null;
        service.addSession(session);
        return session;
    }
}
