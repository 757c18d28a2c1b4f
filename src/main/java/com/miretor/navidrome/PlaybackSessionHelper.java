/*
 * Keeps one Media3 MediaController connected to PlaybackService, stored with its pending
 * connection future in fields on the MainActivity instance. ensurePlaybackSessionController starts
 * an asynchronous connection and stores the controller on the UI thread when it completes.
 * releasePlaybackSessionController cancels a pending connection, releases a connected controller
 * and clears both fields, so a later ensure call can connect again. logPlaybackSessionController
 * writes the controller's playback state and the current item's metadata to the log.
 */
package com.miretor.navidrome;

import android.content.ComponentName;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import java.util.concurrent.Executor;

class PlaybackSessionHelper {

    static void ensurePlaybackSessionController(MainActivity activity) {
        // Either field being set means a connection exists or is in progress, so repeated calls
        // never build a second controller.
        if (activity.playbackSessionController != null || activity.playbackSessionControllerFuture != null) return;
        try {
            SessionToken token = new SessionToken(activity, new ComponentName(activity, PlaybackService.class));
            activity.playbackSessionControllerFuture = new MediaController.Builder(activity, token).buildAsync();
            // Sends the completion listener through runOnUiThread so the controller field is only
            // written on the main thread.
            Executor uiExecutor = command -> activity.runOnUiThread(command);
            activity.playbackSessionControllerFuture.addListener(() -> {
                try {
                    // get() does not block here because the listener runs only after the future is
                    // done. A failed connection throws, leaving the controller null while the
                    // future stays set, so ensure will not retry until release clears it.
                    activity.playbackSessionController = activity.playbackSessionControllerFuture.get();
                    logPlaybackSessionController(activity, "connected");
                } catch (Exception e) {
                    AppLog.e("MiretorPlayer", "PlaybackSessionController connect failed: " + e.getMessage());
                }
            }, uiExecutor);
            AppLog.e("MiretorPlayer", "PlaybackSessionController requested");
        } catch (Exception e) {
            AppLog.e("MiretorPlayer", "PlaybackSessionController init failed: " + e.getMessage());
        }
    }

    static void releasePlaybackSessionController(MainActivity activity) {
        if (activity.playbackSessionControllerFuture != null) {
            // If the connection is still pending, cancelling it makes the listener's get() throw,
            // so no controller is stored after release.
            activity.playbackSessionControllerFuture.cancel(true);
            activity.playbackSessionControllerFuture = null;
        }
        if (activity.playbackSessionController != null) {
            try {
                activity.playbackSessionController.release();
            } catch (Exception e) {
                AppLog.e("MiretorPlayer", "PlaybackSessionController release failed: " + e.getMessage());
            }
            activity.playbackSessionController = null;
        }
        AppLog.e("MiretorPlayer", "PlaybackSessionController released");
    }

    static void logPlaybackSessionController(MainActivity activity, String reason) {
        MediaController controller = activity.playbackSessionController;
        // Each lookup falls back to null when the previous one is missing, so logging works with
        // no controller; the numeric fields then print -1, or 0 for queue size.
        MediaItem current = controller == null ? null : controller.getCurrentMediaItem();
        MediaMetadata metadata = current == null ? null : current.mediaMetadata;
        AppLog.e("MiretorPlayer", "PlaybackSessionController " + reason
                + " controller=" + (controller != null)
                + " state=" + (controller != null ? controller.getPlaybackState() : -1)
                + " playing=" + (controller != null && controller.isPlaying())
                + " index=" + (controller != null ? controller.getCurrentMediaItemIndex() : -1)
                + " queue=" + (controller != null ? controller.getMediaItemCount() : 0));
        // With no current item, only the state line above is logged.
        if (current == null) {
            AppLog.e("MiretorPlayer", "PlaybackSessionController " + reason + " mediaItem=null");
            return;
        }
        AppLog.e("MiretorPlayer", "PlaybackSessionController " + reason
                + " mediaId=" + current.mediaId
                + " title=" + ((metadata != null && metadata.title != null) ? metadata.title : "null")
                + " artist=" + ((metadata != null && metadata.artist != null) ? metadata.artist : "null")
                + " album=" + ((metadata != null && metadata.albumTitle != null) ? metadata.albumTitle : "null")
                + " displayTitle=" + ((metadata != null && metadata.displayTitle != null) ? metadata.displayTitle : "null")
                + " artwork=" + ((metadata != null && metadata.artworkUri != null) ? metadata.artworkUri : "null"));
    }
}
