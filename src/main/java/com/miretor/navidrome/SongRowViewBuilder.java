/*
 * Builds or reuses one song list row and binds it to the song at a position in the activity's song
 * list. A row has a text column (colored dot, title, subtitle) and a favorite and a more button.
 * Binding reads the row text from the activity's adapter, splits it with parseRowText, and may
 * prefix a play count or a search-source tag; the dot shows the source color and cache state. In
 * the downloads view the row shows a task status, and a click toggles skip, retry or cancel for
 * that song. Elsewhere clicks go to selection or library handlers, and createTouchListener posts a
 * delayed long-press that a horizontal swipe can suppress.
 */
package com.miretor.navidrome;

import static com.miretor.navidrome.ViewBuilderFactory.createPillDrawable;
import static com.miretor.navidrome.ViewBuilderFactory.createRoundedCard;
import static com.miretor.navidrome.ViewBuilderFactory.dp;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretor.navidrome.ViewBuilderFactory.RowTextParts;
import com.miretor.navidrome.ViewBuilderFactory.SongRowHolder;

class SongRowViewBuilder {
    /**
     * Reuses convertView when its tag is a SongRowHolder, otherwise builds a fresh row and stores
     * a new holder as its tag. If the position is outside activity.songs, nothing is rebound, so a
     * reused row keeps its earlier text and listeners.
     */
    static View buildOrRecycle(final MainActivity activity, final int boundPosition, View convertView, ViewGroup parent) {
        final SongRowHolder holder;
        View root;
        // A view without a SongRowHolder tag cannot be rebound, so a new row is built instead of
        // casting the tag.
        if (convertView == null || !(convertView.getTag() instanceof SongRowHolder)) {
            LinearLayout row = UiFactory.horizontal(activity);
            root = row;
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(dp(12), dp(9), dp(8), dp(9));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            row.setHapticFeedbackEnabled(false);
            // Built-in long-click stays off. In library views, long press comes from the touch
            // listener's own timer instead.
            row.setLongClickable(false);
            row.setMinimumHeight(dp(58));

            LinearLayout textColumn = UiFactory.vertical(activity);
            // Width 0 with weight 1 gives the text column whatever space the buttons leave, so
            // long titles ellipsize instead of pushing the buttons out.
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            textColumn.setPadding(0, 0, dp(12), 0);

            LinearLayout titleLine = UiFactory.horizontal(activity);
            titleLine.setGravity(Gravity.CENTER_VERTICAL);
            View dot = new View(activity);
            dot.setBackground(createPillDrawable(0xFF3B82F6, 0xFF3B82F6));
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(6), dp(6));
            dotParams.rightMargin = dp(8);
            titleLine.addView(dot, dotParams);

            TextView title = new TextView(activity);
            title.setTextColor(0xFF0F172A);
            title.setTextSize(15.5f);
            title.setTypeface(title.getTypeface(), Typeface.BOLD);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            titleLine.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            textColumn.addView(titleLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView subtitle = new TextView(activity);
            subtitle.setTextColor(0xFF64748B);
            subtitle.setTextSize(11f);
            subtitle.setPadding(0, dp(2), 0, 0);
            subtitle.setSingleLine(true);
            subtitle.setEllipsize(TextUtils.TruncateAt.END);
            textColumn.addView(subtitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.addView(textColumn, textParams);

            LinearLayout actions = UiFactory.horizontal(activity);
            actions.setGravity(Gravity.CENTER_VERTICAL);
            ImageButton favorite = UiFactory.iconButton(activity,
                    R.drawable.ic_feather_heart, AppStrings.t(activity, "toggle_favorite"));
            favorite.setBackgroundColor(0x00000000);
            actions.addView(favorite, new LinearLayout.LayoutParams(dp(38), dp(38)));

            ImageButton more = UiFactory.iconButton(activity,
                    R.drawable.ic_feather_more_vertical, AppStrings.t(activity, "more_actions"));
            more.setBackgroundColor(0x00000000);
            LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(dp(38), dp(38));
            moreParams.leftMargin = dp(6);
            actions.addView(more, moreParams);
            row.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // The holder keeps direct references to the children, so rebinding a recycled row
            // never searches its view tree.
            holder = new SongRowHolder(row, dot, title, subtitle, favorite, more);
            root.setTag(holder);
        } else {
            holder = (SongRowHolder) convertView.getTag();
            root = convertView;
        }

        if (boundPosition >= 0 && boundPosition < activity.songs.size()) {
            Song song = activity.songs.get(boundPosition);
            // A null adapter gives null text, which parseRowText turns into the title "Unknown
            // item" with an empty subtitle.
            CharSequence raw = activity.adapter == null ? null : activity.adapter.getItem(boundPosition);
            RowTextParts parts = parseRowText(raw);

            holder.title.setText(parts.title);
            String subtitleText = parts.subtitle == null ? "" : parts.subtitle.toString();

            // The play count is shown only outside search results and only when any of the three
            // sort modes is PLAY_COUNT. So the play count and the search tag below never both
            // apply.
            boolean showPlayCount = !activity.isSearchResultsView() &&
                    (activity.currentAllSongsSortMode == SortMode.PLAY_COUNT
                            || (activity.currentPlaylistSortMode != null && activity.currentPlaylistSortMode == SortMode.PLAY_COUNT)
                            || activity.currentLocalSortMode == SortMode.PLAY_COUNT);
            if (showPlayCount && song != null) {
                // For example, playCount 12 and subtitle "Artist" give "(12)  Artist".
                subtitleText = "(" + song.playCount + ")  " + subtitleText;
            }
            if (activity.isSearchResultsView() && song != null) {
                String tag = searchSourceTag(song);
                if (!tag.isEmpty()) {
                    // Tag "[QQ]" with subtitle "Artist" gives "[QQ]  Artist"; with an empty
                    // subtitle it gives just "[QQ]".
                    subtitleText = tag + ((subtitleText != null && !subtitleText.isEmpty()) ? "  " + subtitleText : "");
                }
            }
            holder.subtitle.setText(subtitleText);
            holder.subtitle.setTextColor(0xFF64748B);
            // An empty subtitle is hidden rather than left blank, so the row does not reserve a
            // second text line.
            holder.subtitle.setVisibility(TextUtils.isEmpty(subtitleText) ? View.GONE : View.VISIBLE);

            boolean cached = song != null && activity.cacheManager().isSongCached(song);
            int sourceColor = activity.backendSourceColor(song);
            // With a source color, the dot is always shown in that color and dimmed to 0.35 alpha
            // when the song is not cached. With color 0, the dot appears only for cached songs, in
            // the default blue.
            if (sourceColor != 0) {
                holder.cachedDot.setBackground(createPillDrawable(sourceColor, sourceColor));
                holder.cachedDot.setVisibility(View.VISIBLE);
                holder.cachedDot.setAlpha(cached ? 1f : 0.35f);
            } else {
                holder.cachedDot.setVisibility(cached ? View.VISIBLE : View.GONE);
                holder.cachedDot.setAlpha(1f);
                if (cached) holder.cachedDot.setBackground(createPillDrawable(0xFF3B82F6, 0xFF3B82F6));
            }
            // Records the current binding so that a long-press runnable posted for an earlier
            // position sees the mismatch and does nothing.
            holder.boundPosition = boundPosition;
            // Now-playing is matched by song id, and it is never highlighted in the cache manager
            // view.
            boolean isNowPlaying = !activity.isCacheManagerView() && activity.currentSong != null
                    && song != null && activity.currentSong.id != null
                    && activity.currentSong.id.equals(song.id);
            boolean isFavorite = song != null && activity.isSongFavorite(song);
            boolean multiSelected = activity.isCacheManagerView() && song != null && song.id != null
                    && activity.selectedCachedSongIds.contains(song.id);
            boolean searchSelected = activity.isSearchSongSelected(song);
            boolean isDownloadMode = activity.currentSongViewContext == MainActivity.SongViewContext.DOWNLOADS;
            // The selection highlight takes precedence over the now-playing card. Otherwise the
            // background is reset, so a recycled row does not keep an old highlight.
            if (multiSelected || searchSelected) {
                holder.root.setBackground(createRoundedCard(0xCCECFDF5, 0xAA10B981));
            } else {
                if (isNowPlaying) holder.root.setBackground(createRoundedCard(0x55FFF7ED, 0x00FED7AA));
                else holder.root.setBackgroundColor(0x00000000);
            }

            // Downloads mode returns early, so the favorite, more and touch-listener setup further
            // down is skipped. This branch clears those listeners itself.
            if (isDownloadMode) {
                holder.favorite.setVisibility(View.GONE);
                holder.more.setVisibility(View.GONE);

                // A null song or id gives an empty id, so the skipped and failed lookups are false and
                // clicks on the row do nothing.
                String taskSongId = song != null && song.id != null ? song.id : "";
                boolean forceSkipped = !taskSongId.isEmpty() && activity.playlistCacheTaskSkippedSongIds.contains(taskSongId);
                boolean forceFailed = !taskSongId.isEmpty() && activity.playlistCacheTaskFailedSongIds.contains(taskSongId);
                boolean forceRunning = activity.playlistCacheTaskActive
                        && boundPosition == activity.playlistCacheTaskCurrentIndex;
                // A row counts as done when the task is idle and the position is below the last
                // completed count, or when the song is cached already.
                boolean forceDone = (!activity.playlistCacheTaskActive && boundPosition < activity.playlistCacheTaskLastCompletedCount)
                        || (song != null && activity.cacheManager().isSongCached(song));
                String statusText;
                int statusColor;
                // Status precedence is: paused (running), running, failed, skipped, done, pending.
                // A song that is in both the failed and skipped sets shows "failed".
                if (forceRunning && activity.playlistCacheTaskPaused) {
                    statusText = AppStrings.t(activity, "paused");
                    statusColor = 0xFF8B5CF6;
                } else if (forceRunning) {
                    int pct = 0;
                    if (song != null) {
                        CacheProgress p;
                        synchronized (activity.cacheProgress) {
                            p = activity.cacheProgress.get(song.id);
                        }
                        if (p != null && p.totalBytes > 0) {
                            // The totalBytes > 0 check avoids dividing by zero, and Math.min caps
                            // the result at 100. For example, 3,000,000 of 12,000,000 bytes gives
                            // 300,000,000 / 12,000,000 = 25%. A result of 0 shows the
                            // "downloading" text instead.
                            pct = (int) Math.min(100, p.downloadedBytes * 100 / p.totalBytes);
                        }
                    }
                    statusText = pct > 0 ? pct + "%" : AppStrings.t(activity, "downloading");
                    statusColor = 0xFF2563EB;
                } else if (forceFailed) {
                    statusText = AppStrings.t(activity, "failed");
                    statusColor = 0xFFDC2626;
                } else if (forceSkipped) {
                    statusText = AppStrings.t(activity, "skipped");
                    statusColor = 0xFF94A3B8;
                } else if (forceDone) {
                    statusText = AppStrings.t(activity, "done");
                    statusColor = 0xFF16A34A;
                } else {
                    statusText = AppStrings.t(activity, "pending");
                    statusColor = 0xFF64748B;
                }
                holder.title.setTextColor(0xFF0F172A);
                // In downloads mode the dot is always hidden, overriding the dot state set above.
                holder.cachedDot.setVisibility(View.GONE);
                String actionLabel = forceRunning ? AppStrings.t(activity, "cancel") : (forceSkipped || forceFailed) ? AppStrings.t(activity, "retry") : AppStrings.t(activity, "skip");
                holder.subtitle.setText(statusText);
                holder.subtitle.setTextColor(statusColor);
                holder.subtitle.setVisibility(View.VISIBLE);
                // These copies fix the status as it was at bind time. A click acts on that status
                // until the view refreshes.
                final String rowId = taskSongId;
                final boolean rowRunning = forceRunning;
                final boolean rowSkipped = forceSkipped;
                final boolean rowFailed = forceFailed;
                holder.root.setOnClickListener(v -> {
                    if (rowId == null || rowId.isEmpty()) return;
                    // A running row is cancelled; a skipped or failed row is removed from both
                    // sets so it is retried; any other row is marked skipped. The state is then
                    // persisted and the downloads view redrawn.
                    if (rowRunning) {
                        activity.playlistCacheTaskCancelledSongIds.add(rowId);
                    } else if (rowSkipped || rowFailed) {
                        activity.playlistCacheTaskSkippedSongIds.remove(rowId);
                        activity.playlistCacheTaskFailedSongIds.remove(rowId);
                    } else {
                        activity.playlistCacheTaskSkippedSongIds.add(rowId);
                    }
                    activity.persistDownloadTaskState();
                    activity.refreshDownloadsView();
                });
                // Clears listeners that may remain from an earlier binding of this row in another
                // view.
                holder.root.setOnLongClickListener(null);
                holder.root.setOnTouchListener(null);
                holder.root.setHapticFeedbackEnabled(false);
                holder.root.setLongClickable(false);
                return root;
            }
            boolean managerMode = activity.isCacheManagerView();
            holder.favorite.setVisibility(managerMode ? View.GONE : View.VISIBLE);
            holder.more.setVisibility(managerMode ? View.GONE : View.VISIBLE);
            if (!managerMode) {
                holder.favorite.setImageResource(isFavorite ? R.drawable.ic_feather_heart_filled : R.drawable.ic_feather_heart);
                holder.favorite.setColorFilter(isFavorite ? 0xFFEF4444 : 0xFF64748B);
                holder.favorite.setContentDescription(AppStrings.t(activity, isFavorite ? "remove_from_favorites" : "add_to_favorites"));
                // The click toggles the favorite and then refreshes only this row's position, so
                // the heart icon updates.
                holder.favorite.setOnClickListener(v -> {
                    activity.toggleSongFavorite(song);
                    activity.notifySongRowChanged(boundPosition);
                });
                holder.more.setContentDescription(AppStrings.t(activity, "more_actions"));
                holder.more.setOnClickListener(v -> activity.showSongActionsBottomSheet(boundPosition));
            }
            // In the cache manager, both click and long click toggle selection, and the custom
            // long-press timer is removed.
            if (activity.isCacheManagerView()) {
                holder.root.setOnClickListener(v -> activity.toggleCachedSongSelection(boundPosition));
                holder.root.setOnTouchListener(null);
                holder.root.setOnLongClickListener(v -> {
                    activity.toggleCachedSongSelection(boundPosition);
                    return true;
                });
            } else {
                // In library views the click opens the item, and long press is handled only by the
                // touch listener's delayed runnable.
                holder.root.setOnClickListener(v -> activity.onLibraryItemClick(boundPosition));
                holder.root.setOnLongClickListener(null);
                holder.root.setLongClickable(false);
                holder.root.setOnTouchListener(createTouchListener(activity, holder, boundPosition));
            }
        }
        return root;
    }
    /**
     * Gives the search-results prefix for a song. The QQ check runs first; backends not listed
     * here get an empty tag and so no prefix.
     */
    private static String searchSourceTag(Song song) {
        if (QQMusicApiClient.isQQSong(song)) return "[QQ]";
        if (song != null && "local".equals(song.backendSource)) return "[Local]";
        if (song != null && song.backendSource != null &&
                (song.backendSource.startsWith("subsonic:") ||
                        song.backendSource.startsWith("jellyfin:") ||
                        song.backendSource.startsWith("emby:") ||
                        song.backendSource.startsWith("plex:"))) return "[Servers]";
        return "";
    }
    /**
     * Returns false for every event, so the row's own click handling still runs. The listener only
     * schedules and cancels the long-press runnable and sets the activity's suppression flags.
     */
    static View.OnTouchListener createTouchListener(final MainActivity act, final SongRowHolder holder, final int position) {
        final ViewConfiguration vc = ViewConfiguration.get(act);
        final int touchSlop = vc.getScaledTouchSlop();
        final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
        // The cancel distance is 0.75 of the touch slop, with a floor of 1px. A touch slop of 16px
        // gives 12px.
        final float longPressCancelSlop = Math.max(1f, touchSlop * 0.75f);
        return new View.OnTouchListener() {
            private float downX;
            private float downY;
            private final Runnable longPressRunnable = () -> {
                // The runnable quits if the holder has been rebound to another position since the
                // press began.
                if (holder == null || holder.boundPosition != position) return;
                // No action sheet opens while list actions are suppressed or a page swipe is
                // active, animating or locked.
                if (act.isListItemActionsSuppressed() || act.suppressListItemActions
                        || act.pageSwipeActive || act.pageSwipeAnimating || act.pageSwipeGestureLocked) return;
                act.showSongActionsBottomSheet(position);
            };

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        // Each new press clears suppression left from an earlier gesture.
                        act.suppressListItemActions = false;
                        view.postDelayed(longPressRunnable, longPressTimeout);
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        float moveX = event.getX() - downX;
                        float moveY = event.getY() - downY;
                        // Moving past the cancel distance on either axis drops the pending long
                        // press.
                        if (Math.abs(moveX) > longPressCancelSlop || Math.abs(moveY) > longPressCancelSlop) {
                            view.removeCallbacks(longPressRunnable);
                        }
                        // A move counts as horizontal when the page gesture axis is 1, or when dx
                        // passes the slop and |dx| > 1.18·|dy|. For example, dx 20 and dy 15 gives
                        // 15 × 1.18 = 17.7 < 20, so actions are suppressed for twice the
                        // long-press timeout.
                        if (act.pageGestureAxis == 1
                                || (Math.abs(moveX) > longPressCancelSlop && Math.abs(moveX) > Math.abs(moveY) * 1.18f)) {
                            act.suppressListItemActions = true;
                            act.suppressListItemActionsFor(ViewConfiguration.getLongPressTimeout() * 2L);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Lifting or cancelling removes any pending long press, so it cannot fire
                        // after the finger leaves.
                        view.removeCallbacks(longPressRunnable);
                        act.suppressListItemActions = false;
                        break;
                }
                return false;
            }
        };
    }

    /**
     * Splits at the first newline and trims both parts: "Song\nArtist" gives ("Song", "Artist"),
     * and "\nArtist" gives ("Unknown item", "Artist"). Text without a newline is used untrimmed as
     * the title, with an empty subtitle.
     */
    static RowTextParts parseRowText(CharSequence raw) {
        if (raw == null) return new RowTextParts("Unknown item", "");
        String text = raw.toString();
        int newline = text.indexOf('\n');
        if (newline < 0) return new RowTextParts(text, "");
        String title = text.substring(0, newline).trim();
        String subtitle = text.substring(newline + 1).trim();
        if (title.isEmpty()) title = "Unknown item";
        return new RowTextParts(title, subtitle);
    }
}
