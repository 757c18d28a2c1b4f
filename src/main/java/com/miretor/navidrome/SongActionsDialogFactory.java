/*
 * Builds and shows the action sheet for one song in a list. The layout follows the same pattern as
 * createPlainSheet: a scrim, then a panel at the bottom with a handle, the title, an artist and
 * album line, and action rows. Which rows appear depends on favorite state, whether the song is in
 * a local playlist, whether the queue is being shown, the row position and whether the song can be
 * cached. Each row's handler calls a MainActivity method and dismisses the dialog. After the
 * dialog is shown, the panel slides up and fades in.
 */
package com.miretor.navidrome;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class SongActionsDialogFactory {
    static void show(MainActivity activity, int adapterPosition, Song song) {
        // Quietly does nothing if the activity or song is null or the position is negative.
        if (activity == null || song == null || adapterPosition < 0) return;
        Dialog dialog = new Dialog(activity);
        FrameLayout root = new FrameLayout(activity);
        root.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        View scrim = new View(activity);
        scrim.setBackgroundColor(0x3D000000);
        // Unlike createPlainSheet, this sheet can always be dismissed by tapping the scrim.
        scrim.setOnClickListener(v -> dialog.dismiss());
        root.addView(scrim, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout sheet = UiFactory.vertical(activity);
        sheet.setPadding(ViewBuilderFactory.dp(16), ViewBuilderFactory.dp(12), ViewBuilderFactory.dp(16), ViewBuilderFactory.dp(16));
        sheet.setBackground(ViewBuilderFactory.createGradientCard(0xFFFFFCF7, 0xFFFFF7ED, Color.WHITE));
        sheet.setElevation(ViewBuilderFactory.dp(8));
        FrameLayout.LayoutParams sheetParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        sheetParams.leftMargin = ViewBuilderFactory.dp(12);
        sheetParams.rightMargin = ViewBuilderFactory.dp(12);
        sheetParams.bottomMargin = ViewBuilderFactory.dp(16);
        root.addView(sheet, sheetParams);
        View handle = new View(activity);
        handle.setBackground(activity.createPillDrawable(0xFFD8DEE8, 0x00D8DEE8));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(ViewBuilderFactory.dp(44), ViewBuilderFactory.dp(5));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.bottomMargin = ViewBuilderFactory.dp(12);
        sheet.addView(handle, handleParams);
        TextView title = new TextView(activity);
        // A null title falls back to a generic heading. The title is limited to one line and ends
        // with an ellipsis when too long.
        title.setText(song.title != null ? song.title : AppStrings.t(activity, "song_actions"));
        title.setTextColor(0xFF0F172A);
        title.setTextSize(18f);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        sheet.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView subtitle = new TextView(activity);
        // safeText is used for both the check and the display. An empty artist or album shows a
        // fallback string, and the two parts are joined with a middle dot.
        subtitle.setText((activity.safeText(song.artist).isEmpty() ? AppStrings.t(activity, "unknown_artist") : activity.safeText(song.artist)) + " · " + (activity.safeText(song.album).isEmpty() ? AppStrings.t(activity, "unknown_album") : activity.safeText(song.album)));
        subtitle.setTextColor(0xFF64748B);
        subtitle.setTextSize(12.5f);
        subtitle.setPadding(0, ViewBuilderFactory.dp(2), 0, ViewBuilderFactory.dp(10));
        sheet.addView(subtitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Favorite state is read when the sheet is built, and it sets the icon, label and color
        // together. After toggling, notifySongRowChanged refreshes the list row at the captured
        // position so it shows the new state.
        sheet.addView(activity.buildSheetActionItem(activity.isSongFavorite(song) ? R.drawable.ic_feather_heart_filled : R.drawable.ic_feather_heart, AppStrings.t(activity, activity.isSongFavorite(song) ? "remove_favorite" : "add_favorite"), activity.isSongFavorite(song) ? 0xFFEF4444 : 0xFF111827, view -> {
            activity.toggleSongFavorite(song);
            activity.notifySongRowChanged(adapterPosition);
            dialog.dismiss();
        }));
        // The remove-from-playlist row appears only when the song belongs to a playlist and that
        // playlist id counts as local.
        if (activity.isPlaylistSong(song) && activity.isLocalPlaylistId(song.playlistId)) {
            sheet.addView(activity.buildSheetActionItem(R.drawable.ic_feather_trash_2, AppStrings.t(activity, "remove_playlist"), 0xFFDC2626, view -> {
                activity.removeSongFromPlaylist(song);
                dialog.dismiss();
            }));
        }
        // In queue view, rows for remove and reorder replace "play next". Each handler acts on the
        // position captured when the sheet opened.
        if (activity.showingQueue) {
            sheet.addView(activity.buildSheetActionItem(R.drawable.ic_feather_skip_forward, AppStrings.t(activity, "remove_queue"), 0xFF111827, view -> {
                activity.removeQueueItem(adapterPosition);
                dialog.dismiss();
            }));
            // Move up is left out for the first item, and move down for the last one. For example,
            // with a queue of 5, position 4 fails the check 4 < 4, so it shows no move-down row.
            if (adapterPosition > 0) {
                sheet.addView(activity.buildSheetActionItem(R.drawable.ic_feather_more_vertical, AppStrings.t(activity, "move_up"), 0xFF111827, view -> {
                    activity.moveQueueItem(adapterPosition, adapterPosition - 1);
                    dialog.dismiss();
                }));
            }
            if (adapterPosition < activity.playbackQueueSize() - 1) {
                sheet.addView(activity.buildSheetActionItem(R.drawable.ic_feather_more_vertical, AppStrings.t(activity, "move_down"), 0xFF111827, view -> {
                    activity.moveQueueItem(adapterPosition, adapterPosition + 1);
                    dialog.dismiss();
                }));
            }
        } else {
            sheet.addView(activity.buildSheetActionItem(R.drawable.ic_feather_skip_forward, AppStrings.t(activity, "play_next"), 0xFF111827, view -> {
                activity.playSongNext(song, adapterPosition);
                dialog.dismiss();
            }));
        }
        sheet.addView(activity.buildSheetActionItem(R.drawable.ic_list_add, AppStrings.t(activity, "add_playlist"), 0xFF111827, view -> {
            activity.showAddSongToPlaylistDialog(song);
            dialog.dismiss();
        }));
        if (activity.isCacheableSong(song)) {
            // Cache state is read once, when the sheet is built. Both the row's appearance and its
            // click behavior use that value.
            boolean cached = activity.cacheManager().isSongCached(song);
            sheet.addView(activity.buildSheetActionItem(R.drawable.ic_feather_download, AppStrings.t(activity, cached ? "downloaded" : "download_song"), cached ? 0xFF16A34A : 0xFF111827, view -> {
                // The dialog closes first. Then the row either shows a toast or starts the
                // download, depending on the cached value captured above.
                dialog.dismiss();
                if (cached) activity.toast(AppStrings.t(activity, "already_downloaded"));
                else activity.startSingleSongDownload(song);
            }));
        }
        sheet.addView(activity.buildPlainSheetFooter(AppStrings.t(activity, "cancel"), view -> dialog.dismiss()));
        dialog.setContentView(root);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
        // The start state is set after show(): moved down by 80 and fully transparent. Posting the
        // animation defers it until the view is attached, and it then animates to its resting
        // place over 220 ms.
        sheet.setTranslationY(ViewBuilderFactory.dp(80));
        sheet.setAlpha(0f);
        sheet.post(() -> sheet.animate().translationY(0f).alpha(1f).setDuration(220).start());
    }
}
