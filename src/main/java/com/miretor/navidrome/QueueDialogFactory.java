/*
 * Builds and keeps up to date a bottom-sheet dialog that lists MainActivity's playback queue.
 * showQueue creates a full-screen, transparent Dialog whose content comes from buildSheet: a
 * dimmed scrim, then a card with sort and clear buttons, a count subtitle, a fixed-height list of
 * queue rows and a close button. buildSheet stores the subtitle, list view and adapter in activity
 * fields, and refreshQueueDialog works only through those fields, so it changes nothing while no
 * sheet is open. The dismiss listener clears the fields only if the dismissed dialog is still the
 * current one, so closing an old sheet does not wipe the references of the sheet that replaced it.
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
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Holds only static methods; the private constructor stops instances from being created.
 */
final class QueueDialogFactory {
    private QueueDialogFactory() {
    }

    /**
     * Opens the queue sheet, or only writes a status message when the queue is empty, so an empty
     * sheet is never shown.
     */
    static void showQueue(final MainActivity activity) {
        if (activity.playbackQueue.isEmpty()) {
            activity.statusText.setText(AppStrings.t(activity, "no_active_queue"));
            return;
        }
        // An open sheet is dismissed before the new one is made; the identity check in the dismiss
        // listener below stops that old dismissal from clearing fields that by then point at the
        // new dialog.
        if (activity.queueDialog != null && activity.queueDialog.isShowing()) {
            activity.queueDialog.dismiss();
        }
        final Dialog dialog = new Dialog(activity);
        activity.queueDialog = dialog;
        // The fields are cleared before buildSheet runs so no reference from an earlier sheet
        // survives; buildSheet fills them in again.
        activity.queueDialogAdapter = null;
        activity.queueDialogListView = null;
        activity.queueDialogSubtitle = null;
        // buildSheet must run before show, because it sets queueDialogListView, which the scroll
        // step after show depends on.
        dialog.setContentView(buildSheet(activity, dialog));
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(dismissedDialog -> {
            if (activity.queueDialog == dialog) {
                activity.queueDialog = null;
                activity.queueDialogAdapter = null;
                activity.queueDialogListView = null;
                activity.queueDialogSubtitle = null;
            }
        });
        // The window fills the screen and has no background of its own, so the frame's scrim and
        // bottom-aligned card supply all the visuals; getWindow can return null, hence the check.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
        // The scroll is posted so it runs after the list's first layout; Math.max turns a negative
        // currentIndex such as -1 into row 0.
        if (activity.queueDialogListView != null) {
            activity.queueDialogListView.post(() -> activity.queueDialogListView.setSelectionFromTop(Math.max(0, activity.currentIndex), 0));
        }
    }

    /**
     * Default refresh: jump to the current item and keep no scroll offset.
     */
    static void refreshQueueDialog(final MainActivity activity) {
        refreshQueueDialog(activity, true, false);
    }

    /**
     * Lets callers skip the jump to the current item without keeping the scroll offset.
     */
    static void refreshQueueDialog(final MainActivity activity, boolean selectCurrent) {
        refreshQueueDialog(activity, selectCurrent, false);
    }

    /**
     * Updates the open sheet after the queue changes: rebinds the rows, then restores a scroll
     * position, then rewrites the subtitle. Each step is skipped when its field is null.
     * selectCurrent takes priority over preserveScrollPosition.
     */
    static void refreshQueueDialog(final MainActivity activity, boolean selectCurrent, boolean preserveScrollPosition) {
        int scrollPosition = -1;
        int scrollTop = 0;
        // The first visible row and its pixel offset below the list's top padding are saved before
        // rebinding, which lays the rows out again. Example: first visible row 12, child top 30px,
        // padding 5px gives setSelectionFromTop(12, 25) afterwards.
        if (preserveScrollPosition && activity.queueDialogListView != null) {
            scrollPosition = activity.queueDialogListView.getFirstVisiblePosition();
            View firstChild = activity.queueDialogListView.getChildAt(0);
            if (firstChild != null) {
                scrollTop = firstChild.getTop() - activity.queueDialogListView.getPaddingTop();
            }
        }
        // Final copies so the posted lambda can capture them.
        final int savedPosition = scrollPosition;
        final int savedTop = scrollTop;
        if (activity.queueDialogAdapter != null) {
            activity.queueDialogAdapter.notifyDataSetChanged();
        }
        if (activity.queueDialogListView != null) {
            // Posted so the selection is applied after the rebind has been laid out. The null
            // check is repeated because the sheet may be dismissed, clearing the field, before
            // this runs.
            activity.queueDialogListView.post(() -> {
                if (activity.queueDialogListView == null) {
                    return;
                }
                if (selectCurrent) {
                    activity.queueDialogListView.setSelectionFromTop(Math.max(0, activity.currentIndex), 0);
                } else if (preserveScrollPosition && savedPosition >= 0) {
                    activity.queueDialogListView.setSelectionFromTop(savedPosition, savedTop);
                }
            });
        }
        if (activity.queueDialogSubtitle != null) {
            activity.queueDialogSubtitle.setText(activity.buildQueueSubtitle());
        }
    }

    /**
     * Builds the sheet's view tree and registers its subtitle, list view and adapter on the
     * activity. The dialog is passed in so the scrim and the sort, clear and close buttons can
     * dismiss it or hand it on.
     */
    private static FrameLayout buildSheet(final MainActivity activity, final Dialog dialog) {
        final FrameLayout frame = new FrameLayout(activity);
        frame.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        frame.setClickable(true);

        // The scrim fills the whole frame behind the card; a tap on it, that is anywhere outside
        // the card, dismisses the sheet.
        View scrim = new View(activity);
        scrim.setBackgroundColor(0x3D000000);
        scrim.setOnClickListener(view -> dialog.dismiss());
        frame.addView(scrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // The card is added after the scrim, so it draws above it and takes its own touches.
        // Bottom gravity plus side and bottom margins make it float near the bottom edge.
        LinearLayout sheet = UiFactory.vertical(activity);
        sheet.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(16));
        sheet.setBackground(ViewBuilderFactory.createGradientCard(0xFFFFFCF7, 0xFFFFF7ED, 0xFFFFFFFF));
        sheet.setElevation(activity.dp(8));
        sheet.setClipChildren(false);
        sheet.setClipToPadding(false);
        FrameLayout.LayoutParams sheetParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
        );
        sheetParams.leftMargin = activity.dp(12);
        sheetParams.rightMargin = activity.dp(12);
        sheetParams.bottomMargin = activity.dp(16);
        frame.addView(sheet, sheetParams);

        View handle = new View(activity);
        handle.setBackground(activity.createPillDrawable(0xFFD8DEE8, 0x00D8DEE8));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(activity.dp(44), activity.dp(5));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.bottomMargin = activity.dp(10);
        sheet.addView(handle, handleParams);

        LinearLayout header = UiFactory.horizontal(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setClipChildren(false);
        header.setClipToPadding(false);
        header.setPadding(0, activity.dp(2), 0, activity.dp(6));
        TextView title = new TextView(activity);
        title.setText(AppStrings.t(activity, "queue"));
        title.setTextColor(0xFF111827);
        title.setTextSize(18);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        // Zero width with weight 1 lets the title take the leftover width and pushes the action
        // buttons to the right end.
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout queueHeaderActions = UiFactory.horizontal(activity);
        queueHeaderActions.setGravity(Gravity.CENTER_VERTICAL);
        queueHeaderActions.setClipChildren(false);
        queueHeaderActions.setClipToPadding(false);
        // The label shows the current sort mode; the sort chooser is handed this dialog.
        final Button queueSortButton = UiFactory.button(activity, activity.queueSortMode.label(activity));
        queueSortButton.setMinWidth(0);
        queueSortButton.setMinimumWidth(0);
        ViewBuilderFactory.styleSheetFooterButton(queueSortButton, 0xFFEA580C, 0xFFFFF7ED, 0xFFFED7AA);
        queueSortButton.setOnClickListener(view -> activity.showQueueSortDialog(dialog));
        queueHeaderActions.addView(queueSortButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                activity.dp(34)
        ));
        final Button queueClearButton = UiFactory.button(activity, AppStrings.t(activity, "clear"));
        queueClearButton.setMinWidth(0);
        queueClearButton.setMinimumWidth(0);
        ViewBuilderFactory.styleSheetFooterButton(queueClearButton, 0xFFDC2626, 0xFFFFF1F2, 0xFFFECACA);
        // The sheet is dismissed first, so it is already closing when clearQueue empties the list
        // it shows.
        queueClearButton.setOnClickListener(view -> {
            dialog.dismiss();
            activity.clearQueue();
        });
        LinearLayout.LayoutParams queueClearParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                activity.dp(34)
        );
        queueClearParams.leftMargin = activity.dp(8);
        queueHeaderActions.addView(queueClearButton, queueClearParams);
        header.addView(queueHeaderActions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                activity.dp(44)
        ));
        sheet.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        final TextView subtitle = new TextView(activity);
        subtitle.setText(activity.buildQueueSubtitle());
        subtitle.setTextColor(0xFF64748B);
        subtitle.setTextSize(12);
        subtitle.setPadding(0, activity.dp(4), 0, activity.dp(10));
        sheet.addView(subtitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // Registered so refreshQueueDialog can rewrite the count text after changes.
        activity.queueDialogSubtitle = subtitle;

        ListView listView = new ListView(activity);
        listView.setDivider(new ColorDrawable(0x22EA580C));
        listView.setDividerHeight(1);
        listView.setSelector(android.R.color.transparent);
        listView.setVerticalScrollBarEnabled(false);
        listView.setPadding(0, activity.dp(2), 0, activity.dp(2));
        listView.setClipToPadding(true);
        activity.queueDialogListView = listView;
        // The adapter reads activity.playbackQueue directly on every call instead of keeping its
        // own list, so after each queue change the rows are only current once refreshQueueDialog
        // or notifyDataSetChanged runs.
        activity.queueDialogAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return activity.playbackQueue.size();
            }

            @Override
            public Song getItem(int position) {
                // Out-of-range positions give null; getView then shows fallback text instead of
                // failing.
                return position >= 0 && position < activity.playbackQueue.size() ? activity.playbackQueue.get(position) : null;
            }

            @Override
            public long getItemId(int position) {
                // Ids equal positions, so an item's id changes whenever it moves in the queue.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row view is built on every call.
                LinearLayout row = UiFactory.horizontal(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(activity.dp(10), activity.dp(6), activity.dp(8), activity.dp(6));
                row.setMinimumHeight(activity.dp(50));
                // The click handlers capture the position as of this bind; they stay correct only
                // until the queue changes and the rows are rebound.
                row.setOnClickListener(view -> activity.playQueueItemAt(position));
                // The row takes its own touches, so it opens the item actions itself as well.
                row.setOnLongClickListener(view -> {
                    activity.showQueueItemActions(position);
                    return true;
                });

                LinearLayout textWrap = UiFactory.vertical(activity);
                textWrap.setPadding(0, 0, activity.dp(8), 0);
                TextView index = new TextView(activity);
                index.setTextColor(0xFF94A3B8);
                index.setTextSize(10.5f);
                index.setSingleLine(true);
                index.setPadding(0, 0, activity.dp(8), 0);
                TextView title = new TextView(activity);
                title.setTextColor(0xFF111827);
                title.setTextSize(13);
                title.setSingleLine(true);
                title.setEllipsize(TextUtils.TruncateAt.END);
                TextView subtitle = new TextView(activity);
                subtitle.setTextColor(0xFF64748B);
                subtitle.setTextSize(11);
                subtitle.setSingleLine(true);
                subtitle.setEllipsize(TextUtils.TruncateAt.END);
                textWrap.addView(title, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                textWrap.addView(subtitle, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                // The playing row is styled differently, and its move and remove buttons are
                // disabled so the current item cannot be moved or removed from this sheet.
                boolean active = position == activity.currentIndex;

                row.addView(index, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                row.addView(textWrap, new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1
                ));

                LinearLayout actions = UiFactory.horizontal(activity);
                actions.setGravity(Gravity.CENTER_VERTICAL);
                ImageButton up = UiFactory.iconButton(activity, R.drawable.ic_feather_chevron_up, AppStrings.t(activity, "move_up"));
                up.setColorFilter(0xFF2563EB);
                up.setBackground(activity.createPillDrawable(0xFFEFF6FF, 0xFFBFDBFE));
                up.setOnClickListener(view -> {
                    // This guard repeats the disabled state in case a click still arrives.
                    if (active) {
                        return;
                    }
                    activity.moveQueueItem(position, position - 1);
                });
                // Example with 5 items and currentIndex 2: row 0 has up disabled and down enabled;
                // row 2 has both disabled; row 4 has down disabled.
                up.setEnabled(position > 0 && !active);
                up.setAlpha(position > 0 && !active ? 1f : 0.45f);
                actions.addView(up, new LinearLayout.LayoutParams(activity.dp(30), activity.dp(30)));

                ImageButton down = UiFactory.iconButton(activity, R.drawable.ic_feather_chevron_down, AppStrings.t(activity, "move_down"));
                down.setColorFilter(0xFF2563EB);
                down.setBackground(activity.createPillDrawable(0xFFEFF6FF, 0xFFBFDBFE));
                down.setOnClickListener(view -> {
                    if (active) {
                        return;
                    }
                    activity.moveQueueItem(position, position + 1);
                });
                down.setEnabled(position < activity.playbackQueue.size() - 1 && !active);
                down.setAlpha(position < activity.playbackQueue.size() - 1 && !active ? 1f : 0.45f);
                LinearLayout.LayoutParams downParams = new LinearLayout.LayoutParams(activity.dp(30), activity.dp(30));
                downParams.leftMargin = activity.dp(5);
                actions.addView(down, downParams);

                ImageButton remove = UiFactory.iconButton(activity, R.drawable.ic_feather_x, AppStrings.t(activity, "remove_queue"));
                remove.setColorFilter(0xFFDC2626);
                remove.setBackground(activity.createPillDrawable(0xFFFFF1F2, 0xFFFECACA));
                remove.setOnClickListener(view -> {
                    if (active) {
                        return;
                    }
                    activity.removeQueueItem(position);
                });
                remove.setEnabled(!active);
                remove.setAlpha(active ? 0.35f : 1f);
                LinearLayout.LayoutParams removeParams = new LinearLayout.LayoutParams(activity.dp(30), activity.dp(30));
                removeParams.leftMargin = activity.dp(5);
                actions.addView(remove, removeParams);

                row.addView(actions, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                row.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));

                // The row text is filled in after the layout is built. A missing song or title
                // shows the unknown_item text. The subtitle is the artist plus " · album" when
                // there is an album, so a null artist with album "X" gives " · X".
                Song song = getItem(position);
                index.setText(String.valueOf(position + 1));
                title.setText(song != null && song.title != null ? song.title : AppStrings.t(activity, "unknown_item"));
                subtitle.setText((song != null && song.artist != null ? song.artist : "")
                        + ((song != null && song.album != null && !song.album.isEmpty()) ? " · " + song.album : ""));

                // The playing row gets a highlighted card and a bold title; every other row is set
                // to transparent explicitly.
                if (active) {
                    row.setBackground(ViewBuilderFactory.createRoundedCard(0xFFFFE7C2, 0xFFF59E0B));
                    index.setTextColor(0xFFEA580C);
                    title.setTextColor(0xFF9A3412);
                    title.setTypeface(title.getTypeface(), Typeface.BOLD);
                    subtitle.setTextColor(0xFFB45309);
                } else {
                    row.setBackgroundColor(Color.TRANSPARENT);
                }
                return row;
            }
        };
        listView.setAdapter(activity.queueDialogAdapter);
        // List-level handlers run the same actions as the row's own listeners, for clicks that
        // reach the ListView.
        listView.setOnItemClickListener((parent, view, position, id) -> activity.playQueueItemAt(position));
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            activity.showQueueItemActions(position);
            return true;
        });
        // The list has a fixed height, so a long queue scrolls inside the card instead of making
        // the card taller.
        sheet.addView(listView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                activity.dp(360)
        ));

        Button closeButton = UiFactory.button(activity, AppStrings.t(activity, "close"));
        closeButton.setAllCaps(false);
        closeButton.setTextColor(0xFF64748B);
        closeButton.setBackground(activity.createPillDrawable(0xFFFFFCF7, 0xFFFFFFFF));
        closeButton.setOnClickListener(view -> dialog.dismiss());
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                activity.dp(40)
        );
        closeParams.topMargin = activity.dp(10);
        sheet.addView(closeButton, closeParams);

        return frame;
    }
}
