/*
 * Builds the settings page's view tree for MainActivity in one pass and hands back the few views
 * that need later updates. build stacks a fixed-height header above a ScrollView inside one
 * FrameLayout. It then fills the scroll's vertical form with six cards in this order: servers,
 * storage, playback, lyrics API, music account, and about. Buttons only forward to activity
 * methods or static helpers, and the factory keeps no state of its own. The server list, cache
 * line and checkbox start at defaults (an empty list, a 0 MB line, an unchecked box) and are
 * reachable afterwards only through the returned Result.
 */
package com.miretor.navidrome;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class SystemPageFactory {
    /**
     * Applied as each card's bottomMargin, so the last card gets it too, on top of the form's own
     * 12 dp bottom padding.
     */
    private static final int SYSTEM_CARD_GAP_DP = 12;

    /**
     * Not instantiable; the class only offers the static build.
     */
    private SystemPageFactory() {
    }

    /**
     * Creates a fresh hierarchy on every call and attaches nothing to the window, so Result.page
     * must be added to a parent before anything shows.
     */
    static Result build(MainActivity activity) {
        LinearLayout systemPage = new LinearLayout(activity);
        systemPage.setOrientation(LinearLayout.VERTICAL);
        systemPage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Clipping is off at the page level, so anything a child draws past its bounds, such as
        // the header's elevation shadow, is not cut at the page edge.
        systemPage.setClipChildren(false);
        systemPage.setClipToPadding(false);
        systemPage.setPadding(0, ViewBuilderFactory.dp(12), 0, 0);
        systemPage.setBackgroundColor(Color.TRANSPARENT);

        FrameLayout header = new FrameLayout(activity);
        // Both arguments get the same value. setClipToOutline below cuts the image and mask to
        // this background's outline.
        header.setBackground(activity.createRoundedCard(0xFFF7F1E9, 0xFFF7F1E9));
        header.setElevation(ViewBuilderFactory.dp(6));
        ViewBuilderFactory.cacheStaticLayer(header);
        // Clickable and focusable with no listener attached here, so taps landing on the header
        // are consumed by it.
        header.setClickable(true);
        header.setFocusable(true);
        // With no state-list animator, the elevation stays fixed at 6 dp while the header is
        // pressed.
        header.setStateListAnimator(null);
        header.setClipToOutline(true);

        // 头部背景图
        ImageView headerBg = new ImageView(activity);
        // CENTER_CROP fills the whole header whatever the image's aspect ratio, cropping the
        // overflow.
        headerBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        headerBg.setImageResource(R.drawable.pic);
        header.addView(headerBg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 半透明遮罩层
        View headerMask = new View(activity);
        // A FrameLayout draws children in the order they are added, so this mask lies over the
        // image and under the text.
        headerMask.setBackgroundColor(0x28FFFDF8);
        header.addView(headerMask, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout headerTextLayout = UiFactory.vertical(activity);
        headerTextLayout.setPadding(ViewBuilderFactory.dp(18), ViewBuilderFactory.dp(14), ViewBuilderFactory.dp(18), ViewBuilderFactory.dp(14));
        headerTextLayout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // The text column fills the header. Gravity centres the two lines vertically, and the 40
        // dp right margin keeps them clear of the header's right edge.
        FrameLayout.LayoutParams headerTextParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        headerTextParams.rightMargin = ViewBuilderFactory.dp(40);
        header.addView(headerTextLayout, headerTextParams);

        TextView systemTitle = new TextView(activity);
        systemTitle.setText(activity.getString(R.string.app_name));
        systemTitle.setTextColor(0xFF111827);
        systemTitle.setTextSize(20);
        systemTitle.setTypeface(systemTitle.getTypeface(), Typeface.BOLD);
        systemTitle.setMaxLines(1);
        // The title is limited to one line and is ellipsized at the end if the app name is too
        // long.
        systemTitle.setEllipsize(TextUtils.TruncateAt.END);
        headerTextLayout.addView(systemTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView systemDescription = new TextView(activity);
        // For VERSION_NAME 1.4 and VERSION_CODE 14 this gives the translated "version" word
        // followed by " 1.4 (14)". The line is limited to two lines and 260 dp of width, and it is
        // ellipsized at the end.
        systemDescription.setText(AppStrings.t(activity, "version") + " " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
        systemDescription.setTextColor(0xFF4B5563);
        systemDescription.setTextSize(13);
        systemDescription.setLineSpacing(0f, 1.08f);
        systemDescription.setPadding(0, ViewBuilderFactory.dp(3), 0, 0);
        systemDescription.setMaxLines(2);
        systemDescription.setMaxWidth(ViewBuilderFactory.dp(260));
        systemDescription.setEllipsize(TextUtils.TruncateAt.END);
        headerTextLayout.addView(systemDescription, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(activity);
        // fillViewport stretches the form to the scroll's full height when the cards are shorter
        // than the viewport. Overscroll effects show only when the content really scrolls, and a
        // 20 dp fading edge softens the top and bottom.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        scroll.setClipToPadding(true);
        scroll.setClipChildren(true);
        scroll.setVerticalFadingEdgeEnabled(true);
        scroll.setFadingEdgeLength(ViewBuilderFactory.dp(20));
        scroll.setAnimationCacheEnabled(false);
        scroll.setDrawingCacheEnabled(false);
        scroll.setSmoothScrollingEnabled(false);
        LinearLayout form = UiFactory.vertical(activity);
        form.setClipChildren(true);
        form.setClipToPadding(true);
        // This 12 dp padding adds to the last card's 12 dp bottom margin, so the final card ends
        // 24 dp above the bottom of the scrolled content.
        form.setPadding(0, 0, 0, ViewBuilderFactory.dp(12));
        scroll.addView(form, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The header is 108 dp tall. The scroll shares its FrameLayout with a top margin of 108 +
        // 12 = 120 dp, so scrolled content starts 12 dp below the header and never passes under
        // it.
        int headerHeight = ViewBuilderFactory.dp(108);
        FrameLayout headerLayer = new FrameLayout(activity);
        headerLayer.setClipChildren(true);
        headerLayer.setClipToPadding(true);
        headerLayer.setBackgroundColor(Color.TRANSPARENT);
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        scrollParams.topMargin = headerHeight + ViewBuilderFactory.dp(12);
        headerLayer.addView(scroll, scrollParams);
        FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight);
        headerParams.gravity = Gravity.TOP;
        // The header is added after the scroll, so it draws on top in the FrameLayout. Gravity TOP
        // pins it to the layer's top edge.
        headerLayer.addView(header, headerParams);
        // Height 0 with weight 1 gives the layer all the vertical space left inside the page after
        // its 12 dp top padding.
        systemPage.addView(headerLayer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Each card is a LinearLayout from buildSettingsCard, and rows are appended to it in add
        // order.
        LinearLayout serversCard = ViewBuilderFactory.buildSettingsCard(activity, AppStrings.t(activity, "servers"), R.drawable.ic_server);
        // Starts empty and is returned in Result. It is added before the action row, so its
        // contents appear above the two buttons.
        LinearLayout serverListContainer = UiFactory.vertical(activity);
        serverListContainer.setPadding(0, ViewBuilderFactory.dp(4), 0, 0);
        serversCard.addView(serverListContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout serverActionRow = UiFactory.horizontal(activity);
        Button addServerButton = UiFactory.button(activity, AppStrings.t(activity, "add_server"));
        ViewBuilderFactory.styleSettingsCardButton(addServerButton, 0xFFEA580C, 0xFFFFF7ED, 0xFFFED7AA);
        // Passes null to the editor instead of an existing profile.
        addServerButton.setOnClickListener(v -> activity.showServerProfileEditor(null));
        // Both buttons have width 0 and weight 1, so they share what is left after the second
        // button's 8 dp margin. For example, a 328 dp row gives each button (328 - 8) / 2 = 160
        // dp. The storage row below uses the same split.
        serverActionRow.addView(addServerButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button manageServersButton = UiFactory.button(activity, AppStrings.t(activity, "manage_servers"));
        ViewBuilderFactory.styleSettingsCardButton(manageServersButton, 0xFF475569, 0xFFF1F5F9, 0xFFCBD5E1);
        manageServersButton.setOnClickListener(v -> activity.showServerManagerDialog());
        LinearLayout.LayoutParams manageParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        manageParams.leftMargin = ViewBuilderFactory.dp(8);
        serverActionRow.addView(manageServersButton, manageParams);
        serversCard.addView(serverActionRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams serversCardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        serversCardParams.bottomMargin = ViewBuilderFactory.dp(SYSTEM_CARD_GAP_DP);
        form.addView(serversCard, serversCardParams);

        LinearLayout storageCard = ViewBuilderFactory.buildSettingsCard(activity, AppStrings.t(activity, "storage"), R.drawable.ic_cloud_storage);
        TextView cacheText = new TextView(activity);
        // The text is the translated "cache" label plus ": 0 MB". No size is computed here, and
        // the view is returned in Result as cacheText.
        cacheText.setText(AppStrings.t(activity, "cache") + ": 0 MB");
        cacheText.setTextColor(0xFF475569);
        cacheText.setTextSize(13);
        storageCard.addView(cacheText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout cacheActionRow = UiFactory.horizontal(activity);
        // Padding set after addView still applies, because it is read at measure time.
        cacheText.setPadding(0, ViewBuilderFactory.dp(6), 0, ViewBuilderFactory.dp(2));
        Button cacheManagerButton = UiFactory.button(activity, AppStrings.t(activity, "cache_manager"));
        ViewBuilderFactory.styleSettingsCardButton(cacheManagerButton, 0xFFEA580C, 0xFFFFF7ED, 0xFFFED7AA);
        cacheManagerButton.setOnClickListener(v -> activity.showCachedSongs());
        cacheActionRow.addView(cacheManagerButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button clearCacheButton = UiFactory.button(activity, AppStrings.t(activity, "clear_cache"));
        ViewBuilderFactory.styleSettingsCardButton(clearCacheButton, 0xFFDC2626, 0xFFFFF1F2, 0xFFFECACA);
        clearCacheButton.setOnClickListener(v -> activity.confirmClearCache());
        LinearLayout.LayoutParams clearCacheParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        clearCacheParams.leftMargin = ViewBuilderFactory.dp(8);
        cacheActionRow.addView(clearCacheButton, clearCacheParams);
        storageCard.addView(cacheActionRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams storageCardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        storageCardParams.bottomMargin = ViewBuilderFactory.dp(SYSTEM_CARD_GAP_DP);
        form.addView(storageCard, storageCardParams);

        LinearLayout playbackCard = ViewBuilderFactory.buildSettingsCard(activity, AppStrings.t(activity, "playback"), R.drawable.ic_feather_sliders);
        // The checked state is never set here, so the box starts unchecked.
        CheckBox allowNonWifiCachingBox = new CheckBox(activity);
        allowNonWifiCachingBox.setText(AppStrings.t(activity, "allow_mobile_data"));
        allowNonWifiCachingBox.setTextColor(0xFF334155);
        allowNonWifiCachingBox.setTextSize(14);
        // Allows up to three wrapped lines with a 72 dp minimum height, so a long translated label
        // stays readable.
        allowNonWifiCachingBox.setSingleLine(false);
        allowNonWifiCachingBox.setMaxLines(3);
        allowNonWifiCachingBox.setIncludeFontPadding(true);
        allowNonWifiCachingBox.setLineSpacing(0f, 1.2f);
        allowNonWifiCachingBox.setPadding(0, ViewBuilderFactory.dp(10), 0, ViewBuilderFactory.dp(10));
        allowNonWifiCachingBox.setGravity(Gravity.CENTER_VERTICAL);
        allowNonWifiCachingBox.setMinHeight(ViewBuilderFactory.dp(72));
        // This listener fires on every change of the checked state, including setChecked calls
        // made in code. So restoring a saved value through
        // Result.allowNonWifiCachingBox.setChecked(true) also calls
        // activity.setAllowNonWifiCaching(true).
        allowNonWifiCachingBox.setOnCheckedChangeListener((buttonView, checked) -> activity.setAllowNonWifiCaching(checked));
        playbackCard.addView(allowNonWifiCachingBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams playbackCardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        playbackCardParams.bottomMargin = ViewBuilderFactory.dp(SYSTEM_CARD_GAP_DP);
        form.addView(playbackCard, playbackCardParams);

        LinearLayout lyricsCard = ViewBuilderFactory.buildSettingsCard(activity, AppStrings.t(activity, "lyrics_api"), R.drawable.ic_feather_music);
        // The label is a fixed literal rather than an AppStrings lookup, and the button is
        // returned in Result.
        Button lyricsApiButton = UiFactory.button(activity, "VKeys (vkeys.cn)");
        ViewBuilderFactory.styleSettingsCardButton(lyricsApiButton, 0xFFEA580C, 0xFFFFF7ED, 0xFFFED7AA);
        lyricsApiButton.setOnClickListener(v -> activity.showLyricsApiDialog());
        lyricsCard.addView(lyricsApiButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams lyricsApiCardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lyricsApiCardParams.bottomMargin = ViewBuilderFactory.dp(SYSTEM_CARD_GAP_DP);
        form.addView(lyricsCard, lyricsApiCardParams);

        LinearLayout qqMusicCard = ViewBuilderFactory.buildSettingsCard(activity, AppStrings.t(activity, "qq_music"), R.drawable.ic_feather_music);
        TextView qqMusicStatusText = new TextView(activity);
        // The status is computed once, here. This text view is not part of Result, so later cookie
        // or UIN changes are not reflected through it.
        String qqUin = activity.qqMusicUin();
        // There are three cases. An empty cookie gives the "unset" string. A non-empty cookie with
        // a null or empty UIN gives the "cookie only" string. Otherwise a literal Chinese or
        // English label is followed by the UIN, so in English UIN 12345 ends in ": 12345".
        // qqMusicCookie() is dereferenced without a null check, so it must return non-null; the
        // UIN, by contrast, is checked.
        qqMusicStatusText.setText(activity.qqMusicCookie().isEmpty()
                ? AppStrings.t(activity, "qq_music_unset")
                : (qqUin == null || qqUin.isEmpty()
                ? AppStrings.t(activity, "qq_music_cookie_only")
                : (AppStrings.isChinese(activity) ? "已设置 QQ 号：" + qqUin : "QQ number set: " + qqUin)));
        qqMusicStatusText.setTextColor(0xFF475569);
        qqMusicStatusText.setTextSize(13);
        qqMusicStatusText.setPadding(0, ViewBuilderFactory.dp(4), 0, ViewBuilderFactory.dp(8));
        qqMusicCard.addView(qqMusicStatusText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button qqMusicApiButton = UiFactory.button(activity, AppStrings.t(activity, "qq_music_config"));
        ViewBuilderFactory.styleSettingsCardButton(qqMusicApiButton, 0xFFDB2777, 0xFFFDF2F8, 0xFFFBCFE8);
        qqMusicApiButton.setOnClickListener(v -> activity.showQQMusicApiDialog());
        qqMusicCard.addView(qqMusicApiButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams qqMusicCardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        qqMusicCardParams.bottomMargin = ViewBuilderFactory.dp(SYSTEM_CARD_GAP_DP);
        form.addView(qqMusicCard, qqMusicCardParams);

        LinearLayout aboutCard = ViewBuilderFactory.buildSettingsCard(activity, AppStrings.t(activity, "about"), R.drawable.ic_feather_download);
        Button updateButton = UiFactory.button(activity, AppStrings.t(activity, "check_updates"));
        ViewBuilderFactory.styleSettingsCardButton(updateButton, 0xFFEA580C, 0xFFFFF7ED, 0xFFFED7AA);
        // A tap runs the update check, while a long press opens the log viewer.
        updateButton.setOnClickListener(v -> UpdateChecker.checkForUpdate(activity));
        updateButton.setOnLongClickListener(v -> {
            LogDialogFactory.showLogViewerDialog(activity);
            // Returning true marks the long press as handled, so lifting the finger does not also
            // fire the update-check click.
            return true;
        });
        aboutCard.addView(updateButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams aboutCardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        aboutCardParams.bottomMargin = ViewBuilderFactory.dp(SYSTEM_CARD_GAP_DP);
        form.addView(aboutCard, aboutCardParams);

        // The argument order must match the Result constructor. page and serverListContainer are
        // both LinearLayout, and the two Buttons share a type, so a swap would still compile.
        return new Result(systemPage, scroll, serverListContainer, cacheText, allowNonWifiCachingBox, lyricsApiButton, qqMusicApiButton);
    }

    /**
     * Holds the views that build hands back. The fields are final and package-private, and each is
     * assigned once in the constructor.
     */
    static final class Result {
        final LinearLayout page;
        /**
         * This is the ScrollView nested in the header layer, not the page root.
         */
        final ScrollView scrollView;
        final LinearLayout serverListContainer;
        final TextView cacheText;
        final CheckBox allowNonWifiCachingBox;
        final Button lyricsApiBtn;
        final Button qqMusicApiBtn;

        Result(LinearLayout page, ScrollView scrollView, LinearLayout serverListContainer,
               TextView cacheText, CheckBox allowNonWifiCachingBox,
               Button lyricsApiBtn, Button qqMusicApiBtn) {
            this.page = page;
            this.scrollView = scrollView;
            this.serverListContainer = serverListContainer;
            this.cacheText = cacheText;
            this.allowNonWifiCachingBox = allowNonWifiCachingBox;
            this.lyricsApiBtn = lyricsApiBtn;
            this.qqMusicApiBtn = qqMusicApiBtn;
        }
    }
}
