package com.miretor.navidrome;

import android.content.Context;

import androidx.media3.exoplayer.ExoPlayer;

/**
 * Holds the one player of the process, shared by MainActivity and PlaybackService.
 */
final class PlayerHolder {
    private static ExoPlayer player;

    private PlayerHolder() {}

    /**
     * Creates the player on first use, on the application context so that it outlives the
     * activity or service that asked for it.
     */
    static synchronized ExoPlayer get(Context context) {
        if (player == null) {
            Context app = context.getApplicationContext();
            player = new ExoPlayer.Builder(app != null ? app : context).build();
        }
        return player;
    }

    /**
     * Returns null when no player has been created yet.
     */
    static synchronized ExoPlayer current() {
        return player;
    }
}
