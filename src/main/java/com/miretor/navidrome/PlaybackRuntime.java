/*
 * Holds one screen's link to the shared ExoPlayer from PlayerHolder, plus the wake and Wi-Fi locks
 * and a volume fade. ensurePlayer follows whatever player PlayerHolder currently reports, moving
 * the listener across when it changes and attaching it at most once. fadeIn and fadeOut share one
 * main-thread Runnable slot, and each cancels the running fade through cancelFade before starting.
 */
package com.miretor.navidrome;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

final class PlaybackRuntime {
    private ExoPlayer player;
    private boolean listenerAttached;
    private Handler fadeHandler;
    private Runnable fadeRunnable;
    private boolean fading;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    /**
     * The same listener object must be passed each time, since removal on a player switch uses the
     * argument, not a stored reference.
     */
    ExoPlayer ensurePlayer(Context context, Player.Listener listener) {
        ExoPlayer current = PlayerHolder.current();
        if (player != current) {
            if (player != null && listenerAttached) {
                player.removeListener(listener);
                listenerAttached = false;
            }
            player = current;
        }
        // Falls back to PlayerHolder.get only when no player is current.
        if (player == null) player = PlayerHolder.get(context);
        if (!listenerAttached && player != null) {
            player.addListener(listener);
            listenerAttached = true;
        }
        return player;
    }

    ExoPlayer attachExistingPlayer(Context context, Player.Listener listener) {
        ExoPlayer current = PlayerHolder.current();
        // Unlike ensurePlayer, this never falls back to PlayerHolder.get; with no current player
        // it returns null and attaches nothing.
        if (current == null) return null;
        player = current;
        ensurePlayer(context, listener);
        return player;
    }

    void detachPlayerListener(Player.Listener listener) {
        if (player != null && listenerAttached) {
            player.removeListener(listener);
            listenerAttached = false;
        }
    }

    /**
     * Each lock is created once from the application context and then reused.
     */
    void acquireLocks(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (pm != null) wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MiretorNavidrome:Playback");
        }
        // This is a partial wake lock with a timeout of 4 h, that is 14,400,000 ms; the isHeld
        // check stops repeat calls from acquiring it again.
        if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire(4 * 60 * 60 * 1000L);
        if (wifiLock == null) {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MiretorNavidrome");
        }
        if (wifiLock != null && !wifiLock.isHeld()) wifiLock.acquire();
    }

    void fadeIn(final ExoPlayer player) {
        cancelFade();
        if (player == null) return;
        if (fadeHandler == null) fadeHandler = new Handler(Looper.getMainLooper());
        // Steps of 0.1 every 30 ms take about ten ticks, roughly 300 ms, from silence to full
        // volume; the clamp stops float rounding from passing 1.
        fading = true;
        player.setVolume(0f);
        final float[] volume = new float[] {0f};
        fadeRunnable = new Runnable() {
            @Override
            public void run() {
                // A false flag means cancelFade or a newer fade has run, so this tick stops
                // without touching the volume.
                if (player == null || !fading) {
                    fading = false;
                    return;
                }
                volume[0] += 0.1f;
                if (volume[0] > 1f) volume[0] = 1f;
                player.setVolume(volume[0]);
                if (volume[0] < 1f) fadeHandler.postDelayed(this, 30);
                else fading = false;
            }
        };
        fadeHandler.postDelayed(fadeRunnable, 30);
    }

    void fadeOut(final ExoPlayer player) {
        cancelFade();
        if (player == null) return;
        if (fadeHandler == null) fadeHandler = new Handler(Looper.getMainLooper());
        fading = true;
        final float[] volume = new float[] {1f};
        fadeRunnable = new Runnable() {
            @Override
            public void run() {
                if (player == null || !fading) {
                    fading = false;
                    return;
                }
                volume[0] -= 0.1f;
                if (volume[0] < 0f) volume[0] = 0f;
                player.setVolume(volume[0]);
                if (volume[0] > 0f) {
                    fadeHandler.postDelayed(this, 30);
                } else {
                    // Once the volume reaches silence it is reset to full, so the next playback is
                    // not muted; fadeOut itself does not pause.
                    player.setVolume(1f);
                    fading = false;
                }
            }
        };
        fadeHandler.postDelayed(fadeRunnable, 30);
    }

    void cancelFade() {
        // Clearing the flag and removing the callback together stop any pending tick; the volume
        // is left wherever the fade stopped.
        fading = false;
        if (fadeHandler != null && fadeRunnable != null) {
            fadeHandler.removeCallbacks(fadeRunnable);
            fadeRunnable = null;
        }
    }

    void releaseLocks() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
    }
}
