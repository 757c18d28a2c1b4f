/*
 * Builds the sheet-style dialogs for the playback screen: queue-item actions, queue sorting,
 * playback speed, lyrics text size, sleep timer, current-song actions and a paged
 * playback-settings sheet. Each dialog gets its panel from the activity's createPlainSheet, adds
 * option rows through buildPlainSheetActionItem and ends with a footer from buildPlainSheetFooter.
 * Each row hands the choice to a MainActivity method or to another dialog here. The settings sheet
 * first collects SettingsPage objects holding PageAction rows, then shows them in a ViewPager2
 * through SettingsPagerAdapter, and keeps a header title, page counter and tab strip in step with
 * the selected page. Rows are marked selected by comparing the activity's current value with each
 * option.
 */
package com.miretor.navidrome;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

/**
 * Only static helpers. Each reads the activity's state when it is called, so the labels and
 * selected marks reflect the moment the sheet is built.
 */
final class PlaybackDialogFactory {
    static void showQueueItemActions(final MainActivity activity, final int queueIndex) {
        // An index outside the queue, for example one left over after the queue shrank, shows
        // nothing.
        if (queueIndex < 0 || queueIndex >= activity.playbackQueueSize()) return;
        // The playing entry gets a status message instead of the sheet, so play, move and remove
        // are never offered for the current index.
        if (queueIndex == activity.currentIndexValue()) {
            activity.statusText.setText(AppStrings.isChinese(activity) ? "当前歌曲不能在队列中调整" : "Current song cannot be adjusted in queue");
            return;
        }
        var song = activity.playbackQueueItem(queueIndex);
        var dialog = new android.app.Dialog(activity);
        // Falls back to the generic queue-item title when the song or its title is null.
        var panel = activity.createPlainSheet(dialog, song != null && song.title != null ? song.title : AppStrings.t(activity, "queue_item"));
        // The handlers use queueIndex as it was when the sheet was built, and each dismisses the
        // sheet before acting.
        panel.addView(activity.buildPlainSheetActionItem(AppStrings.t(activity, "play_now"), false, v -> {
            dialog.dismiss();
            activity.playQueueItemAt(queueIndex);
        }));
        // Move up is left out for the first entry, because there is no row above it.
        if (queueIndex > 0) {
            panel.addView(activity.buildPlainSheetActionItem(AppStrings.t(activity, "move_up"), false, v -> {
                dialog.dismiss();
                activity.moveQueueItem(queueIndex, queueIndex - 1);
            }));
        }
        // Move down is left out for the last entry: in a queue of 5, index 4 gives 4 < 4, which is
        // false.
        if (queueIndex < activity.playbackQueueSize() - 1) {
            panel.addView(activity.buildPlainSheetActionItem(AppStrings.t(activity, "move_down"), false, v -> {
                dialog.dismiss();
                activity.moveQueueItem(queueIndex, queueIndex + 1);
            }));
        }
        panel.addView(activity.buildPlainSheetActionItem(AppStrings.t(activity, "remove_queue"), false, v -> {
            dialog.dismiss();
            activity.removeQueueItem(queueIndex);
        }));
        panel.addView(activity.buildPlainSheetFooter(AppStrings.t(activity, "cancel"), v -> dialog.dismiss()));
    }

    static void showQueueSortDialog(final MainActivity activity, final android.app.Dialog parent) {
        var dialog = new android.app.Dialog(activity);
        var panel = activity.createPlainSheet(dialog, AppStrings.t(activity, "sort_queue"));
        // Only these four modes are offered, in this order. The row equal to the activity's
        // current sort mode is drawn selected.
        for (var mode : new SortMode[]{
                SortMode.TITLE,
                SortMode.PLAY_COUNT,
                SortMode.ADDED_TIME,
                SortMode.FILE_NAME}) {
            panel.addView(activity.buildPlainSheetActionItem(mode.label(activity), mode == activity.queueSortModeValue(), v -> {
                dialog.dismiss();
                activity.applyQueueSortMode(mode);
            }));
        }
        panel.addView(activity.buildPlainSheetFooter(AppStrings.t(activity, "cancel"), v -> dialog.dismiss()));
    }

    static void showPlaybackSpeedDialog(final MainActivity activity) {
        final float[] speeds = {0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
        var dialog = new android.app.Dialog(activity);
        var panel = activity.createPlainSheet(dialog, AppStrings.t(activity, "playback_speed"));
        for (var speed : speeds) {
            // The 0.01 tolerance lets a stored value such as 1.2500001 still mark the 1.25x row.
            // The US locale keeps a dot as the decimal separator, so 2.0 becomes "2.00x". Here the
            // speed is set before the dialog is dismissed.
            panel.addView(activity.buildPlainSheetActionItem(String.format(java.util.Locale.US, "%.2fx", speed), Math.abs(activity.playbackSpeedValue() - speed) < 0.01f, v -> {
                activity.setPlaybackSpeed(speed);
                dialog.dismiss();
            }));
        }
        panel.addView(activity.buildPlainSheetFooter(AppStrings.t(activity, "cancel"), v -> dialog.dismiss()));
    }

    static void showPlaybackSettingsDialog(final MainActivity activity) {
        var dialog = new android.app.Dialog(activity);
        var panel = activity.createPlainSheet(dialog, AppStrings.t(activity, "playback_settings"));
        // The pages are built once, when the sheet opens, so labels that embed the current speed,
        // sleep timer or lyrics settings stay as they were while the sheet is open.
        var pages = buildPlaybackSettingsPages(activity);
        var pageTitles = new String[pages.size()];
        for (int i = 0; i < pages.size(); i++) pageTitles[i] = pages.get(i).title;

        var header = UiFactory.horizontal(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(0, activity.dp(2), 0, activity.dp(6));
        var pageTitle = new TextView(activity);
        // Reading index 0 is safe because buildPlaybackSettingsPages always returns three pages.
        pageTitle.setText(pageTitles[0]);
        pageTitle.setTextColor(0xFF0F172A);
        pageTitle.setTextSize(16);
        pageTitle.setTypeface(pageTitle.getTypeface(), Typeface.BOLD);
        header.addView(pageTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        var pageCounter = new TextView(activity);
        // With the three pages the counter starts as "1/3".
        pageCounter.setText("1/" + pages.size());
        pageCounter.setTextColor(0xFF64748B);
        pageCounter.setTextSize(12);
        header.addView(pageCounter);
        panel.addView(header);

        var swipeHint = new TextView(activity);
        swipeHint.setText(AppStrings.t(activity, "swipe_pages"));
        swipeHint.setTextColor(0xFF94A3B8);
        swipeHint.setTextSize(12);
        swipeHint.setPadding(0, 0, 0, activity.dp(10));
        panel.addView(swipeHint);

        // The tab click lambdas are created before the pager exists, so they reach it through this
        // one-element array. The null check covers a click before the pager is stored.
        var pagerRef = new ViewPager2[1];
        var tabsRow = UiFactory.horizontal(activity);
        tabsRow.setPadding(0, 0, 0, activity.dp(10));
        final var tabs = new TextView[pages.size()];
        for (int i = 0; i < pages.size(); i++) {
            final int tabIndex = i;
            var tab = new TextView(activity);
            tab.setText(pageTitles[i]);
            tab.setTextSize(12);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(activity.dp(12), activity.dp(6), activity.dp(12), activity.dp(6));
            // Starts every tab in the unselected style; the direct onPageSelected(0) call below
            // restyles the first tab.
            tab.setBackground(activity.createPillDrawable(0xFFFFFCF7, 0xFFFFFFFF));
            tab.setTextColor(0xFF64748B);
            tab.setOnClickListener(v -> {
                if (pagerRef[0] != null) pagerRef[0].setCurrentItem(tabIndex, true);
            });
            var params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // Only tabs before the last get a right margin, so gaps sit between tabs and not after
            // the final one.
            if (i < pages.size() - 1) params.rightMargin = activity.dp(6);
            tabsRow.addView(tab, params);
            tabs[i] = tab;
        }
        panel.addView(tabsRow);

        var pager = new ViewPager2(activity);
        // The pager has a fixed height of 230dp; longer page content scrolls inside each page's
        // ScrollView.
        var pagerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(230));
        pager.setLayoutParams(pagerParams);
        pager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        pager.setAdapter(new SettingsPagerAdapter(activity, pages));
        // Setting the offscreen limit to the page count keeps every page created and bound, so tab
        // switches do not rebuild pages.
        pager.setOffscreenPageLimit(pages.size());
        pagerRef[0] = pager;
        panel.addView(pager);

        // Keeps the header and tabs in step with the pager. For example, position 1 sets the
        // counter to "2/3" and gives the second tab the orange, bold style while the others go
        // back to grey, normal weight.
        var pageChange = new ViewPager2.OnPageChangeCallback() {
            @Override public void onPageSelected(int position) {
                pageTitle.setText(pageTitles[position]);
                pageCounter.setText((position + 1) + "/" + pages.size());
                for (int i = 0; i < tabs.length; i++) {
                    boolean selected = i == position;
                    tabs[i].setBackground(activity.createPillDrawable(selected ? 0xFFFFF7ED : 0xFFFFFCF7, selected ? 0xFFFED7AA : 0xFFFFFFFF));
                    tabs[i].setTextColor(selected ? 0xFFEA580C : 0xFF64748B);
                    // Typeface.create with NORMAL removes the previous bold before the new style
                    // is applied, so a tab that was selected returns to normal weight.
                    tabs[i].setTypeface(Typeface.create(tabs[i].getTypeface(), Typeface.NORMAL), selected ? Typeface.BOLD : Typeface.NORMAL);
                }
            }
        };
        pager.registerOnPageChangeCallback(pageChange);
        // Called directly so the header and the first tab are styled at once, without waiting for
        // a pager event.
        pageChange.onPageSelected(0);

        panel.addView(activity.buildPlainSheetFooter(AppStrings.t(activity, "close"), v -> {
            // Close unregisters the page callback before dismissing the dialog.
            pager.unregisterOnPageChangeCallback(pageChange);
            dialog.dismiss();
        }));
    }

    /**
     * Returns three pages in a fixed order: playback, lyrics and song. None of the rows is marked
     * selected. The labels embed current values such as the speed formatted as "1.00x".
     */
    private static List<SettingsPage> buildPlaybackSettingsPages(final MainActivity activity) {
        var pages = new ArrayList<SettingsPage>();

        var playback = new SettingsPage(AppStrings.t(activity, "playback"));
        playback.actions.add(new PageAction(AppStrings.t(activity, "playback_speed") + ": " + String.format(java.util.Locale.US, "%.2fx", activity.playbackSpeedValue()), false,
                v -> showPlaybackSpeedDialog(activity)));
        playback.actions.add(new PageAction(AppStrings.t(activity, "sleep_timer_label") + ": " + activity.sleepTimerLabel(), false,
                v -> showSleepTimerDialog(activity)));
        pages.add(playback);

        var lyrics = new SettingsPage(AppStrings.t(activity, "lyrics"));
        lyrics.actions.add(new PageAction(AppStrings.t(activity, "lyrics_source") + ": " + activity.lyricsSourceSelectionLabel(), false,
                v -> activity.showLyricsSourceDialog()));
        lyrics.actions.add(new PageAction(AppStrings.t(activity, "lyrics_size") + ": " + activity.lyricsTextScaleLabel(), false,
                v -> showLyricsTextSizeDialog(activity)));
        lyrics.actions.add(new PageAction(AppStrings.t(activity, "lyrics_offset"), false,
                v -> activity.showLyricsAdjustmentDialog()));
        lyrics.actions.add(new PageAction(AppStrings.t(activity, "search_lyrics"), false,
                v -> activity.showAdvancedLyricsSearch()));
        lyrics.actions.add(new PageAction(AppStrings.t(activity, "reload_lyrics"), false,
                v -> activity.reloadLyricsForCurrentSong()));
        pages.add(lyrics);

        var song = new SettingsPage(AppStrings.t(activity, "song"));
        // With no current song, the song page holds one row that only shows a toast. Otherwise it
        // holds the source and add-to-playlist rows, so the page is never empty.
        if (activity.currentSongValue() == null) {
            song.actions.add(new PageAction(AppStrings.t(activity, "no_song_selected"), false,
                    v -> activity.toast(AppStrings.t(activity, "no_song_selected"))));
        } else {
            song.actions.add(new PageAction(AppStrings.t(activity, "song_source") + ": " + activity.songSourceSelectionLabel(activity.currentSongValue()), false,
                    v -> activity.showSongSourceDialog()));
            song.actions.add(new PageAction(AppStrings.t(activity, "add_playlist"), false,
                    v -> activity.showAddToPlaylistDialog()));
        }
        pages.add(song);

        return pages;
    }

    static void showLyricsTextSizeDialog(final MainActivity activity) {
        // scales and labels are parallel arrays of six, so labels[i] names scales[i].
        final float[] scales = {0.88f, 0.96f, 1.0f, 1.08f, 1.16f, 1.24f};
        final String[] labels = {
                AppStrings.t(activity, "smaller"),
                AppStrings.t(activity, "slightly_smaller"),
                AppStrings.t(activity, "default"),
                AppStrings.t(activity, "slightly_larger"),
                AppStrings.t(activity, "larger"),
                AppStrings.t(activity, "largest")
        };
        var dialog = new android.app.Dialog(activity);
        var panel = activity.createPlainSheet(dialog, AppStrings.t(activity, "lyrics_size"));
        for (int i = 0; i < scales.length; i++) {
            final float scale = scales[i];
            // For 1.08 the percentage is Math.round(108.0f), which is 108, and the row reads as
            // the label followed by "(108%)". The %% writes a literal percent sign.
            panel.addView(activity.buildPlainSheetActionItem(String.format(java.util.Locale.US, "%s (%d%%)", labels[i], Math.round(scale * 100)),
                    Math.abs(activity.lyricsTextScaleValue() - scale) < 0.01f,
                    v -> {
                        // The scale is applied through LyricsDisplayRenderer rather than through
                        // an activity setter.
                        LyricsDisplayRenderer.setLyricsTextScale(activity, scale);
                        dialog.dismiss();
                    }));
        }
        panel.addView(activity.buildPlainSheetFooter(AppStrings.t(activity, "cancel"), v -> dialog.dismiss()));
    }

    static void showCurrentSongActionsDialog(final MainActivity activity) {
        // Without a current song only a toast is shown, and no sheet is built.
        if (activity.currentSongValue() == null) {
            activity.toast(AppStrings.t(activity, "no_song_selected"));
            return;
        }
        var dialog = new android.app.Dialog(activity);
        var panel = activity.createPlainSheet(dialog, AppStrings.t(activity, "current_song"));
        // The rows here open their follow-up dialog first and dismiss this one afterwards, which
        // is the reverse of the order in the queue sheet.
        panel.addView(activity.buildPlainSheetActionItem(AppStrings.t(activity, "song_source") + ": " + activity.songSourceSelectionLabel(activity.currentSongValue()), false, v -> {
            activity.showSongSourceDialog();
            dialog.dismiss();
        }));
        panel.addView(activity.buildPlainSheetActionItem(AppStrings.t(activity, "lyrics_offset"), false, v -> {
            activity.showLyricsAdjustmentDialog();
            dialog.dismiss();
        }));
        panel.addView(activity.buildPlainSheetActionItem(AppStrings.t(activity, "search_lyrics"), false, v -> {
            activity.showAdvancedLyricsSearch();
            dialog.dismiss();
        }));
        panel.addView(activity.buildPlainSheetActionItem(AppStrings.t(activity, "reload_lyrics"), false, v -> {
            activity.reloadLyricsForCurrentSong();
            dialog.dismiss();
        }));
        panel.addView(activity.buildPlainSheetActionItem(AppStrings.t(activity, "add_playlist"), false, v -> {
            activity.showAddToPlaylistDialog();
            dialog.dismiss();
        }));
        panel.addView(activity.buildPlainSheetFooter(AppStrings.t(activity, "close"), v -> dialog.dismiss()));
    }

    static void showSleepTimerDialog(final MainActivity activity) {
        // An entry of 0 stands for the Off row; the others are minutes.
        final int[] minutes = {0, 15, 30, 45, 60, 90};
        var dialog = new android.app.Dialog(activity);
        var panel = activity.createPlainSheet(dialog, AppStrings.t(activity, "sleep_timer"));
        for (var minute : minutes) {
            // The Off row is selected when no deadline is set (a value of 0 or below). Every other
            // row defers to isSleepTimerNear for its minute count. The labels are plain "N min"
            // text, not localised.
            panel.addView(activity.buildPlainSheetActionItem(minute == 0 ? AppStrings.t(activity, "off") : minute + " min", minute == 0 ? activity.sleepTimerDeadlineMsValue() <= 0L : activity.isSleepTimerNear(minute), v -> {
                activity.setSleepTimerMinutes(minute);
                dialog.dismiss();
            }));
        }
        panel.addView(activity.buildPlainSheetFooter(AppStrings.t(activity, "cancel"), v -> dialog.dismiss()));
    }

    /**
     * The title is shown both in the header and on the tab; the actions become rows in insertion
     * order.
     */
    private static final class SettingsPage {
        final String title;
        final List<PageAction> actions = new ArrayList<>();

        SettingsPage(String title) {
            this.title = title;
        }
    }

    /**
     * The selected flag is passed unchanged to buildPlainSheetActionItem when the page is bound.
     */
    private static final class PageAction {
        final String label;
        final boolean selected;
        final View.OnClickListener clickListener;

        PageAction(String label, boolean selected, View.OnClickListener clickListener) {
            this.label = label;
            this.selected = selected;
            this.clickListener = clickListener;
        }
    }

    /**
     * Supplies one page per SettingsPage, in list order, to the ViewPager2.
     */
    private static final class SettingsPagerAdapter extends RecyclerView.Adapter<SettingsPagerAdapter.PageHolder> {
        private final MainActivity activity;
        private final List<SettingsPage> pages;

        SettingsPagerAdapter(MainActivity activity, List<SettingsPage> pages) {
            this.activity = activity;
            this.pages = pages;
        }

        @Override
        public PageHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
            // Each page is a ScrollView that fills the pager. fillViewport stretches short content
            // to the page height.
            var scroll = new ScrollView(activity);
            scroll.setFillViewport(true);
            scroll.setVerticalScrollBarEnabled(false);
            scroll.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
            return new PageHolder(scroll);
        }

        @Override
        public void onBindViewHolder(PageHolder holder, int position) {
            var page = pages.get(position);
            var scroll = (ScrollView) holder.itemView;
            // Clears any earlier content because a holder can be bound again; the body is rebuilt
            // from the page on every bind.
            scroll.removeAllViews();
            var body = UiFactory.vertical(activity);
            body.setPadding(0, activity.dp(4), 0, activity.dp(10));
            scroll.addView(body, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // A page with no actions shows a placeholder. The pages built above always have at
            // least one row, so this is only a fallback.
            if (page.actions.isEmpty()) {
                var empty = new TextView(activity);
                empty.setText(AppStrings.t(activity, "no_items"));
                empty.setTextColor(0xFF94A3B8);
                empty.setTextSize(14);
                empty.setGravity(Gravity.CENTER_HORIZONTAL);
                empty.setPadding(0, activity.dp(18), 0, activity.dp(18));
                body.addView(empty);
                return;
            }
            for (var action : page.actions) {
                body.addView(activity.buildPlainSheetActionItem(action.label, action.selected, action.clickListener));
            }
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }

        static final class PageHolder extends RecyclerView.ViewHolder {
            PageHolder(View itemView) {
                super(itemView);
            }
        }
    }

}
