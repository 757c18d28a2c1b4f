/*
 * Builds and refreshes a sheet that shows the playlist download task. showCacheActionsBottomSheet
 * replaces any open sheet, stores the dialog and its content container in MainActivity fields, and
 * fills it through refreshDownloadTasksSheet; those fields are cleared when that same dialog
 * closes. refreshDownloadTasksSheet can be called again whenever download state changes: it
 * rebuilds the content from the playlistCacheTask fields, showing cancel and pause controls with
 * progress while a task is active, or an empty notice plus a download button for the playlist
 * being viewed.
 */
package com.miretor.navidrome;

import android.app.Dialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class DownloadDialogFactory {
    static void showCacheActionsBottomSheet(MainActivity activity) {
        // Only one downloads sheet is kept open; an older one is dismissed before the new one
        // replaces it in the activity fields.
        if (activity.downloadTasksDialog != null && activity.downloadTasksDialog.isShowing()) {
            activity.downloadTasksDialog.dismiss();
        }

        final Dialog dialog = new Dialog(activity);
        activity.downloadTasksDialog = dialog;
        final LinearLayout panel = activity.createPlainSheet(dialog, AppStrings.t(activity,"downloads"), true);

        activity.downloadTasksContent = UiFactory.vertical(activity);
        panel.addView(activity.downloadTasksContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Content is filled before the footer is appended, so the task area sits above the Close
        // button.
        refreshDownloadTasksSheet(activity);

        panel.addView(activity.buildPlainSheetFooter(AppStrings.t(activity,"close"), v -> {
            dialog.dismiss();
            // The identity check keeps a stale dialog from clearing fields that now belong to a
            // newer sheet.
            if (activity.downloadTasksDialog == dialog) {
                activity.downloadTasksDialog = null;
                activity.downloadTasksContent = null;
                activity.downloadTasksListContainer = null;
            }
        }));
        // Also covers dismissal by back or outside touch, which bypasses the Close button, so the
        // activity never keeps references to a closed sheet.
        dialog.setOnDismissListener(dd -> {
            if (activity.downloadTasksDialog == dialog) {
                activity.downloadTasksDialog = null;
                activity.downloadTasksContent = null;
                activity.downloadTasksListContainer = null;
            }
        });
    }

    static void refreshDownloadTasksSheet(MainActivity activity) {
        // Safe to call at any time: when no sheet is showing this is a no-op.
        if (activity.downloadTasksDialog == null || !activity.downloadTasksDialog.isShowing() || activity.downloadTasksContent == null) return;
        // Content is rebuilt from scratch on each call, so repeated refreshes do not stack
        // duplicate rows.
        activity.downloadTasksContent.removeAllViews();

        if (activity.playlistCacheTaskActive) {
            // Button row: Cancel | Pause/Resume
            LinearLayout btnRow = UiFactory.horizontal(activity);
            btnRow.setGravity(Gravity.CENTER);
            btnRow.setPadding(0, ViewBuilderFactory.dp(8), 0, ViewBuilderFactory.dp(12));

            Button btnCancel = UiFactory.button(activity, AppStrings.t(activity,"cancel"));
            btnCancel.setAllCaps(false);
            btnCancel.setTextSize(13);
            btnCancel.setTextColor(0xFFFFFFFF);
            btnCancel.setBackground(ViewBuilderFactory.createPillDrawable(0xFFDC2626, 0xFFDC2626));
            btnCancel.setOnClickListener(v -> activity.cancelAllDownloads());
            LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(0, ViewBuilderFactory.dp(40), 1f);
            btnRow.addView(btnCancel, cancelLp);

            Button btnToggle = UiFactory.button(activity, AppStrings.t(activity,"pause"));
            btnToggle.setAllCaps(false);
            btnToggle.setTextSize(13);
            // When paused the toggle uses a filled violet pill with white text for Resume;
            // otherwise a light orange pill with orange text for Pause.
            btnToggle.setTextColor(activity.playlistCacheTaskPaused ? 0xFFFFFFFF : 0xFFEA580C);
            btnToggle.setBackground(ViewBuilderFactory.createPillDrawable(
                    activity.playlistCacheTaskPaused ? 0xFF8B5CF6 : 0xFFFFF7ED,
                    activity.playlistCacheTaskPaused ? 0xFF7C3AED : 0xFFFED7AA));
            btnToggle.setText(activity.playlistCacheTaskPaused ? AppStrings.t(activity,"resume") : AppStrings.t(activity,"pause"));
            // The expression reduces to playlistCacheTaskActive, which is true inside this branch,
            // so the toggle is enabled whether paused or running.
            btnToggle.setEnabled(activity.playlistCacheTaskActive && !activity.playlistCacheTaskPaused || activity.playlistCacheTaskActive && activity.playlistCacheTaskPaused);
            btnToggle.setOnClickListener(v -> {
                // The click reads the paused flag at tap time, not at build time, so it acts on
                // the current state.
                if (activity.playlistCacheTaskPaused) activity.resumeAllDownloads();
                else activity.pauseAllDownloads();
            });
            LinearLayout.LayoutParams toggleLp = new LinearLayout.LayoutParams(0, ViewBuilderFactory.dp(40), 1f);
            toggleLp.leftMargin = ViewBuilderFactory.dp(8);
            btnRow.addView(btnToggle, toggleLp);

            activity.downloadTasksContent.addView(btnRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Progress bar
            int safeDone = Math.max(0, Math.min(activity.playlistCacheTaskDone, activity.playlistCacheTaskTotal));
            ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            // Max is at least 1 to avoid a zero range; with total 0 or less the bar is switched to
            // indeterminate instead.
            progress.setMax(Math.max(1, activity.playlistCacheTaskTotal));
            progress.setProgress(safeDone);
            if (activity.playlistCacheTaskTotal <= 0) progress.setIndeterminate(true);
            LinearLayout.LayoutParams progLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewBuilderFactory.dp(6));
            progLp.bottomMargin = ViewBuilderFactory.dp(6);
            activity.downloadTasksContent.addView(progress, progLp);

            TextView status = new TextView(activity);
            // Paused takes precedence over the count; with no known total the text says preparing.
            if (activity.playlistCacheTaskPaused) {
                status.setText(AppStrings.t(activity,"paused"));
            } else if (activity.playlistCacheTaskTotal > 0) {
                status.setText(safeDone + " / " + activity.playlistCacheTaskTotal + " " + AppStrings.t(activity,"songs"));
            } else {
                status.setText(AppStrings.t(activity,"preparing"));
            }
            status.setTextColor(0xFF475569);
            status.setTextSize(13);
            status.setGravity(Gravity.CENTER);
            status.setPadding(0, 0, 0, ViewBuilderFactory.dp(6));
            activity.downloadTasksContent.addView(status, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            TextView empty = new TextView(activity);
            empty.setText(AppStrings.t(activity,"no_active_downloads"));
            empty.setTextColor(0xFF94A3B8);
            empty.setTextSize(13);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, ViewBuilderFactory.dp(4), 0, ViewBuilderFactory.dp(4));
            activity.downloadTasksContent.addView(empty);

            // A download button is offered only while viewing a playlist whose id resolves to a
            // known playlist with at least one song.
            if (activity.currentSongViewContext == MainActivity.SongViewContext.PLAYLIST
                    && activity.currentPlaylistId != null && !activity.currentPlaylistId.isEmpty()) {
                Playlist pl = activity.findPlaylistById(activity.currentPlaylistId);
                if (pl != null && pl.songCount > 0) {
                    Button downloadBtn = UiFactory.button(activity, AppStrings.t(activity,"download_playlist"));
                    downloadBtn.setAllCaps(false);
                    downloadBtn.setTextSize(13);
                    downloadBtn.setTextColor(0xFFEA580C);
                    downloadBtn.setBackground(ViewBuilderFactory.createPillDrawable(
                            0xFFFFF7ED, 0xFFFED7AA));
                    downloadBtn.setOnClickListener(v -> {
                        if (activity.downloadTasksDialog != null) {
                            // The sheet is closed before the playlist cache starts.
                            activity.downloadTasksDialog.dismiss();
                        }
                        activity.startPlaylistCache(pl);
                    });
                    LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewBuilderFactory.dp(40));
                    btnLp.topMargin = ViewBuilderFactory.dp(8);
                    activity.downloadTasksContent.addView(downloadBtn, btnLp);
                }
            }
        }
    }

}
