// Stand-in for androidx.media3.session.MediaController: a controller connected in process to a
// running session service's player; it reads the player's state through the session.
package androidx.media3.session;

import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

public final class MediaController {
    private MediaSession session;

    private MediaController(MediaSession session) {
        this.session = session;
    }

    /** Null once this controller or its session is released. */
    private Player player() {
        return session == null || session.isReleased() ? null : session.getPlayer();
    }

    public MediaItem getCurrentMediaItem() {
        Player player = player();
        return player == null ? null : player.getCurrentMediaItem();
    }

    public int getPlaybackState() {
        Player player = player();
        return player == null ? Player.STATE_IDLE : player.getPlaybackState();
    }

    public boolean isPlaying() {
        Player player = player();
        return player != null && player.isPlaying();
    }

    public int getCurrentMediaItemIndex() {
        Player player = player();
        return player == null ? 0 : player.getCurrentMediaItemIndex();
    }

    public int getMediaItemCount() {
        Player player = player();
        return player == null ? 0 : player.getMediaItemCount();
    }

    public void release() {
        session = null;
    }

    public static final class Builder {
        private final Context context;
        private final SessionToken token;

        public Builder(Context context, SessionToken token) {
            this.context = context;
            this.token = token;
        }

        /** Fails when the token's service isn't running or gives no session. */
        public ListenableFuture<MediaController> buildAsync() {
            // The future is already complete when returned, unlike media3, which completes it
            // later, after binding to the service.
            SettableFuture<MediaController> future = SettableFuture.create();
            // Only services running in this process are searched, by class name; the token's
            // package is not used.
            MediaSession session = MediaSessionService.connect(token.getServiceName(), context.getPackageName());
            if (session == null) {
                future.setException(new IllegalStateException("No session from " + token.getServiceName()));
            } else {
                future.set(new MediaController(session));
            }
            return future;
        }
    }
}
