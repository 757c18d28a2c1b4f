// Stand-in for androidx.media3.exoplayer.ExoPlayer: the app's player type; built by ExoPlayer.Builder.
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.common.Player;

public interface ExoPlayer extends Player {
    final class Builder {
        /** The stand-in needs nothing from the context. */
        public Builder(Context context) {
        }

        public ExoPlayer build() {
            return new ExoPlayerImpl();
        }
    }
}
