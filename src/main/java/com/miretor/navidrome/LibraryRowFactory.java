/*
 * Builds and recycles the rows of the library ListView. buildFlatListRowView handles every section
 * except the two playlist sections, which it passes to buildPlaylistRowView. Each builder creates
 * a new view tree only when convertView is missing or carries the other builder's holder, and
 * otherwise reuses the holder stored in the tag. Both then rebind the text, colors and click
 * listeners for the given position. Because the listeners are replaced on each bind, a recycled
 * row does not keep the previous item's handlers.
 */
package com.miretor.navidrome;

import static com.miretor.navidrome.ViewBuilderFactory.dp;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Builds library ListView rows. */
final class LibraryRowFactory {
    static View buildFlatListRowView(MainActivity a, int position, View convertView, ViewGroup parent) {
        // Both playlist sections use the richer playlist row. Every other section gets the flat
        // two-line row.
        if (a.librarySectionValue() == MainActivity.LibrarySection.PLAYLISTS || a.librarySectionValue() == MainActivity.LibrarySection.QQ_PLAYLISTS) {
            return buildPlaylistRowView(a, position, convertView, parent);
        }

        FlatRowHolder holder;
        // The instanceof check stops a playlist row, whose tag is a PlaylistRowHolder, from being
        // reused as a flat row after the section changes.
        if (convertView == null || !(convertView.getTag() instanceof FlatRowHolder)) {
            LinearLayout row = UiFactory.horizontal(a);
            convertView = row;
            row.setPadding(dp(0), dp(6), dp(0), dp(6));
            // AbsListView layout params are used because the row is a direct child of the list.
            row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            row.setHapticFeedbackEnabled(false);
            row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout textCol = UiFactory.vertical(a);
            // A zero width with weight 1 lets the text column take all the width that the fixed
            // 38dp button leaves over.
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            TextView title = new TextView(a);
            title.setTextColor(0xff111827);
            title.setTextSize(15.5f);
            title.setTypeface(title.getTypeface(), Typeface.BOLD);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            textCol.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView subtitle = new TextView(a);
            subtitle.setTextColor(0xff6b7280);
            subtitle.setTextSize(11f);
            subtitle.setPadding(0, dp(2), 0, 0);
            subtitle.setSingleLine(true);
            subtitle.setEllipsize(TextUtils.TruncateAt.END);
            textCol.addView(subtitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ImageButton more = UiFactory.iconButton(a, R.drawable.ic_feather_more_vertical, AppStrings.t(a, "more_actions"));
            more.setBackgroundColor(Color.TRANSPARENT);
            // The more button starts hidden, and its visibility is decided on each bind.
            more.setVisibility(View.GONE);
            holder = new FlatRowHolder(row, title, subtitle, more);
            row.setTag(holder);
            row.addView(textCol, textParams);
            row.addView(more, new LinearLayout.LayoutParams(dp(38), dp(38)));
        } else {
            holder = (FlatRowHolder) convertView.getTag();
        }

        // When there is no adapter, parseRowText receives null instead of an item.
        ViewBuilderFactory.RowTextParts parts = SongRowViewBuilder.parseRowText(a.songListAdapterValue() == null ? null : a.songListAdapterValue().getItem(position));
        holder.title.setText(parts.title);
        holder.subtitle.setText(parts.subtitle);
        // An empty subtitle is set to GONE, so the row shrinks to the title line alone.
        holder.subtitle.setVisibility(TextUtils.isEmpty(parts.subtitle) ? View.GONE : View.VISIBLE);
        // The listeners capture this bind's position, which replaces the listener of the item the
        // recycled view held before.
        holder.root.setOnClickListener((v) -> a.onLibraryItemClick(position));
        holder.root.setOnLongClickListener((v) -> {
            a.onLibraryItemLongClick(position);
            return true;
        });
        if (holder.more != null) {
            // The more button is shown only for local folders, and tapping it does the same as a
            // long press.
            boolean showMore = a.librarySectionValue() == MainActivity.LibrarySection.LOCAL_FOLDERS;
            holder.more.setVisibility(showMore ? View.VISIBLE : View.GONE);
            holder.more.setOnClickListener((v) -> a.onLibraryItemLongClick(position));
        }
        return convertView;
    }

    static View buildPlaylistRowView(MainActivity a, int position, View convertView, ViewGroup parent) {
        PlaylistRowHolder holder;
        // This uses the same reuse rule as the flat row, checked against this builder's holder
        // type.
        if (convertView == null || !(convertView.getTag() instanceof PlaylistRowHolder)) {
            LinearLayout row = UiFactory.horizontal(a);
            convertView = row;
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(2), dp(8), dp(2), dp(8));
            row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            row.setHapticFeedbackEnabled(false);
            FrameLayout iconCard = new FrameLayout(a);
            // The neutral card colors are only the starting state. Each bind sets the card colors
            // for its playlist type.
            iconCard.setBackground(a.createRoundedCard(0xfff3f4f6, 0xffe5e7eb));
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(48), dp(48));
            iconParams.rightMargin = dp(12);
            ImageView icon = new ImageView(a);
            icon.setImageResource(R.drawable.ic_feather_music);
            icon.setColorFilter(0xff2563eb);
            iconCard.addView(icon, new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
            row.addView(iconCard, iconParams);
            LinearLayout textCol = UiFactory.vertical(a);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            TextView title = new TextView(a);
            title.setTextColor(0xff111827);
            title.setTextSize(15.5f);
            title.setTypeface(title.getTypeface(), Typeface.BOLD);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            textCol.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView subtitle = new TextView(a);
            subtitle.setTextColor(0xff6b7280);
            subtitle.setTextSize(11.5f);
            subtitle.setPadding(0, dp(2), 0, 0);
            subtitle.setSingleLine(true);
            subtitle.setEllipsize(TextUtils.TruncateAt.END);
            textCol.addView(subtitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.addView(textCol, textParams);
            ImageButton more = UiFactory.iconButton(a, R.drawable.ic_feather_more_vertical, AppStrings.t(a, "more_actions"));
            more.setBackgroundColor(Color.TRANSPARENT);
            row.addView(more, new LinearLayout.LayoutParams(dp(38), dp(38)));
            holder = new PlaylistRowHolder(row, iconCard, icon, title, subtitle, more);
            row.setTag(holder);
        } else {
            holder = (PlaylistRowHolder) convertView.getTag();
        }

        // A position outside the playlist list returns the row unbound, so it still shows whatever
        // the recycled view last held.
        if (position < 0 || position >= a.playlistsValue().size()) return convertView;
        Playlist p = a.playlistsValue().get(position);
        boolean localPlaylist = a.isLocalPlaylistId(p == null ? null : p.id);
        boolean qqHotPlaylist = QQMusicApiClient.isQQHotPlaylist(p);
        boolean qqChartPlaylist = QQMusicApiClient.isQQChartPlaylist(p);
        boolean qqUserPlaylist = QQMusicApiClient.isQQUserPlaylist(p);
        boolean qqRadioPlaylist = QQMusicApiClient.isQQRadioPlaylist(p);
        // A null playlist, or a null or empty name, shows the untitled text.
        String playlistName = p != null && p.name != null && !p.name.isEmpty() ? p.name : AppStrings.t(a, "untitled_playlist");
        holder.title.setText(playlistName);
        // The subtitle is chosen by the first match in this order: hot, chart, radio, user, the
        // favorites id, then local or server. For example, a playlist that is both local and hot
        // gets the hot subtitle but the local colors below.
        if (qqHotPlaylist) {
            // Counts are clamped at zero, so a negative songCount prints as 0. Hot and chart rows
            // label the count with the plays unit.
            holder.subtitle.setText(AppStrings.t(a, "qq_hot") + " · " + Math.max(0, p == null ? 0 : p.songCount) + " " + AppStrings.t(a, "plays"));
        } else if (qqChartPlaylist) {
            holder.subtitle.setText(AppStrings.t(a, "qq_chart") + " · " + Math.max(0, p == null ? 0 : p.songCount) + " " + AppStrings.t(a, "plays"));
        } else if (qqRadioPlaylist) {
            // Radio rows show no count, only the dynamic-songs label.
            holder.subtitle.setText(AppStrings.t(a, "qq_radio") + " · " + AppStrings.t(a, "dynamic_songs"));
        } else if (qqUserPlaylist) {
            holder.subtitle.setText(AppStrings.t(a, "qq_music") + " · " + Math.max(0, p == null ? 0 : p.songCount) + " " + AppStrings.t(a, "songs_unit"));
        } else if ("__favorites__".equals(p.id)) {
            holder.subtitle.setText(AppStrings.t(a, "favorites") + " · " + Math.max(0, p == null ? 0 : p.songCount) + " " + AppStrings.t(a, "songs_unit"));
        } else {
            holder.subtitle.setText(AppStrings.t(a, localPlaylist ? "local_playlist" : "server_playlist") + " · " + Math.max(0, p == null ? 0 : p.songCount) + " " + AppStrings.t(a, "songs_unit"));
        }
        // The fill, stroke and tint all follow one priority: local, hot, chart, radio, user, then
        // the default. Favorites and server playlists share the default colors.
        int cardFill = localPlaylist ? 0xffeff6f6 : (qqHotPlaylist ? 0xfffdf2f8 : (qqChartPlaylist ? 0xfffaf5ff : (qqRadioPlaylist ? 0xffecfeff : (qqUserPlaylist ? 0xffeff6ff : 0xfff5f3ff))));
        int cardStroke = localPlaylist ? 0xffcde8e3 : (qqHotPlaylist ? 0xfffbcfe8 : (qqChartPlaylist ? 0xffe9d5ff : (qqRadioPlaylist ? 0xffa5f3fc : (qqUserPlaylist ? 0xffbfdbfe : 0xffe3d7ff))));
        int iconTint = localPlaylist ? 0xff0f766e : (qqHotPlaylist ? 0xffdb2777 : (qqChartPlaylist ? 0xff9333ea : (qqRadioPlaylist ? 0xff0891b2 : (qqUserPlaylist ? 0xff2563eb : 0xff7c3aed))));
        holder.iconCard.setBackground(a.createRoundedCard(cardFill, cardStroke));
        // Local playlists get the download icon, and every other type gets the music icon.
        holder.icon.setImageResource(localPlaylist ? R.drawable.ic_feather_download : R.drawable.ic_feather_music);
        holder.icon.setColorFilter(iconTint);
        // On this row the more button is always visible and acts as a long press.
        holder.more.setOnClickListener((v) -> a.onLibraryItemLongClick(position));
        holder.root.setOnClickListener((v) -> a.onLibraryItemClick(position));
        holder.root.setOnLongClickListener((v) -> {
            a.onLibraryItemLongClick(position);
            return true;
        });
        return convertView;
    }

    /**
     * Holds the flat row's child views in the row tag, so a recycled row is rebound without
     * building its views again.
     */
    private static final class FlatRowHolder {
        final LinearLayout root;
        final TextView title;
        final TextView subtitle;
        final ImageButton more;

        FlatRowHolder(LinearLayout root, TextView title, TextView subtitle, ImageButton more) {
            this.root = root;
            this.title = title;
            this.subtitle = subtitle;
            this.more = more;
        }
    }

    /**
     * Also keeps the icon card and the icon, because their colors and image change with each
     * playlist's type.
     */
    private static final class PlaylistRowHolder {
        final LinearLayout root;
        final FrameLayout iconCard;
        final ImageView icon;
        final TextView title;
        final TextView subtitle;
        final ImageButton more;

        PlaylistRowHolder(LinearLayout root, FrameLayout iconCard, ImageView icon, TextView title, TextView subtitle, ImageButton more) {
            this.root = root;
            this.iconCard = iconCard;
            this.icon = icon;
            this.title = title;
            this.subtitle = subtitle;
            this.more = more;
        }
    }
}
