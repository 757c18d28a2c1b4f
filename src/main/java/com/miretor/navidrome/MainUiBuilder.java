/*
 * Builds the app's entire main-screen view tree in code and returns every view the activity later
 * needs in one Result holder. build fills the Result as it goes and hands the activity (act) to
 * click, scroll, touch and seek listeners, which call straight back into its methods and fields.
 * The tree is a root FrameLayout whose order of children sets drawing order. From back to front
 * they are a particle backdrop, a padded content column holding three stacked pages, a second
 * particle layer, the floating player bar, the bottom navigation bar and the activity's
 * lyrics-adjustment overlay. Small private helpers style the playback icon buttons and wrap them,
 * and the metadata labels, in centred cells.
 */
package com.miretor.navidrome;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Stateless builder: it has only static members, and each call to build makes a brand-new tree, so
 * calling it twice gives two independent sets of views.
 */
class MainUiBuilder {
    /**
     * Must run on the UI thread with a live activity, because every view is created with act as
     * its Context and several listeners keep act for later callbacks. The returned Result is the
     * only handle on most views, since few of them are stored anywhere else here. The method also
     * calls act.buildLyricsAdjustmentOverlay, act.createSongListTouchListener,
     * act.createLyricsAdjustmentTouchListener and act.showPage during construction, so those must
     * already work on an activity whose Result has not been returned yet.
     */
    static Result build(final MainActivity act) {
        // Fields are filled in the same order the views are created, and some fields point at the
        // same view object (searchButton and nowPlayingText), so a write through one name shows up
        // through the other.
        Result result = new Result();
        // The root is a FrameLayout, so each child added to it is stacked over the ones added
        // before it. The order of the appRoot.addView calls below is what sets the front-to-back
        // order of the whole screen.
        result.appRoot = new FrameLayout(act);
        result.appRoot.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The page background is set on the root itself, so it is drawn behind even the first
        // particle layer.
        result.appRoot.setBackground(ViewBuilderFactory.createFrostedGlassPageBackground());
        result.appRoot.setClipChildren(false);
        result.appRoot.setClipToPadding(false);
        // Added first, so this particle layer draws behind all content; a second instance made
        // with an extra true argument is added later above the pages.
        ParticleBackgroundView particleView = new ParticleBackgroundView(act);
        result.appRoot.addView(particleView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Vertical column that holds the page area; it is kept in Result so the activity can reach
        // it, and the deferred inset update at the end of build is posted on it.
        LinearLayout contentHost = UiFactory.vertical(act);
        result.contentHost = contentHost;
        // 16dp on the left, top and right, but 0 at the bottom, so page content runs down to the
        // screen edge underneath the floating player and navigation bars added later.
        contentHost.setPadding(ViewBuilderFactory.dp(16), ViewBuilderFactory.dp(16), ViewBuilderFactory.dp(16), 0);
        contentHost.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        contentHost.setClipChildren(false);
        contentHost.setClipToPadding(false);
        contentHost.setBackgroundColor(Color.TRANSPARENT);
        // Second child of the root: drawn above the background particles and below everything
        // added later.
        result.appRoot.addView(contentHost);
        // Busy row starts hidden. It lays out an 18dp spinner followed by a label that takes the
        // rest of the width.
        result.busyRow = UiFactory.horizontal(act);
        result.busyRow.setVisibility(View.GONE);
        result.busyRow.setGravity(Gravity.CENTER_VERTICAL);
        // The spinner itself is VISIBLE, so the single switch that shows or hides it is the row's
        // own visibility.
        result.busy = new ProgressBar(act);
        result.busy.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams busyIconParams = new LinearLayout.LayoutParams(ViewBuilderFactory.dp(18), ViewBuilderFactory.dp(18));
        result.busyRow.addView(result.busy, busyIconParams);
        // Small single-line label that ends with an ellipsis when the text is wider than the space
        // left after the spinner.
        result.busyLabel = new TextView(act);
        result.busyLabel.setVisibility(View.VISIBLE);
        result.busyLabel.setTextColor(0xFF64748B);
        result.busyLabel.setTextSize(10.5f);
        result.busyLabel.setSingleLine(true);
        result.busyLabel.setEllipsize(TextUtils.TruncateAt.END);
        result.busyLabel.setPadding(ViewBuilderFactory.dp(6), 0, 0, 0);
        // Width 0 with weight 1 makes the label take every pixel the 18dp spinner leaves, so a
        // long message is cut with an ellipsis rather than pushing the spinner away.
        LinearLayout.LayoutParams busyLabelParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        result.busyRow.addView(result.busyLabel, busyLabelParams);
        // Status strip with 4dp padding above and below and one text child that stretches across
        // its width.
        result.playerStatusBar = UiFactory.horizontal(act);
        result.playerStatusBar.setPadding(0, ViewBuilderFactory.dp(4), 0, ViewBuilderFactory.dp(4));
        result.playerStatusBar.setVisibility(View.VISIBLE);
        result.statusText = new TextView(act);
        result.statusText.setText("");
        result.statusText.setSingleLine(true);
        result.statusText.setEllipsize(TextUtils.TruncateAt.END);
        // Weight 1 at width 0 lets the status text fill the strip and ellipsize at the end when
        // too long.
        result.statusText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        result.playerStatusBar.addView(result.statusText);
        // Host for the three full-screen pages (songs, player, system). All are MATCH_PARENT
        // children of this FrameLayout, so they occupy the same space and visibility decides which
        // one the user sees.
        result.pageHost = new FrameLayout(act);
        // Height 0 with weight 1 inside the vertical contentHost gives this host all the height
        // left after the 16dp top padding. It is the only child added to contentHost in this
        // method.
        result.pageHost.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        result.pageHost.setClipChildren(false);
        result.pageHost.setClipToPadding(false);
        contentHost.addView(result.pageHost);
        // Songs page: a vertical stack of the library header, the downloads control bar, and a
        // weighted content area that takes the remaining height.
        result.songsPage = new LinearLayout(act);
        result.songsPage.setOrientation(LinearLayout.VERTICAL);
        result.songsPage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        result.songsPage.setClipChildren(false);
        result.songsPage.setPadding(0, 0, 0, 0);
        result.songsPage.setBackgroundColor(Color.TRANSPARENT);
        // Header column with three rows: the title row, the refresh status row and the action row.
        // It is made clickable, so taps on its empty areas are taken by the header instead of
        // passing to views behind it.
        result.libraryHeaderRow = UiFactory.vertical(act);
        result.libraryHeaderRow.setPadding(0, 0, 0, ViewBuilderFactory.dp(4));
        result.libraryHeaderRow.setGravity(Gravity.CENTER_VERTICAL);
        result.libraryHeaderRow.setBackgroundColor(Color.TRANSPARENT);
        result.libraryHeaderRow.setClickable(true);
        // The 40dp minimum height keeps the row tall enough for the 40dp back button even when
        // that button is GONE.
        LinearLayout titleRow = UiFactory.horizontal(act);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.setMinimumHeight(ViewBuilderFactory.dp(40));
        result.libraryTitleText = UiFactory.title(act, AppStrings.t(act, "library"), 18, Gravity.CENTER_VERTICAL, Color.TRANSPARENT);
        result.libraryTitleText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        result.libraryTitleText.setSingleLine(true);
        result.libraryTitleText.setLines(1);
        result.libraryTitleText.setEllipsize(TextUtils.TruncateAt.END);
        result.libraryTitleText.setMaxLines(1);
        // Single line, one line, at most one line, horizontal scrolling and an end ellipsis
        // together keep the library title on one line and cut with "..." instead of wrapping under
        // the icons.
        result.libraryTitleText.setHorizontallyScrolling(true);
        // The back button starts hidden. Its 40dp square sits before the title, so when it appears
        // it pushes the title right rather than covering it.
        result.libraryBackButton = UiFactory.iconButton(act, R.drawable.ic_feather_arrow_left, AppStrings.t(act, "back"));
        result.libraryBackButton.setVisibility(View.GONE);
        // Back navigation is handled entirely by act.navigateBack; this builder keeps no
        // navigation state of its own.
        result.libraryBackButton.setOnClickListener(v -> act.navigateBack());
        titleRow.addView(result.libraryBackButton, new LinearLayout.LayoutParams(ViewBuilderFactory.dp(40), ViewBuilderFactory.dp(40)));
        titleRow.addView(result.libraryTitleText);
        // Search, language and download buttons share one layout: 36dp squares, 4dp inner padding
        // and a 6dp left margin, appended after the weighted title so they line up at the right
        // edge.
        result.librarySearchButton = UiFactory.iconButton(act, R.drawable.ic_feather_search, AppStrings.t(act, "search"));
        result.librarySearchButton.setVisibility(View.GONE);
        // Search opens a dialog owned by the activity; searchButton in Result is later set to this
        // same view.
        result.librarySearchButton.setOnClickListener(v -> act.showSearchDialog());
        result.librarySearchButton.setPadding(ViewBuilderFactory.dp(4), ViewBuilderFactory.dp(4), ViewBuilderFactory.dp(4), ViewBuilderFactory.dp(4));
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(ViewBuilderFactory.dp(36), ViewBuilderFactory.dp(36));
        searchParams.leftMargin = ViewBuilderFactory.dp(6);
        titleRow.addView(result.librarySearchButton, searchParams);
        // The language button starts hidden; a tap asks the activity to show a confirmation rather
        // than switching at once.
        result.libraryLanguageButton = UiFactory.iconButton(act, R.drawable.ic_language, AppStrings.t(act, "language"));
        result.libraryLanguageButton.setVisibility(View.GONE);
        result.libraryLanguageButton.setOnClickListener(v -> act.showLanguageSwitchConfirm());
        // Unlike the other icon buttons, the language icon has any color filter cleared, so the
        // drawable appears in its own colors instead of a tint.
        result.libraryLanguageButton.clearColorFilter();
        result.libraryLanguageButton.setPadding(ViewBuilderFactory.dp(4), ViewBuilderFactory.dp(4), ViewBuilderFactory.dp(4), ViewBuilderFactory.dp(4));
        LinearLayout.LayoutParams languageParams = new LinearLayout.LayoutParams(ViewBuilderFactory.dp(36), ViewBuilderFactory.dp(36));
        languageParams.leftMargin = ViewBuilderFactory.dp(6);
        titleRow.addView(result.libraryLanguageButton, languageParams);
        // The downloads entry in the title row opens act.showDownloadsView. The import button in
        // the action row below is made from the same download drawable, but it calls a different
        // action.
        result.libraryDownloadButton = UiFactory.iconButton(act, R.drawable.ic_feather_download, AppStrings.t(act, "downloads"));
        result.libraryDownloadButton.setVisibility(View.GONE);
        result.libraryDownloadButton.setOnClickListener(v -> act.showDownloadsView());
        result.libraryDownloadButton.setPadding(ViewBuilderFactory.dp(4), ViewBuilderFactory.dp(4), ViewBuilderFactory.dp(4), ViewBuilderFactory.dp(4));
        LinearLayout.LayoutParams downloadParams = new LinearLayout.LayoutParams(ViewBuilderFactory.dp(36), ViewBuilderFactory.dp(36));
        downloadParams.leftMargin = ViewBuilderFactory.dp(6);
        titleRow.addView(result.libraryDownloadButton, downloadParams);
        result.libraryHeaderRow.addView(titleRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Hidden by default. When shown, it puts a faded indeterminate spinner next to a
        // single-line status text on a frosted strip between the title and action rows.
        result.libraryRefreshStatusRow = UiFactory.horizontal(act);
        result.libraryRefreshStatusRow.setGravity(Gravity.CENTER_VERTICAL);
        result.libraryRefreshStatusRow.setVisibility(View.GONE);
        result.libraryRefreshStatusRow.setPadding(ViewBuilderFactory.dp(12), ViewBuilderFactory.dp(5), ViewBuilderFactory.dp(12), ViewBuilderFactory.dp(5));
        // Elevation 0 and a null state-list animator keep this strip flat, so pressing or state
        // changes give it no shadow or lift animation.
        result.libraryRefreshStatusRow.setBackground(ViewBuilderFactory.createFrostedGlassStatusBar());
        result.libraryRefreshStatusRow.setElevation(0f);
        result.libraryRefreshStatusRow.setStateListAnimator(null);
        // The spinner is indeterminate, so it only shows activity and has no progress value; alpha
        // 0.62 dims it beside the text.
        result.libraryRefreshStatusSpinner = new ProgressBar(act);
        result.libraryRefreshStatusSpinner.setIndeterminate(true);
        result.libraryRefreshStatusSpinner.setAlpha(0.62f);
        // getIndeterminateDrawable can be null for some ProgressBar styles, so the tint is applied
        // only when a drawable exists, to avoid a NullPointerException.
        if (result.libraryRefreshStatusSpinner.getIndeterminateDrawable() != null) {
            result.libraryRefreshStatusSpinner.getIndeterminateDrawable().setTint(0xFF475569);
        }
        result.libraryRefreshStatusRow.addView(result.libraryRefreshStatusSpinner, new LinearLayout.LayoutParams(ViewBuilderFactory.dp(15), ViewBuilderFactory.dp(15)));
        result.libraryRefreshStatusText = new TextView(act);
        // The text color carries its own alpha byte, so the refresh text is a little translucent
        // as well as dark.
        result.libraryRefreshStatusText.setTextColor(0xCC111827);
        result.libraryRefreshStatusText.setTextSize(11.2f);
        result.libraryRefreshStatusText.setSingleLine(true);
        result.libraryRefreshStatusText.setEllipsize(TextUtils.TruncateAt.END);
        result.libraryRefreshStatusText.setPadding(ViewBuilderFactory.dp(8), 0, 0, 0);
        result.libraryRefreshStatusRow.addView(result.libraryRefreshStatusText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Full width with 2dp side margins and a 4dp bottom margin, so the strip sits just inside
        // the header edges with a small gap above the action row.
        LinearLayout.LayoutParams refreshStatusParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        refreshStatusParams.leftMargin = ViewBuilderFactory.dp(2);
        refreshStatusParams.rightMargin = ViewBuilderFactory.dp(2);
        refreshStatusParams.bottomMargin = ViewBuilderFactory.dp(4);
        result.libraryHeaderRow.addView(result.libraryRefreshStatusRow, refreshStatusParams);
        // Action row: a group of buttons on the left, an empty weighted spacer, then manage,
        // refresh and sort pinned to the right. Every button here starts GONE, so the row
        // collapses to its padding until the activity shows some of them.
        LinearLayout libraryActionRow = UiFactory.horizontal(act);
        libraryActionRow.setGravity(Gravity.CENTER_VERTICAL);
        libraryActionRow.setPadding(0, ViewBuilderFactory.dp(2), 0, ViewBuilderFactory.dp(3));
        libraryActionRow.setClipChildren(false);
        libraryActionRow.setClipToPadding(false);
        // Import, create and mode are for library views; each only calls its activity action, and
        // the visibility of each is set elsewhere.
        result.libraryImportButton = UiFactory.iconButton(act, R.drawable.ic_feather_download, AppStrings.t(act, "import_local_folder"));
        result.libraryImportButton.setVisibility(View.GONE);
        result.libraryImportButton.setOnClickListener(v -> act.importLocalFolder());
        result.libraryCreateButton = UiFactory.iconButton(act, R.drawable.ic_feather_plus, AppStrings.t(act, "create_playlist"));
        result.libraryCreateButton.setVisibility(View.GONE);
        result.libraryCreateButton.setOnClickListener(v -> act.showCreatePlaylistBottomSheet());
        // The mode button is a text Button rather than an icon, with a 34dp fixed height and a
        // width that wraps its label.
        result.libraryModeButton = UiFactory.button(act, AppStrings.t(act, "all"));
        result.libraryModeButton.setVisibility(View.GONE);
        result.libraryModeButton.setOnClickListener(v -> act.togglePlaylistSongMode());
        // The refresh button calls the same activity method used for pull-to-refresh, so a tap and
        // a pull go through one refresh path.
        result.libraryRefreshButton = UiFactory.iconButton(act, R.drawable.ic_refresh, "Refresh current list");
        result.libraryRefreshButton.setVisibility(View.GONE);
        result.libraryRefreshButton.setOnClickListener(v -> act.refreshVisibleListFromPull());
        result.librarySortButton = UiFactory.iconButton(act, R.drawable.ic_feather_list, "Sort by title");
        result.librarySortButton.setVisibility(View.GONE);
        result.librarySortButton.setOnClickListener(v -> act.sortCurrentList());
        result.playlistManageButton = UiFactory.iconButton(act, R.drawable.ic_feather_sliders, "Manage playlist");
        result.playlistManageButton.setVisibility(View.GONE);
        result.playlistManageButton.setOnClickListener(v -> act.showCurrentPlaylistManageBottomSheet());
        // Select all, delete and clear only act on the activity's cached-song selection. Delete
        // asks for confirmation first, through confirmDeleteSelectedCachedSongs, instead of
        // deleting right away.
        result.cacheSelectAllButton = UiFactory.button(act, AppStrings.t(act, "select_all"));
        result.cacheSelectAllButton.setVisibility(View.GONE);
        result.cacheSelectAllButton.setOnClickListener(v -> act.selectAllCachedSongs());
        result.cacheDeleteSelectedButton = UiFactory.button(act, AppStrings.t(act, "delete"));
        result.cacheDeleteSelectedButton.setVisibility(View.GONE);
        result.cacheDeleteSelectedButton.setOnClickListener(v -> act.confirmDeleteSelectedCachedSongs());
        result.cacheClearSelectionButton = UiFactory.button(act, AppStrings.t(act, "clear"));
        result.cacheClearSelectionButton.setVisibility(View.GONE);
        result.cacheClearSelectionButton.setOnClickListener(v -> act.clearCachedSongSelection());
        // The colors are passed in the order text, fill, border. Red marks delete and grey
        // marks clear.
        ViewBuilderFactory.styleModernChipButton(result.cacheSelectAllButton, R.drawable.ic_feather_list, 0xFF0F766E, 0xFFECFDF5, 0xFFA7F3D0);
        ViewBuilderFactory.styleModernChipButton(result.cacheDeleteSelectedButton, R.drawable.ic_feather_trash_2, 0xFFDC2626, 0xFFFFF1F2, 0xFFFECACA);
        ViewBuilderFactory.styleModernChipButton(result.cacheClearSelectionButton, R.drawable.ic_feather_x, 0xFF64748B, 0xFFF8FAFC, 0xFFE2E8F0);
        // A queue Button is built and wired to handleQueueButton but is not added to any row in
        // this method; the compact and full player rows have their own queue icon buttons calling
        // the same handler.
        result.queueButton = UiFactory.button(act, AppStrings.t(act, "queue"));
        result.queueButton.setVisibility(View.GONE);
        result.queueButton.setOnClickListener(v -> act.handleQueueButton());
        // Alias, not a new view: searchButton and librarySearchButton are the same object, so
        // visibility or listener changes made through either name affect the one search icon.
        result.searchButton = result.librarySearchButton;
        libraryActionRow.addView(result.libraryImportButton, new LinearLayout.LayoutParams(ViewBuilderFactory.dp(40), ViewBuilderFactory.dp(40)));
        libraryActionRow.addView(result.libraryCreateButton, new LinearLayout.LayoutParams(ViewBuilderFactory.dp(40), ViewBuilderFactory.dp(40)));
        libraryActionRow.addView(result.libraryModeButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewBuilderFactory.dp(34)));
        libraryActionRow.addView(result.cacheSelectAllButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewBuilderFactory.dp(34)));
        libraryActionRow.addView(result.cacheDeleteSelectedButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewBuilderFactory.dp(34)));
        libraryActionRow.addView(result.cacheClearSelectionButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewBuilderFactory.dp(34)));
        // A 0-width, 1-pixel-high view with weight 1 soaks up all spare width. Everything added
        // after it (manage, refresh, sort) is pushed to the right end, and everything before it
        // stays on the left.
        libraryActionRow.addView(new View(act), new LinearLayout.LayoutParams(0, 1, 1));
        libraryActionRow.addView(result.playlistManageButton, new LinearLayout.LayoutParams(ViewBuilderFactory.dp(40), ViewBuilderFactory.dp(40)));
        libraryActionRow.addView(result.libraryRefreshButton, new LinearLayout.LayoutParams(ViewBuilderFactory.dp(40), ViewBuilderFactory.dp(40)));
        libraryActionRow.addView(result.librarySortButton, new LinearLayout.LayoutParams(ViewBuilderFactory.dp(40), ViewBuilderFactory.dp(40)));
        result.libraryHeaderRow.addView(libraryActionRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        result.songsPage.addView(result.libraryHeaderRow);
        // Downloads control bar (pause/resume/cancel + progress)
        result.downloadsControlBar = UiFactory.vertical(act);
        result.downloadsControlBar.setPadding(ViewBuilderFactory.dp(2), ViewBuilderFactory.dp(6), ViewBuilderFactory.dp(2), ViewBuilderFactory.dp(4));
        result.downloadsControlBar.setVisibility(View.GONE);
        // Cancel sits at the left and pause/resume at the right, with a weighted spacer between
        // them.
        LinearLayout downloadsControlRow = UiFactory.horizontal(act);
        downloadsControlRow.setGravity(Gravity.CENTER_VERTICAL);
        result.downloadsCancelButton = UiFactory.iconButton(act, R.drawable.ic_feather_x, "Cancel all");
        result.downloadsCancelButton.setColorFilter(0xFFDC2626);
        // After cancelling, refreshDownloadsView is called at once so the bar and list show the
        // cancelled state without waiting for another update.
        result.downloadsCancelButton.setOnClickListener(v -> { act.cancelAllDownloads(); act.refreshDownloadsView(); });
        downloadsControlRow.addView(result.downloadsCancelButton, new LinearLayout.LayoutParams(ViewBuilderFactory.dp(40), ViewBuilderFactory.dp(40)));
        downloadsControlRow.addView(new View(act), new LinearLayout.LayoutParams(0, 1, 1));
        result.downloadsPauseResumeButton = UiFactory.iconButton(act, R.drawable.ic_feather_pause, "Pause");
        result.downloadsPauseResumeButton.setColorFilter(0xFF2563EB);
        // The button toggles on act.playlistCacheTaskPaused: when it is true this calls resume,
        // otherwise pause, and then refreshes the downloads view. The icon and description set
        // here are "Pause" and are not changed by this listener.
        result.downloadsPauseResumeButton.setOnClickListener(v -> {
            if (act.playlistCacheTaskPaused) act.resumeAllDownloads(); else act.pauseAllDownloads();
            act.refreshDownloadsView();
        });
        downloadsControlRow.addView(result.downloadsPauseResumeButton, new LinearLayout.LayoutParams(ViewBuilderFactory.dp(40), ViewBuilderFactory.dp(40)));
        // Using progressBarStyleHorizontal as the style attribute gives a determinate bar, unlike
        // the default circular spinner that new ProgressBar(context) would create.
        result.downloadsProgressBar = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams downloadsProgressParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewBuilderFactory.dp(4));
        downloadsProgressParams.topMargin = ViewBuilderFactory.dp(6);
        downloadsProgressParams.bottomMargin = ViewBuilderFactory.dp(2);
        // The control row is added before the progress bar and the status text, so the order from
        // top to bottom is buttons, bar, text.
        result.downloadsControlBar.addView(downloadsControlRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewBuilderFactory.dp(44)));
        result.downloadsControlBar.addView(result.downloadsProgressBar, downloadsProgressParams);
        // Status text inside downloads bar
        result.downloadsStatusText = new TextView(act);
        result.downloadsStatusText.setTextColor(0xFF6B7280);
        result.downloadsStatusText.setTextSize(11f);
        result.downloadsStatusText.setGravity(Gravity.CENTER);
        result.downloadsStatusText.setPadding(0, 0, 0, ViewBuilderFactory.dp(2));
        result.downloadsControlBar.addView(result.downloadsStatusText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        result.songsPage.addView(result.downloadsControlBar);
        // The home page is built by its own factory. Only its scroll view and panel are stored in
        // Result, while its root container goes into the library content host below.
        HomePageFactory.HomePage page = HomePageFactory.build(act);
        result.homeScrollView = page.scrollView;
        result.homePanel = page.panel;
        // Weighted content area of the songs page. The home page root, the library ListView and
        // the pull-refresh hint are stacked in it, so the hint can float over the top of the list.
        result.libraryContentHost = new FrameLayout(act);
        result.libraryContentHost.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // Unlike the surrounding containers, this one clips its children and padding, so list rows
        // and home content that scroll or draw beyond its bounds are cut off at its edges.
        result.libraryContentHost.setClipChildren(true);
        result.libraryContentHost.setClipToPadding(true);
        result.libraryContentHost.addView(page.rootContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The library list starts GONE behind the home page. Showing it is up to the activity, and
        // it is listed after the home root, so it draws above the home page when both are visible.
        result.libraryListView = new ListView(act);
        result.libraryListView.setDivider(new ColorDrawable(0xFFE5E7EB));
        // setDividerHeight takes pixels, not dp, so the dividers stay one physical pixel thick at
        // any screen density.
        result.libraryListView.setDividerHeight(1);
        // A transparent selector removes the default pressed and focused highlight; any touch
        // feedback has to come from the row views themselves.
        result.libraryListView.setSelector(android.R.color.transparent);
        result.libraryListView.setClipToPadding(true);
        result.libraryListView.setVerticalScrollBarEnabled(false);
        result.libraryListView.setHapticFeedbackEnabled(false);
        result.libraryListView.setPadding(ViewBuilderFactory.dp(16), ViewBuilderFactory.dp(4), ViewBuilderFactory.dp(16), ViewBuilderFactory.dp(4));
        // The adapter starts with an empty backing list, so the ListView shows no rows until items
        // are added to it. Its row count comes from that list, while the actual row views come
        // from the activity.
        result.adapter = new ArrayAdapter<CharSequence>(act, android.R.layout.simple_list_item_1, new ArrayList<>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The row builder is chosen again on every getView call from act.showsSongRows().
                // The adapter keeps the default single view type, so the ListView may pass either
                // builder a recycled convertView that the other builder made; both must check what
                // they are given before reusing it.
                if (act.showsSongRows()) {
                    return act.buildSongRowView(position, convertView, parent);
                }
                return act.buildFlatListRowView(position, convertView, parent);
            }
        };
        result.libraryListView.setAdapter(result.adapter);
        // Clicks pass only the position to the activity, so the activity must map that position
        // back onto whatever data the adapter currently holds.
        result.libraryListView.setOnItemClickListener((parent, item, position, id) -> act.onLibraryItemClick(position));
        // Returning true marks the long press as handled, so the ListView does not also fire an
        // item click when the finger lifts.
        result.libraryListView.setOnItemLongClickListener((parent, item, position, id) -> {
            act.onLibraryItemLongClick(position);
            return true;
        });
        // Only onScroll is forwarded, with the first visible index, the visible count and the
        // total count; scroll-state changes (idle, touch, fling) are ignored.
        result.libraryListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {}
            @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                act.onLibraryListScrolled(firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
        // The activity supplies the touch listener, so any gesture handling on the list, such as
        // the pull-to-refresh hint, lives in the activity.
        result.libraryListView.setOnTouchListener(act.createSongListTouchListener());
        result.libraryListView.setVisibility(View.GONE);
        result.libraryContentHost.addView(result.libraryListView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The pull-refresh hint starts hidden and has a fully transparent background. It is
        // neither clickable nor focusable, so touches on it pass through to the list underneath.
        result.pullRefreshHintView = new TextView(act);
        result.pullRefreshHintView.setVisibility(View.GONE);
        result.pullRefreshHintView.setTextColor(0xFF475569);
        result.pullRefreshHintView.setTextSize(12.5f);
        result.pullRefreshHintView.setGravity(Gravity.CENTER);
        result.pullRefreshHintView.setPadding(ViewBuilderFactory.dp(12), ViewBuilderFactory.dp(8), ViewBuilderFactory.dp(12), ViewBuilderFactory.dp(8));
        result.pullRefreshHintView.setBackgroundColor(0x00FFFFFF);
        result.pullRefreshHintView.setClickable(false);
        result.pullRefreshHintView.setFocusable(false);
        // Full width, 34dp high and pinned to the top of the content host, inset 8dp on the left,
        // right and top, so it floats over the first rows of the list.
        FrameLayout.LayoutParams pullRefreshHintParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewBuilderFactory.dp(34),
                Gravity.TOP);
        pullRefreshHintParams.leftMargin = ViewBuilderFactory.dp(8);
        pullRefreshHintParams.rightMargin = ViewBuilderFactory.dp(8);
        pullRefreshHintParams.topMargin = ViewBuilderFactory.dp(8);
        result.libraryContentHost.addView(result.pullRefreshHintView, pullRefreshHintParams);
        // Height 0 with weight 1 gives the content host whatever height the header and downloads
        // bar leave free on the songs page.
        result.songsPage.addView(result.libraryContentHost, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // The songs page is the first child of pageHost, under the player and system pages added
        // after it.
        result.pageHost.addView(result.songsPage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The lyrics card is created here but is styled, padded and attached further down, after
        // the hero card has been added to the player content.
        result.lyricsCardView = UiFactory.vertical(act);
        // Player page: a transparent FrameLayout holding one vertical column, with the hero card
        // on top and the lyrics card filling the rest.
        result.playerPage = new FrameLayout(act);
        result.playerPage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        result.playerPage.setBackgroundColor(Color.TRANSPARENT);
        result.playerPage.setClipChildren(false);
        result.playerPage.setClipToPadding(false);
        // Both this column and the player page clip neither children nor padding, so card shadows
        // and effects can draw past their edges.
        LinearLayout playerContent = new LinearLayout(act);
        playerContent.setOrientation(LinearLayout.VERTICAL);
        playerContent.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        playerContent.setPadding(0, 0, 0, 0);
        playerContent.setBackgroundColor(Color.TRANSPARENT);
        playerContent.setClipChildren(false);
        playerContent.setClipToPadding(false);
        result.playerPage.addView(playerContent, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Hero card with 12dp padding on all sides and a 12dp bottom margin. Its one row shows an
        // 84dp cover, then a weighted text column with title, subtitle and metadata.
        LinearLayout heroCard = UiFactory.vertical(act);
        heroCard.setPadding(ViewBuilderFactory.dp(12), ViewBuilderFactory.dp(12), ViewBuilderFactory.dp(12), ViewBuilderFactory.dp(12));
        ViewBuilderFactory.stylePlayerLikeCard(heroCard);
        heroCard.setClipChildren(false);
        heroCard.setClipToPadding(false);
        LinearLayout.LayoutParams heroCardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        heroCardParams.bottomMargin = ViewBuilderFactory.dp(12);
        playerContent.addView(heroCard, heroCardParams);
        // Horizontal row with the cover on the left and the weighted text column taking the rest.
        LinearLayout heroRow = UiFactory.horizontal(act);
        heroRow.setGravity(Gravity.CENTER_VERTICAL);
        heroRow.setClipChildren(false);
        heroRow.setClipToPadding(false);
        // setClipToOutline clips the cover image to the outline of this frame's rounded
        // background, so the square image shows with the card's rounded corners.
        FrameLayout heroCoverFrame = new FrameLayout(act);
        heroCoverFrame.setBackground(ViewBuilderFactory.createRoundedCard(0xFFF5F7FA, 0x2494A3B8));
        // Without outline clipping, the CENTER_CROP image would draw square corners over the
        // rounded frame.
        heroCoverFrame.setClipToOutline(true);
        LinearLayout.LayoutParams heroCoverParams = new LinearLayout.LayoutParams(ViewBuilderFactory.dp(84), ViewBuilderFactory.dp(84));
        heroCoverParams.rightMargin = ViewBuilderFactory.dp(12);
        // The cover starts as the generic music icon and is scaled with CENTER_CROP to fill the
        // 84dp square. The frame and image are the same size, so no frame background shows around
        // it.
        result.heroCoverImage = new ImageView(act);
        result.heroCoverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        result.heroCoverImage.setImageResource(R.drawable.ic_feather_music);
        result.heroCoverImage.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams heroCoverImageParams = new FrameLayout.LayoutParams(ViewBuilderFactory.dp(84), ViewBuilderFactory.dp(84), Gravity.CENTER);
        heroCoverFrame.addView(result.heroCoverImage, heroCoverImageParams);
        heroRow.addView(heroCoverFrame, heroCoverParams);
        // Width 0 with weight 1 gives the text column all the row width left after the 84dp cover
        // and its 12dp right margin.
        LinearLayout heroTextColumn = UiFactory.vertical(act);
        heroTextColumn.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        heroTextColumn.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout heroTitleRow = UiFactory.horizontal(act);
        heroTitleRow.setGravity(Gravity.CENTER_VERTICAL);
        // The title starts with the "no_song_selected" string. It is single-line with an end
        // ellipsis and shares its row with a 32dp favourite icon.
        result.playerTitleText = UiFactory.title(act, AppStrings.t(act, "no_song_selected"), 17, Gravity.START, Color.TRANSPARENT);
        result.playerTitleText.setTextSize(17f);
        result.playerTitleText.setTypeface(result.playerTitleText.getTypeface(), Typeface.BOLD);
        result.playerTitleText.setSingleLine(true);
        result.playerTitleText.setEllipsize(TextUtils.TruncateAt.END);
        // Auto-size shrinks the title from 17sp down to 13sp in steps of 1. Once this is enabled,
        // the fixed setTextSize(17f) above no longer decides the size.
        result.playerTitleText.setAutoSizeTextTypeUniformWithConfiguration(13, 17, 1, TypedValue.COMPLEX_UNIT_SP);
        result.playerTitleText.setTextColor(0xFF0F172A);
        result.playerTitleText.setIncludeFontPadding(false);
        result.playerTitleText.setPadding(0, 0, ViewBuilderFactory.dp(6), 0);
        // Alias: nowPlayingText is the same TextView as playerTitleText, so text set through
        // either field appears in the hero title.
        result.nowPlayingText = result.playerTitleText;
        heroTitleRow.addView(result.playerTitleText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The hero favourite button has no background and a grey tint, and calls the same
        // toggleCurrentSongFavorite as the favourite buttons in the bottom bar.
        result.heroFavoriteButton = UiFactory.iconButton(act, R.drawable.ic_feather_heart, "Add to favorites");
        result.heroFavoriteButton.setBackground(null);
        result.heroFavoriteButton.setColorFilter(0xFF64748B);
        result.heroFavoriteButton.setOnClickListener(v -> act.toggleCurrentSongFavorite());
        result.heroFavoriteButton.setPadding(ViewBuilderFactory.dp(2), ViewBuilderFactory.dp(2), ViewBuilderFactory.dp(2), ViewBuilderFactory.dp(2));
        heroTitleRow.addView(result.heroFavoriteButton, new LinearLayout.LayoutParams(ViewBuilderFactory.dp(32), ViewBuilderFactory.dp(32)));
        heroTextColumn.addView(heroTitleRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The subtitle is orange and clickable; a tap opens the current song's artist list through
        // the activity, the same action as the compact artist text.
        result.playerSubtitleText = UiFactory.ellipsized(act, "");
        result.playerSubtitleText.setTextSize(10f);
        result.playerSubtitleText.setTextColor(0xFFEA580C);
        result.playerSubtitleText.setPadding(0, ViewBuilderFactory.dp(1), 0, 0);
        result.playerSubtitleText.setClickable(true);
        result.playerSubtitleText.setFocusable(true);
        result.playerSubtitleText.setOnClickListener(v -> act.showArtistSongsFromCurrentSong());
        heroTextColumn.addView(result.playerSubtitleText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Metadata strip of four labelled cells split by 1dp separators; the starting values are
        // set on the value views before they are wrapped.
        LinearLayout metadataRow = UiFactory.horizontal(act);
        metadataRow.setPadding(0, ViewBuilderFactory.dp(4), 0, 0);
        // The weight sum 4 equals the four cells' weights of 1 each. The three separators have
        // fixed 1dp widths, so they are measured first and the rest is split into quarters: for a
        // 203dp strip, each cell gets (203 - 3) / 4 = 50dp.
        metadataRow.setWeightSum(4f);
        // Each value view gets the same style: 11sp bold grey text, centred, single-line,
        // ellipsized. Only the initial text differs.
        result.playerLyricsStatusText = new TextView(act);
        result.playerLyricsStatusText.setText("VKeys");
        result.playerLyricsStatusText.setTextSize(11f);
        result.playerLyricsStatusText.setTypeface(result.playerLyricsStatusText.getTypeface(), Typeface.BOLD);
        result.playerLyricsStatusText.setTextColor(0xFF64748B);
        result.playerLyricsStatusText.setGravity(Gravity.CENTER);
        result.playerLyricsStatusText.setSingleLine(true);
        result.playerLyricsStatusText.setEllipsize(TextUtils.TruncateAt.END);
        result.playerOffsetStatusText = new TextView(act);
        result.playerOffsetStatusText.setText("0ms");
        result.playerOffsetStatusText.setTextSize(11f);
        result.playerOffsetStatusText.setTypeface(result.playerOffsetStatusText.getTypeface(), Typeface.BOLD);
        result.playerOffsetStatusText.setTextColor(0xFF64748B);
        result.playerOffsetStatusText.setGravity(Gravity.CENTER);
        result.playerOffsetStatusText.setSingleLine(true);
        result.playerOffsetStatusText.setEllipsize(TextUtils.TruncateAt.END);
        result.playerCacheStatusText = new TextView(act);
        result.playerCacheStatusText.setText("86%");
        result.playerCacheStatusText.setTextSize(11f);
        result.playerCacheStatusText.setTypeface(result.playerCacheStatusText.getTypeface(), Typeface.BOLD);
        result.playerCacheStatusText.setTextColor(0xFF64748B);
        result.playerCacheStatusText.setGravity(Gravity.CENTER);
        result.playerCacheStatusText.setSingleLine(true);
        result.playerCacheStatusText.setEllipsize(TextUtils.TruncateAt.END);
        result.playerBitrateStatusText = new TextView(act);
        result.playerBitrateStatusText.setText("320 kbps");
        result.playerBitrateStatusText.setTextSize(11f);
        result.playerBitrateStatusText.setTypeface(result.playerBitrateStatusText.getTypeface(), Typeface.BOLD);
        result.playerBitrateStatusText.setTextColor(0xFF64748B);
        result.playerBitrateStatusText.setGravity(Gravity.CENTER);
        result.playerBitrateStatusText.setSingleLine(true);
        result.playerBitrateStatusText.setEllipsize(TextUtils.TruncateAt.END);
        // buildMetadataCell adds the value view to a new cell. Each value view must not have a
        // parent yet, or addView throws an IllegalStateException.
        metadataRow.addView(buildMetadataCell(act, "Lyrics", result.playerLyricsStatusText), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Each separator is a plain View with a translucent fill, 1dp wide and as tall as the
        // strip.
        View separatorAfterLyrics = new View(act);
        separatorAfterLyrics.setBackgroundColor(0x55E5EAF2);
        metadataRow.addView(separatorAfterLyrics, new LinearLayout.LayoutParams(ViewBuilderFactory.dp(1), ViewGroup.LayoutParams.MATCH_PARENT));
        metadataRow.addView(buildMetadataCell(act, "Offset", result.playerOffsetStatusText), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        View separatorAfterOffset = new View(act);
        separatorAfterOffset.setBackgroundColor(0x55E5EAF2);
        metadataRow.addView(separatorAfterOffset, new LinearLayout.LayoutParams(ViewBuilderFactory.dp(1), ViewGroup.LayoutParams.MATCH_PARENT));
        metadataRow.addView(buildMetadataCell(act, "Cache", result.playerCacheStatusText), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        View separatorAfterCache = new View(act);
        separatorAfterCache.setBackgroundColor(0x55E5EAF2);
        metadataRow.addView(separatorAfterCache, new LinearLayout.LayoutParams(ViewBuilderFactory.dp(1), ViewGroup.LayoutParams.MATCH_PARENT));
        metadataRow.addView(buildMetadataCell(act, "MP3", result.playerBitrateStatusText), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        heroTextColumn.addView(metadataRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        heroRow.addView(heroTextColumn);
        heroCard.addView(heroRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The lyrics card is styled like the hero card and padded 12dp left and right, 10dp top
        // and bottom. It takes the player column's remaining height and holds a scroll view with
        // the lyric lines.
        ViewBuilderFactory.stylePlayerLikeCard(result.lyricsCardView);
        result.lyricsCardView.setPadding(ViewBuilderFactory.dp(12), ViewBuilderFactory.dp(10), ViewBuilderFactory.dp(12), ViewBuilderFactory.dp(10));
        result.lyricsCardView.setClipChildren(false);
        result.lyricsCardView.setClipToPadding(false);
        // Height 0 with weight 1 makes the lyrics card fill whatever height is left below the hero
        // card and its 12dp margin.
        LinearLayout.LayoutParams lyricsCardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        lyricsCardParams.topMargin = 0;
        playerContent.addView(result.lyricsCardView, lyricsCardParams);
        // Scroll bars, overscroll glow, smooth scrolling and animation and drawing caches are all
        // turned off on the lyrics scroller, so it scrolls without visual effects.
        result.lyricsScrollView = new ScrollView(act);
        // fillViewport stretches the lyrics container to at least the visible height, so short
        // content and the placeholder still fill the card and can still be touched.
        result.lyricsScrollView.setFillViewport(true);
        result.lyricsScrollView.setVerticalScrollBarEnabled(false);
        result.lyricsScrollView.setHorizontalScrollBarEnabled(false);
        result.lyricsScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        result.lyricsScrollView.setSmoothScrollingEnabled(false);
        result.lyricsScrollView.setAnimationCacheEnabled(false);
        result.lyricsScrollView.setDrawingCacheEnabled(false);
        // The container starts with a single centred placeholder line and uses 14dp bottom padding
        // so the last line is not flush against the card edge.
        result.lyricsContainer = UiFactory.vertical(act);
        result.lyricsContainer.setPadding(ViewBuilderFactory.dp(12), ViewBuilderFactory.dp(6), ViewBuilderFactory.dp(12), ViewBuilderFactory.dp(14));
        // centeredText is called with size 13, but the next line sets it to 12sp, and the later
        // value is the one used.
        TextView placeholderText = UiFactory.centeredText(act, AppStrings.t(act, "lyrics_placeholder"), 13);
        placeholderText.setTextSize(12f);
        placeholderText.setTextColor(0xFFCBD5E1);
        result.lyricsContainer.addView(placeholderText);
        result.lyricsScrollView.addView(result.lyricsContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        result.lyricsCardView.addView(result.lyricsScrollView, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // One listener object is attached to the card, the scroll view and the container, so
        // touches that reach any of these three layers go to the same handler and share whatever
        // state it keeps.
        View.OnTouchListener lyricsTouchListener = act.createLyricsAdjustmentTouchListener();
        result.lyricsCardView.setOnTouchListener(lyricsTouchListener);
        result.lyricsScrollView.setOnTouchListener(lyricsTouchListener);
        result.lyricsContainer.setOnTouchListener(lyricsTouchListener);
        // The player page is the second child of pageHost, above the songs page, and the system
        // page is added after it.
        result.pageHost.addView(result.playerPage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Second particle layer, built with an extra true argument. It is added after contentHost,
        // so it draws over all pages but under the bottom player bar, the navigation bar and the
        // lyrics overlay added later.
        ParticleBackgroundView overlayParticleView = new ParticleBackgroundView(act, true);
        result.appRoot.addView(overlayParticleView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The system page comes from its own factory. Its page, scroll view, server list, cache
        // text, non-Wi-Fi caching checkbox and the two API buttons are copied into Result so the
        // activity can reach them.
        SystemPageFactory.Result systemPageResult = SystemPageFactory.build(act);
        result.systemPage = systemPageResult.page;
        result.systemScrollView = systemPageResult.scrollView;
        result.serverListContainer = systemPageResult.serverListContainer;
        result.cacheText = systemPageResult.cacheText;
        result.allowNonWifiCachingBox = systemPageResult.allowNonWifiCachingBox;
        result.lyricsApiBtn = systemPageResult.lyricsApiBtn;
        result.qqMusicApiBtn = systemPageResult.qqMusicApiBtn;
        result.pageHost.addView(result.systemPage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Floating player bar on a frosted card, padded 12dp, with 10dp at the top. It holds the
        // compact panel and the full panel stacked vertically.
        result.bottomPlayerBar = UiFactory.vertical(act);
        result.bottomPlayerBar.setPadding(ViewBuilderFactory.dp(12), ViewBuilderFactory.dp(10), ViewBuilderFactory.dp(12), ViewBuilderFactory.dp(12));
        result.bottomPlayerBar.setBackground(ViewBuilderFactory.createFrostedGlassCard());
        result.bottomPlayerBar.setElevation(0.25f);
        result.bottomPlayerBar.setStateListAnimator(null);
        result.bottomPlayerBar.setTranslationZ(0f);
        result.bottomPlayerBar.setClipChildren(false);
        result.bottomPlayerBar.setClipToPadding(false);
        result.bottomPlayerBar.setClickable(true);
        result.bottomPlayerBar.setFocusable(true);
        // ViewBuilderFactory.cacheStaticLayer is also called on the navigation bar, so both
        // floating bars are set up the same way.
        ViewBuilderFactory.cacheStaticLayer(result.bottomPlayerBar);
        // The compact panel has a cover-and-text row and then a row of seven icon buttons. It is
        // clickable and focusable, so taps on its empty areas stop at the panel instead of
        // reaching the page below.
        result.compactPlayerPanel = UiFactory.vertical(act);
        result.compactPlayerPanel.setClipChildren(false);
        result.compactPlayerPanel.setClipToPadding(false);
        result.compactPlayerPanel.setClickable(true);
        result.compactPlayerPanel.setFocusable(true);
        // The compact row has the same shape as the hero row, but uses a 72dp cover in place of
        // 84dp.
        LinearLayout compactRow = UiFactory.horizontal(act);
        compactRow.setGravity(Gravity.CENTER_VERTICAL);
        compactRow.setClipChildren(false);
        compactRow.setClipToPadding(false);
        // The compact cover is clipped to its rounded background in the same way as the hero
        // cover.
        FrameLayout compactCoverFrame = new FrameLayout(act);
        compactCoverFrame.setBackground(ViewBuilderFactory.createRoundedCard(0xFFF5F7FA, 0x2494A3B8));
        compactCoverFrame.setClipToOutline(true);
        LinearLayout.LayoutParams compactCoverParams = new LinearLayout.LayoutParams(ViewBuilderFactory.dp(72), ViewBuilderFactory.dp(72));
        compactCoverParams.rightMargin = ViewBuilderFactory.dp(12);
        // coverImage starts as the generic music icon, like the hero cover, and fills its 72dp
        // frame with CENTER_CROP.
        result.coverImage = new ImageView(act);
        result.coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        result.coverImage.setImageResource(R.drawable.ic_feather_music);
        result.coverImage.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams coverImageParams = new FrameLayout.LayoutParams(ViewBuilderFactory.dp(72), ViewBuilderFactory.dp(72), Gravity.CENTER);
        compactCoverFrame.addView(result.coverImage, coverImageParams);
        compactRow.addView(compactCoverFrame, compactCoverParams);
        LinearLayout compactTextColumn = UiFactory.vertical(act);
        compactTextColumn.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        compactTextColumn.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout compactTitleRow = UiFactory.horizontal(act);
        compactTitleRow.setGravity(Gravity.CENTER_VERTICAL);
        // The compact title is 15.5sp bold and starts with the "no_song_selected" string. It has
        // weight 1, so it takes the row width the artist text leaves free.
        result.compactTitleText = UiFactory.title(act, AppStrings.t(act, "no_song_selected"), 15.5f, Gravity.START, Color.TRANSPARENT);
        result.compactTitleText.setTypeface(result.compactTitleText.getTypeface(), Typeface.BOLD);
        result.compactTitleText.setTextColor(0xFF0F172A);
        result.compactTitleText.setIncludeFontPadding(false);
        result.compactTitleText.setSingleLine(true);
        result.compactTitleText.setEllipsize(TextUtils.TruncateAt.END);
        compactTitleRow.addView(result.compactTitleText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The artist text sits to the right of the title in the same row, wraps its own width, and
        // is cut with an ellipsis at the end when too long.
        result.compactArtistText = UiFactory.ellipsized(act, "");
        result.compactArtistText.setTextSize(11.5f);
        result.compactArtistText.setTextColor(0xFFEA580C);
        result.compactArtistText.setIncludeFontPadding(false);
        result.compactArtistText.setSingleLine(true);
        result.compactArtistText.setEllipsize(TextUtils.TruncateAt.END);
        result.compactArtistText.setClickable(true);
        result.compactArtistText.setFocusable(true);
        result.compactArtistText.setOnClickListener(v -> act.showArtistSongsFromCurrentSong());
        // Wrap-content width with a 6dp left margin. The title's weight 1 then gives the title
        // whatever space the artist text does not take.
        LinearLayout.LayoutParams compactArtistParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        compactArtistParams.leftMargin = ViewBuilderFactory.dp(6);
        compactTitleRow.addView(result.compactArtistText, compactArtistParams);
        compactTextColumn.addView(compactTitleRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The compact seek bar uses the same thumb, track and padding as the full one, but is 22dp
        // tall instead of 24dp, with a 26dp slot in the full row.
        result.compactSeekBar = new SeekBar(act);
        result.compactSeekBar.setThumb(act.getDrawable(R.drawable.seekbar_thumb));
        result.compactSeekBar.setProgressDrawable(act.getDrawable(R.drawable.seekbar_progress));
        result.compactSeekBar.setSplitTrack(false);
        result.compactSeekBar.setThumbOffset(ViewBuilderFactory.dp(10));
        result.compactSeekBar.setPadding(ViewBuilderFactory.dp(10), 0, ViewBuilderFactory.dp(10), 0);
        result.compactSeekBar.setMinimumHeight(ViewBuilderFactory.dp(22));
        // onProgressChanged is empty, so moving the thumb does not seek while dragging. The player
        // only seeks when the finger lifts.
        result.compactSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
            // While userSeeking is true, the activity can tell that the user is holding the thumb.
            @Override public void onStartTrackingTouch(SeekBar seekBar) { act.userSeeking = true; }
            // userSeeking is cleared before the seek, so it is false whether or not a seek then
            // happens.
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                act.userSeeking = false;
                // The seek is skipped when there is no player or it is not prepared, since seeking
                // an unprepared player is invalid. The thumb then stays where it was dropped until
                // the activity moves it again.
                if (act.player != null && act.playerPrepared) act.player.seekTo(seekBar.getProgress());
            }
        });
        // The two time labels are each 30dp wide, right-aligned before the bar and left-aligned
        // after it, so their text sits against the seek bar.
        result.compactCurrentTimeText = new TextView(act);
        result.compactCurrentTimeText.setText("0:00");
        result.compactCurrentTimeText.setTextSize(11f);
        result.compactCurrentTimeText.setTextColor(0xFF64748B);
        result.compactCurrentTimeText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        result.compactCurrentTimeText.setIncludeFontPadding(false);
        result.compactCurrentTimeText.setSingleLine(true);
        result.compactTotalTimeText = new TextView(act);
        result.compactTotalTimeText.setText("0:00");
        result.compactTotalTimeText.setTextSize(11f);
        result.compactTotalTimeText.setTextColor(0xFF64748B);
        result.compactTotalTimeText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        result.compactTotalTimeText.setIncludeFontPadding(false);
        result.compactTotalTimeText.setSingleLine(true);
        // Time, seek bar, time: the seek bar has weight 1 between two fixed 30dp labels, so it
        // takes the row width minus 60dp and its 8dp of side margins.
        LinearLayout compactProgressRow = UiFactory.horizontal(act);
        compactProgressRow.setGravity(Gravity.CENTER_VERTICAL);
        compactProgressRow.setPadding(0, ViewBuilderFactory.dp(4), 0, 0);
        compactProgressRow.addView(result.compactCurrentTimeText, new LinearLayout.LayoutParams(ViewBuilderFactory.dp(30), ViewGroup.LayoutParams.WRAP_CONTENT));
        // The compact seek bar slot is 22dp tall, to match its minimum height.
        LinearLayout.LayoutParams compactSeekParams = new LinearLayout.LayoutParams(0, ViewBuilderFactory.dp(22), 1f);
        compactSeekParams.leftMargin = ViewBuilderFactory.dp(4);
        compactSeekParams.rightMargin = ViewBuilderFactory.dp(4);
        compactProgressRow.addView(result.compactSeekBar, compactSeekParams);
        compactProgressRow.addView(result.compactTotalTimeText, new LinearLayout.LayoutParams(ViewBuilderFactory.dp(30), ViewGroup.LayoutParams.WRAP_CONTENT));
        compactTextColumn.addView(compactProgressRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        compactRow.addView(compactTextColumn);
        result.compactPlayerPanel.addView(compactRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Seven playback buttons share this row. Each button sits in its own weighted cell, so the
        // buttons stay evenly spread at any width.
        LinearLayout compactActionRow = UiFactory.horizontal(act);
        compactActionRow.setGravity(Gravity.CENTER_VERTICAL);
        compactActionRow.setPadding(0, ViewBuilderFactory.dp(2), 0, 0);
        // Each compact button is paired with a full-panel button that calls the same activity
        // method, so both panels behave the same.
        result.compactFavoriteButton = UiFactory.iconButton(act, R.drawable.ic_feather_heart, AppStrings.t(act, "favourite"));
        result.compactModeButton = UiFactory.iconButton(act, R.drawable.ic_feather_repeat, AppStrings.t(act, "repeat"));
        result.compactPrevButton = UiFactory.iconButton(act, R.drawable.ic_feather_skip_back, AppStrings.t(act, "previous"));
        result.compactPlayButton = UiFactory.iconButton(act, R.drawable.ic_feather_play, AppStrings.t(act, "play_pause"));
        result.compactNextButton = UiFactory.iconButton(act, R.drawable.ic_feather_skip_forward, AppStrings.t(act, "next"));
        result.compactQueueButton = UiFactory.iconButton(act, R.drawable.ic_feather_list, AppStrings.t(act, "queue"));
        result.compactMoreButton = UiFactory.iconButton(act, R.drawable.ic_feather_more_vertical, AppStrings.t(act, "more"));
        // Previous and next go through playOffset with -1 and +1, so the activity picks the target
        // track relative to the current one.
        result.compactFavoriteButton.setOnClickListener(v -> act.toggleCurrentSongFavorite());
        result.compactModeButton.setOnClickListener(v -> act.cyclePlaybackMode());
        result.compactPrevButton.setOnClickListener(v -> act.playOffset(-1));
        result.compactPlayButton.setOnClickListener(v -> act.togglePlayback());
        result.compactNextButton.setOnClickListener(v -> act.playOffset(1));
        result.compactQueueButton.setOnClickListener(v -> act.handleQueueButton());
        result.compactMoreButton.setOnClickListener(v -> act.showPlaybackSettingsDialog());
        // Only the play button is styled as primary (gradient pill, white icon, shadow); the other
        // six get no background and a grey icon.
        styleActionIcon(result.compactFavoriteButton, false);
        styleActionIcon(result.compactModeButton, false);
        styleActionIcon(result.compactPrevButton, false);
        styleActionIcon(result.compactPlayButton, true);
        styleActionIcon(result.compactNextButton, false);
        styleActionIcon(result.compactQueueButton, false);
        styleActionIcon(result.compactMoreButton, false);
        // Every cell gets weight 1 except play, which gets 1.18. With a 7.18 total, a 300dp row
        // gives play about 300 × 1.18 / 7.18 ≈ 49.3dp and each other cell about 41.8dp.
        compactActionRow.addView(buildCompactActionCell(act, result.compactFavoriteButton, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        compactActionRow.addView(buildCompactActionCell(act, result.compactModeButton, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        compactActionRow.addView(buildCompactActionCell(act, result.compactPrevButton, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The play cell is wider and also holds a 40dp button, not 36dp, so the primary control
        // stands out in both width and size.
        compactActionRow.addView(buildCompactActionCell(act, result.compactPlayButton, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.18f));
        compactActionRow.addView(buildCompactActionCell(act, result.compactNextButton, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        compactActionRow.addView(buildCompactActionCell(act, result.compactQueueButton, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        compactActionRow.addView(buildCompactActionCell(act, result.compactMoreButton, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        result.compactPlayerPanel.addView(compactActionRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The full panel has the same controls as the compact one, but without the cover or title:
        // a progress row and a row of seven buttons.
        result.fullPlayerPanel = UiFactory.vertical(act);
        result.fullPlayerPanel.setClipChildren(false);
        result.fullPlayerPanel.setClipToPadding(false);
        result.fullPlayerPanel.setClickable(true);
        result.fullPlayerPanel.setFocusable(true);
        // Full-panel time labels use the same style as the compact ones.
        result.currentTimeText = new TextView(act);
        result.currentTimeText.setText("0:00");
        result.currentTimeText.setTextSize(11f);
        result.currentTimeText.setTextColor(0xFF64748B);
        result.currentTimeText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        result.currentTimeText.setIncludeFontPadding(false);
        result.currentTimeText.setSingleLine(true);
        result.totalTimeText = new TextView(act);
        result.totalTimeText.setText("0:00");
        result.totalTimeText.setTextSize(11f);
        result.totalTimeText.setTextColor(0xFF64748B);
        result.totalTimeText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        result.totalTimeText.setIncludeFontPadding(false);
        result.totalTimeText.setSingleLine(true);
        // The full seek bar has a 24dp minimum height inside a 26dp slot and the same listeners as
        // the compact bar. Either bar sets the same act.userSeeking flag and seeks the same
        // act.player.
        result.seekBar = new SeekBar(act);
        result.seekBar.setThumb(act.getDrawable(R.drawable.seekbar_thumb));
        result.seekBar.setProgressDrawable(act.getDrawable(R.drawable.seekbar_progress));
        result.seekBar.setSplitTrack(false);
        result.seekBar.setThumbOffset(ViewBuilderFactory.dp(10));
        result.seekBar.setPadding(ViewBuilderFactory.dp(10), 0, ViewBuilderFactory.dp(10), 0);
        result.seekBar.setMinimumHeight(ViewBuilderFactory.dp(24));
        // As with the compact bar, the player only seeks when the touch is released, and only when
        // act.player exists and act.playerPrepared is true.
        result.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
            @Override public void onStartTrackingTouch(SeekBar seekBar) { act.userSeeking = true; }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                act.userSeeking = false;
                if (act.player != null && act.playerPrepared) act.player.seekTo(seekBar.getProgress());
            }
        });
        // The full progress row has no padding, while the compact row has 4dp on top.
        LinearLayout fullProgressRow = UiFactory.horizontal(act);
        fullProgressRow.setGravity(Gravity.CENTER_VERTICAL);
        fullProgressRow.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams currentTimeParams = new LinearLayout.LayoutParams(ViewBuilderFactory.dp(30), ViewGroup.LayoutParams.WRAP_CONTENT);
        fullProgressRow.addView(result.currentTimeText, currentTimeParams);
        LinearLayout.LayoutParams fullSeekParams = new LinearLayout.LayoutParams(0, ViewBuilderFactory.dp(26), 1f);
        fullSeekParams.leftMargin = ViewBuilderFactory.dp(4);
        fullSeekParams.rightMargin = ViewBuilderFactory.dp(4);
        fullProgressRow.addView(result.seekBar, fullSeekParams);
        LinearLayout.LayoutParams totalTimeParams = new LinearLayout.LayoutParams(ViewBuilderFactory.dp(30), ViewGroup.LayoutParams.WRAP_CONTENT);
        fullProgressRow.addView(result.totalTimeText, totalTimeParams);
        result.fullPlayerPanel.addView(fullProgressRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The full action row has the same order as the compact row: favourite, mode, previous,
        // play, next, queue, more.
        LinearLayout fullActionRow = UiFactory.horizontal(act);
        fullActionRow.setGravity(Gravity.CENTER_VERTICAL);
        fullActionRow.setPadding(0, ViewBuilderFactory.dp(2), 0, 0);
        // The "mini" buttons here are in the full panel; playerQueueButton and miniSettingsButton
        // take the queue and more slots.
        result.miniFavoriteButton = UiFactory.iconButton(act, R.drawable.ic_feather_heart, AppStrings.t(act, "favourite"));
        result.miniModeButton = UiFactory.iconButton(act, R.drawable.ic_feather_repeat, AppStrings.t(act, "repeat"));
        result.miniPrevButton = UiFactory.iconButton(act, R.drawable.ic_feather_skip_back, AppStrings.t(act, "previous"));
        result.miniPlayButton = UiFactory.iconButton(act, R.drawable.ic_feather_play, AppStrings.t(act, "play_pause"));
        result.miniNextButton = UiFactory.iconButton(act, R.drawable.ic_feather_skip_forward, AppStrings.t(act, "next"));
        result.playerQueueButton = UiFactory.iconButton(act, R.drawable.ic_feather_list, AppStrings.t(act, "queue"));
        result.miniSettingsButton = UiFactory.iconButton(act, R.drawable.ic_feather_more_vertical, AppStrings.t(act, "more"));

        // More opens the same playback settings dialog as compactMoreButton, and queue goes to the
        // same handleQueueButton as the other queue buttons.
        result.miniFavoriteButton.setOnClickListener(v -> act.toggleCurrentSongFavorite());
        result.miniSettingsButton.setOnClickListener(v -> act.showPlaybackSettingsDialog());
        result.miniModeButton.setOnClickListener(v -> act.cyclePlaybackMode());
        result.miniPrevButton.setOnClickListener(v -> act.playOffset(-1));
        result.miniPlayButton.setOnClickListener(v -> act.togglePlayback());
        result.miniNextButton.setOnClickListener(v -> act.playOffset(1));
        result.playerQueueButton.setOnClickListener(v -> act.handleQueueButton());
        // Styled in a different order than they are laid out; this has no effect, since each call
        // only changes its own button.
        styleActionIcon(result.miniModeButton, false);
        styleActionIcon(result.miniPrevButton, false);
        styleActionIcon(result.miniPlayButton, true);
        styleActionIcon(result.miniNextButton, false);
        styleActionIcon(result.playerQueueButton, false);
        styleActionIcon(result.miniFavoriteButton, false);
        styleActionIcon(result.miniSettingsButton, false);
        // buildActionCell lays out its button exactly like buildCompactActionCell: 40dp square for
        // the primary button, 36dp for the rest.
        fullActionRow.addView(buildActionCell(act, result.miniFavoriteButton, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        fullActionRow.addView(buildActionCell(act, result.miniModeButton, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        fullActionRow.addView(buildActionCell(act, result.miniPrevButton, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Same 1.18 weight for the play cell as in the compact row, so both rows split their
        // widths the same way.
        fullActionRow.addView(buildActionCell(act, result.miniPlayButton, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.18f));
        fullActionRow.addView(buildActionCell(act, result.miniNextButton, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        fullActionRow.addView(buildActionCell(act, result.playerQueueButton, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        fullActionRow.addView(buildActionCell(act, result.miniSettingsButton, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        result.fullPlayerPanel.addView(fullActionRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Both panels go into the player bar at wrap-content height, compact first, so the bar is
        // as tall as whichever of them is visible.
        result.bottomPlayerBar.addView(result.compactPlayerPanel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        result.bottomPlayerBar.addView(result.fullPlayerPanel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Navigation bar: a frosted card with three equal tabs, each 34dp tall with 4dp margins at
        // the start and end.
        result.bottomNavBar = UiFactory.horizontal(act);
        result.bottomNavBar.setPadding(ViewBuilderFactory.dp(10), ViewBuilderFactory.dp(4), ViewBuilderFactory.dp(10), ViewBuilderFactory.dp(4));
        result.bottomNavBar.setBackground(ViewBuilderFactory.createFrostedGlassCard());
        result.bottomNavBar.setElevation(0.25f);
        result.bottomNavBar.setStateListAnimator(null);
        result.bottomNavBar.setTranslationZ(0f);
        result.bottomNavBar.setClipChildren(false);
        result.bottomNavBar.setClipToPadding(false);
        ViewBuilderFactory.cacheStaticLayer(result.bottomNavBar);
        // Tab order songs, player, system matches the page indexes 0, 1 and 2 that the tab
        // handlers pass to act.showPage.
        result.songsTabButton = ViewBuilderFactory.buildBottomNavTab(act, R.drawable.ic_feather_list, AppStrings.t(act, "songs"));
        result.playerTabButton = ViewBuilderFactory.buildBottomNavTab(act, R.drawable.ic_feather_music, AppStrings.t(act, "player"));
        result.systemTabButton = ViewBuilderFactory.buildBottomNavTab(act, R.drawable.ic_feather_settings, AppStrings.t(act, "system"));
        // The songs tab first calls showHome to leave the cache manager, the downloads context or
        // the history context, then shows page 0. From any other songs context, the current
        // library view is kept.
        result.songsTabButton.setOnClickListener(v -> {
            if (act.isCacheManagerView() || act.currentSongViewContext == MainActivity.SongViewContext.DOWNLOADS || act.currentSongViewContext == MainActivity.SongViewContext.HISTORY) act.showHome();
            act.showPage(0);
        });
        // From the cache manager with no current song, the player tab goes to the system page (2)
        // and returns. With a song, it first leaves the cache manager through showHome and then
        // shows the player page (1).
        result.playerTabButton.setOnClickListener(v -> {
            if (act.isCacheManagerView() && act.currentSong == null) { act.showPage(2); return; }
            if (act.isCacheManagerView()) act.showHome();
            act.showPage(1);
        });
        // The system tab switches pages directly, with no context checks.
        result.systemTabButton.setOnClickListener(v -> act.showPage(2));
        // Width 0 with weight 1 for each tab splits the bar evenly. The 4dp start and end margins
        // leave an 8dp gap between neighbouring tabs and 4dp at the ends, inside the bar's own
        // 10dp padding.
        LinearLayout.LayoutParams songsTabParams = new LinearLayout.LayoutParams(0, ViewBuilderFactory.dp(34), 1f);
        songsTabParams.setMarginStart(ViewBuilderFactory.dp(4));
        songsTabParams.setMarginEnd(ViewBuilderFactory.dp(4));
        LinearLayout.LayoutParams playerTabParams = new LinearLayout.LayoutParams(0, ViewBuilderFactory.dp(34), 1f);
        playerTabParams.setMarginStart(ViewBuilderFactory.dp(4));
        playerTabParams.setMarginEnd(ViewBuilderFactory.dp(4));
        LinearLayout.LayoutParams systemTabParams = new LinearLayout.LayoutParams(0, ViewBuilderFactory.dp(34), 1f);
        systemTabParams.setMarginStart(ViewBuilderFactory.dp(4));
        systemTabParams.setMarginEnd(ViewBuilderFactory.dp(4));
        result.bottomNavBar.addView(result.songsTabButton, songsTabParams);
        result.bottomNavBar.addView(result.playerTabButton, playerTabParams);
        result.bottomNavBar.addView(result.systemTabButton, systemTabParams);
        // The player bar floats at the bottom of the root, inset 16dp on each side like the
        // navigation bar.
        FrameLayout.LayoutParams bottomPlayerBarParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        bottomPlayerBarParams.leftMargin = ViewBuilderFactory.dp(16);
        bottomPlayerBarParams.rightMargin = ViewBuilderFactory.dp(16);
        // 68dp = the navigation bar's 48dp height + its 8dp bottom margin + a 12dp gap, so the
        // player bar sits just above the navigation bar and never covers it.
        bottomPlayerBarParams.bottomMargin = ViewBuilderFactory.dp(68);
        result.appRoot.addView(result.bottomPlayerBar, bottomPlayerBarParams);
        // The navigation bar is a fixed 48dp tall and sits 8dp above the bottom edge; it is added
        // after the player bar, so it draws above it where they overlap.
        FrameLayout.LayoutParams bottomNavBarParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewBuilderFactory.dp(48), Gravity.BOTTOM);
        bottomNavBarParams.leftMargin = ViewBuilderFactory.dp(16);
        bottomNavBarParams.rightMargin = ViewBuilderFactory.dp(16);
        bottomNavBarParams.bottomMargin = ViewBuilderFactory.dp(8);
        result.appRoot.addView(result.bottomNavBar, bottomNavBarParams);
        // The activity builds its overlay first, and the next line reads
        // act.lyricsAdjustmentOverlay, so this call has to come first; reversing the two would add
        // a view that does not exist yet.
        act.buildLyricsAdjustmentOverlay();
        // Added last, so the lyrics-adjustment overlay draws above every other view in the root,
        // including both floating bars.
        result.appRoot.addView(act.lyricsAdjustmentOverlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // post puts the call in the UI thread's message queue rather than running it now, when
        // none of these views has been measured. It runs after build returns.
        contentHost.post(act::updateFloatingInsets);
        // Starts on the songs page. This runs before build returns its Result, so showPage must
        // not depend on anything the caller only does with that Result afterwards.
        act.showPage(0);
        return result;
    }

    /**
     * Shared look for playback icon buttons. Primary buttons get an orange gradient pill, a white
     * icon and a soft shadow. Others get no background, a grey icon and no elevation. Both kinds
     * end with CENTER_INSIDE scaling and zero padding.
     */
    private static void styleActionIcon(ImageButton button, boolean primary) {
        // A null button is ignored instead of throwing, so callers can pass fields that might be
        // unset.
        if (button == null) return;
        // The primary style draws its own pill background and shadow, while the non-primary path
        // clears both elevation and translation Z so secondary icons cast no shadow.
        if (primary) {
            button.setBackground(ViewBuilderFactory.createGradientPill(0xFFF59E0B, 0xFFEA580C, 0x00EA580C));
            button.setColorFilter(Color.WHITE);
            ViewBuilderFactory.applySoftButtonShadow(button);
        } else {
            button.setBackground(null);
            button.setColorFilter(0xFF64748B);
            button.setElevation(0f);
            button.setTranslationZ(0f);
        }
        // Zero padding with CENTER_INSIDE lets the icon use the whole cell-sized button, shrunk
        // only when the drawable is larger than the button.
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setPadding(0, 0, 0, 0);
    }

    /**
     * Wraps one button in a vertical cell that centres it horizontally. The cell itself gets the
     * weighted width from the caller, and the button keeps a fixed square size.
     */
    private static LinearLayout buildActionCell(MainActivity act, ImageButton button, boolean primary) {
        LinearLayout cell = UiFactory.vertical(act);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        // A primary button is 40dp square and any other button is 36dp.
        int size = primary ? 40 : 36;
        cell.addView(button, new LinearLayout.LayoutParams(ViewBuilderFactory.dp(size), ViewBuilderFactory.dp(size)));
        return cell;
    }

    /**
     * Same layout as buildActionCell (centred button, 40dp primary or 36dp otherwise); it is used
     * for the compact panel's row.
     */
    private static LinearLayout buildCompactActionCell(MainActivity act, ImageButton button, boolean primary) {
        LinearLayout cell = UiFactory.vertical(act);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        int size = primary ? 40 : 36;
        cell.addView(button, new LinearLayout.LayoutParams(ViewBuilderFactory.dp(size), ViewBuilderFactory.dp(size)));
        return cell;
    }

    /**
     * Builds one metadata cell: a small 8sp pale caption over the given value view, both centred
     * and single-line. The cell has 1dp side padding and 4dp top and bottom padding.
     */
    private static LinearLayout buildMetadataCell(MainActivity act, String label, TextView valueView) {
        LinearLayout cell = UiFactory.vertical(act);
        cell.setPadding(
                ViewBuilderFactory.dp(1),
                ViewBuilderFactory.dp(4),
                ViewBuilderFactory.dp(1),
                ViewBuilderFactory.dp(4));
        cell.setGravity(Gravity.CENTER_HORIZONTAL);

        // The caption is a fixed English word passed in by the caller and is not looked up through
        // AppStrings.
        TextView labelView = new TextView(act);
        labelView.setText(label);
        labelView.setTextSize(8f);
        labelView.setTextColor(0xFFCBD5E1);
        labelView.setGravity(Gravity.CENTER);
        labelView.setSingleLine(true);
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        cell.addView(labelView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // This overwrites any padding the caller set on the value view, leaving only 1dp at the
        // top.
        valueView.setPadding(0, ViewBuilderFactory.dp(1), 0, 0);
        cell.addView(valueView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return cell;
    }

    /**
     * Plain holder with package-private fields for every view build creates that the activity may
     * need later. Fields are filled by build and are not final, so the holder is normally filled
     * once per build call. Some fields are aliases of others.
     */
    static final class Result {
        /**
         * appRoot is the view meant to become the activity's content; playerPage is the middle of
         * the three pages in pageHost.
         */
        FrameLayout appRoot, playerPage;
        LinearLayout contentHost, lyricsCardView, busyRow, playerStatusBar;
        LinearLayout songsPage, serverListContainer;
        LinearLayout libraryHeaderRow;
        FrameLayout pageHost;
        FrameLayout libraryContentHost;
        TextView pullRefreshHintView;
        LinearLayout libraryRefreshStatusRow;
        ProgressBar libraryRefreshStatusSpinner;
        TextView libraryRefreshStatusText;
        LinearLayout downloadsControlBar;
        ImageButton downloadsCancelButton;
        ImageButton downloadsPauseResumeButton;
        ProgressBar downloadsProgressBar;
        TextView downloadsStatusText;
        /**
         * All five start GONE except libraryBackButton's siblings in other rows; the activity
         * decides which are visible for the current library view.
         */
        ImageButton libraryBackButton, libraryImportButton, libraryCreateButton, libraryRefreshButton, librarySortButton;
        ImageButton libraryDownloadButton; // download list button in library title bar
        ImageButton libraryLanguageButton; // language switch button in library title bar
        LinearLayout systemPage;
        ScrollView systemScrollView;
        ProgressBar busy;
        ListView libraryListView;
        /**
         * Holds the list items shown by libraryListView; changing its contents changes the row
         * count, while row views come from the activity builders.
         */
        ArrayAdapter<CharSequence> adapter;
        ScrollView lyricsScrollView, homeScrollView;
        /**
         * nowPlayingText refers to the same TextView as playerTitleText.
         */
        TextView statusText, nowPlayingText, playerTitleText, playerSubtitleText, busyLabel;
        ImageButton heroMoreButton, heroFavoriteButton;
        ImageView heroCoverImage;
        TextView totalTimeText, currentTimeText;
        SeekBar seekBar;
        LinearLayout compactPlayerPanel, fullPlayerPanel;
        ImageView coverImage;
        TextView compactTitleText, compactArtistText;
        TextView compactCurrentTimeText, compactTotalTimeText;
        SeekBar compactSeekBar;
        ImageButton compactFavoriteButton, compactQueueButton, compactMoreButton, compactModeButton, compactPrevButton, compactPlayButton, compactNextButton;
        /**
         * searchButton refers to the same ImageButton as librarySearchButton; the other fields
         * here belong to the full player panel.
         */
        ImageButton miniSettingsButton, miniFavoriteButton, miniModeButton, miniPrevButton, miniPlayButton, miniNextButton, playerQueueButton, searchButton;
        LinearLayout bottomNavBar, bottomPlayerBar;
        /**
         * queueButton is created and wired in build but is not placed in the layout there; the tab
         * buttons come from ViewBuilderFactory.buildBottomNavTab.
         */
        Button songsTabButton, playerTabButton, systemTabButton, queueButton, libraryModeButton;
        Button cacheSelectAllButton, cacheDeleteSelectedButton, cacheClearSelectionButton;
        LinearLayout lyricsContainer;
        TextView playerLyricsStatusText, playerOffsetStatusText, playerCacheStatusText, playerBitrateStatusText;
        TextView cacheText;
        CheckBox allowNonWifiCachingBox;
        Button lyricsApiBtn, qqMusicApiBtn;
        LinearLayout homePanel;
        ImageButton librarySearchButton;
        ImageButton playlistManageButton;
        TextView libraryTitleText;
    }
}
