// Stand-in for androidx.media3.session.MediaNotification: a notification and its id, and the
// provider that makes one for a session (a one-argument provider method here).
package androidx.media3.session;

import android.app.Notification;

public final class MediaNotification {
    public final int notificationId;
    public final Notification notification;

    public MediaNotification(int notificationId, Notification notification) {
        this.notificationId = notificationId;
        this.notification = notification;
    }

    public interface Provider {
        MediaNotification createNotification(MediaSession mediaSession);
    }
}
