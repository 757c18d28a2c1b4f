/*
 * Sets, saves and applies the playback speed held on MainActivity, then updates the button label
 * and shows a toast.
 */
package com.miretor.navidrome;

import android.content.Context;

import androidx.media3.common.PlaybackParameters;

import java.util.Locale;

class PlaybackSpeedManager {
    static void setPlaybackSpeed(MainActivity activity, float speed) {
        // Zero or negative speeds fall back to 1.0; the value is stored as a string under
        // "playback_speed" in shared preferences.
        activity.playbackSpeed = speed <= 0 ? 1.0f : speed;
        activity.getSharedPreferences("navidrome", Context.MODE_PRIVATE)
                .edit()
                .putString("playback_speed", String.valueOf(activity.playbackSpeed))
                .apply();
        applyPlaybackSpeed(activity);
        updatePlaybackSpeedButton(activity);
        // Locale.US keeps a dot as the decimal separator: 1.5 shows as "Speed: 1.50x".
        activity.toast(String.format(Locale.US, "Speed: %.2fx", activity.playbackSpeed));
    }

    static void applyPlaybackSpeed(MainActivity activity) {
        if (activity.player != null) {
            // Failures from the player are ignored, and the saved value still stands.
            try {
                activity.player.setPlaybackParameters(new PlaybackParameters(activity.playbackSpeed));
            } catch (Exception ignored) {
            }
        }
    }

    static void updatePlaybackSpeedButton(MainActivity activity) {
        if (activity.playerSpeedButton != null) {
            activity.playerSpeedButton.setText(String.format(Locale.US, "Speed: %.2fx", activity.playbackSpeed));
        }
    }
}
