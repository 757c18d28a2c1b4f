// Stand-in for androidx.media3.session.MediaSession: ties a player to a service in this process.
package androidx.media3.session;

import android.app.PendingIntent;
import android.content.Context;

import androidx.media3.common.Player;

public class MediaSession {
    private final Player player;
    private final PendingIntent sessionActivity;
    private boolean released;

    private MediaSession(Player player, PendingIntent sessionActivity) {
        this.player = player;
        this.sessionActivity = sessionActivity;
    }

    public Player getPlayer() {
        return player;
    }

    public PendingIntent getSessionActivity() {
        return sessionActivity;
    }

    /** Controllers connected to a released session see an empty player. */
    public void release() {
        released = true;
    }

    boolean isReleased() {
        return released;
    }

    /** The controller asking for a session; in this process it is only named by its package. */
    public static final class ControllerInfo {
        private final String packageName;

        ControllerInfo(String packageName) {
            this.packageName = packageName;
        }

        public String getPackageName() {
            return packageName;
        }

        @Override
        public String toString() {
            return "ControllerInfo{pkg=" + packageName + "}";
        }
    }

    public static final class Builder {
        private final Player player;
        private PendingIntent sessionActivity;

        public Builder(Context context, Player player) {
            if (player == null) throw new NullPointerException("player");
            this.player = player;
        }

        public Builder setSessionActivity(PendingIntent activity) {
            this.sessionActivity = activity;
            return this;
        }

        public MediaSession build() {
            return new MediaSession(player, sessionActivity);
        }
    }
}
