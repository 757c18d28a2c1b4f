/*
 * Builds and styles the app's Android views in code. The color constants feed a set of
 * GradientDrawable factories, and the style and build methods install those drawables as
 * backgrounds and then set elevation, padding and text. The style methods change a view passed in
 * and return early on null. The build methods create a new view tree from a Context and return its
 * root for the caller to attach. Many of them route through cacheStaticLayer, and every size goes
 * through dp, which scales by the system display density. The nested final classes hold a row's
 * child views or its text.
 */
package com.miretor.navidrome;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class ViewBuilderFactory {
    /**
     * Colors are ARGB ints with alpha in the top byte, so COLOR_CARD_STROKE is partly transparent
     * while the other constants here are opaque. COLOR_TEXT_MUTED, COLOR_TEXT_SECONDARY and
     * COLOR_ICON_UNIFIED share one value but are separate fields, so changing one leaves the
     * others as they are.
     */
    static final int COLOR_PAGE_BG = 0xFFF6F8FC;
    static final int COLOR_SUBSURFACE_BG = 0xFFF8FAFD;
    static final int COLOR_CARD_BG = 0xFFFFFFFF;
    static final int COLOR_CARD_STROKE = 0x2494A3B8;
    static final int COLOR_PRIMARY = 0xFFFB923C;
    static final int COLOR_PRIMARY_SOFT = 0xFFEFF6FF;
    static final int COLOR_PRIMARY_DARK = 0xFFEA580C;
    static final int COLOR_TEXT_PRIMARY = 0xFF0F172A;
    static final int COLOR_TEXT_MUTED = 0xFF64748B;
    static final int COLOR_TEXT_SECONDARY = 0xFF64748B;
    static final int COLOR_TEXT_DISABLED = 0xFFCBD5E1;
    static final int COLOR_ICON_UNIFIED = 0xFF64748B;
    static final int COLOR_SUCCESS = 0xFF10B981;
    static final int COLOR_WARNING = 0xFFF59E0B;
    static final int COLOR_DANGER = 0xFFEF4444;

    /**
     * Each call returns a new drawable, so a caller can change it without affecting other views.
     * The corner radius is 22dp and the stroke is 1dp.
     */
    static GradientDrawable createRoundedCard(int fillColor, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(dp(22));
        drawable.setStroke(dp(1), strokeColor);
        return drawable;
    }

    /**
     * The fill runs diagonally from startColor at the top-left to endColor at the bottom-right,
     * with the same corners and stroke as createRoundedCard.
     */
    static GradientDrawable createGradientCard(int startColor, int endColor, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{startColor, endColor}
        );
        drawable.setCornerRadius(dp(22));
        drawable.setStroke(dp(1), strokeColor);
        return drawable;
    }

    /**
     * A 999dp radius is far larger than half the height of any control built here.
     * GradientDrawable limits the radius to the shape's size, so the short ends become
     * semicircles.
     */
    static GradientDrawable createPillDrawable(int fillColor, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(dp(999));
        drawable.setStroke(dp(1), strokeColor);
        return drawable;
    }

    /**
     * Three layers are drawn in array order: a translucent white base with an opaque white rim,
     * then a highlight fading downward from the top, then a glow fading upward from the bottom.
     */
    static Drawable createFrostedGlassCard() {
        int radius = dp(22);
        GradientDrawable base = new GradientDrawable();
        base.setColor(0x55FFFFFF);
        base.setCornerRadius(radius);
        base.setStroke(dp(1), 0xFFFFFFFF);

        GradientDrawable top = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xE0FFFFFF, 0x00FFFFFF}
        );
        top.setCornerRadius(radius);

        GradientDrawable bottom = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0x80FFFFFF, 0x00FFFFFF}
        );
        bottom.setCornerRadius(radius);

        // The InsetDrawable wrappers have zero insets, so both gradients fill the same bounds as
        // the base.
        return new LayerDrawable(new Drawable[]{
                base,
                new InsetDrawable(top, 0, 0, 0, 0),
                new InsetDrawable(bottom, 0, 0, 0, 0)
        });
    }

    /**
     * Has the same three-layer structure as createFrostedGlassCard, with a smaller 18dp radius and
     * lower alphas. Here the gradients are added without InsetDrawable wrappers.
     */
    static Drawable createFrostedGlassStatusBar() {
        int radius = dp(18);
        GradientDrawable base = new GradientDrawable();
        base.setColor(0x36FFFFFF);
        base.setCornerRadius(radius);
        base.setStroke(dp(1), 0xAAFFFFFF);

        GradientDrawable top = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xA6FFFFFF, 0x00FFFFFF}
        );
        top.setCornerRadius(radius);

        GradientDrawable bottom = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0x38FFFFFF, 0x00FFFFFF}
        );
        bottom.setCornerRadius(radius);

        return new LayerDrawable(new Drawable[]{base, top, bottom});
    }

    /**
     * Four color stops are spread evenly from top to bottom. There is no corner radius or stroke,
     * so the drawable suits a full-screen background.
     */
    static Drawable createFrostedGlassPageBackground() {
        return new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFFCEFD3,
                        0xFFF8DEB0,
                        0xFFF1C68A,
                        0xFFE9A96A}
        );
    }

    /**
     * This is the pill-shaped form of createGradientCard: it uses the same top-left to
     * bottom-right fill with the 999dp clamped radius.
     */
    static GradientDrawable createGradientPill(int startColor, int endColor, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{startColor, endColor}
        );
        drawable.setCornerRadius(dp(999));
        drawable.setStroke(dp(1), strokeColor);
        return drawable;
    }

    /**
     * Replaces any existing background with a flat color; a null view is ignored.
     */
    static void applyPageBackground(View rootView) {
        if (rootView != null) {
            rootView.setBackgroundColor(COLOR_PAGE_BG);
        }
    }

    /**
     * Resetting translationZ and removing the StateListAnimator keeps the 3dp shadow fixed instead
     * of letting a default press animation raise it. The layer is cached only after the background
     * is in place.
     */
    static void styleFloatingCard(View view) {
        if (view == null) return;
        view.setBackground(createGradientCard(COLOR_CARD_BG, COLOR_SUBSURFACE_BG, COLOR_CARD_STROKE));
        view.setElevation(dp(3));
        view.setTranslationZ(0f);
        view.setStateListAnimator(null);
        cacheStaticLayer(view);
    }

    /**
     * Runs the gradient the other way round from styleFloatingCard, from the subsurface color to
     * white, and uses a lower 2dp elevation.
     */
    static void styleFloatingBar(View view) {
        if (view == null) return;
        view.setBackground(createGradientCard(COLOR_SUBSURFACE_BG, COLOR_CARD_BG, COLOR_CARD_STROKE));
        view.setElevation(dp(2));
        view.setTranslationZ(0f);
        view.setStateListAnimator(null);
        cacheStaticLayer(view);
    }

    /**
     * Elevation is zero because the frosted card is translucent and draws no shadow of its own.
     */
    static void stylePlayerLikeCard(View view) {
        if (view == null) return;
        view.setBackground(createFrostedGlassCard());
        view.setElevation(0f);
        view.setTranslationZ(0f);
        view.setStateListAnimator(null);
        cacheStaticLayer(view);
    }

    static void stylePrimaryButton(Button button) {
        if (button == null) return;
        button.setAllCaps(false);
        button.setTextColor(COLOR_PRIMARY_DARK);
        button.setTextSize(12f);
        // Both TextView's and View's minimum height are set, which overrides any larger minimum
        // inherited from the Button style.
        button.setMinHeight(dp(32));
        button.setMinimumHeight(dp(32));
        button.setPadding(dp(12), dp(6), dp(12), dp(6));
        // applySoftButtonShadow already caches a layer. The background set after it is followed by
        // a second cacheStaticLayer call.
        applySoftButtonShadow(button);
        button.setIncludeFontPadding(false);
        button.setBackground(createPillDrawable(COLOR_PRIMARY_SOFT, 0xFFD7E3F4));
        cacheStaticLayer(button);
    }

    /**
     * The total Z height is elevation plus translationZ, so the shadow is 2dp. For example, at a
     * density of 2.0 that is 2px + 2px = 4px. Removing the StateListAnimator stops Button's
     * default press elevation from replacing these values.
     */
    static void applySoftButtonShadow(View view) {
        if (view == null) return;
        float shadowPx = dp(1);
        view.setElevation(shadowPx);
        view.setTranslationZ(shadowPx);
        view.setStateListAnimator(null);
        cacheStaticLayer(view);
    }

    /**
     * Clears any compound drawables and their padding, so the chip shows text only. Horizontal
     * padding is 10dp on the left and 12dp on the right.
     */
    static void styleModernChipButton(Button button, int iconRes, int textColor, int fillColor, int strokeColor) {
        if (button == null) return;
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(11.2f);
        button.setMaxLines(1);
        button.setMinHeight(dp(32));
        button.setMinimumHeight(dp(32));
        button.setPadding(dp(10), dp(5), dp(12), dp(5));
        button.setIncludeFontPadding(false);
        applySoftButtonShadow(button);
        button.setTextColor(textColor);
        button.setBackground(createPillDrawable(fillColor, strokeColor));
        button.setCompoundDrawablePadding(0);
        button.setCompoundDrawables(null, null, null, null);
        cacheStaticLayer(button);
    }

    /**
     * The tab shows only a top icon: the text is empty and the label goes to the content
     * description, where accessibility services read it. The icon tint starts at the inactive
     * color that updateBottomNavTab also uses.
     */
    static Button buildBottomNavTab(Context context, int iconRes, String label) {
        Button button = new Button(context);
        button.setAllCaps(false);
        button.setBackground(createRoundedCard(Color.TRANSPARENT, Color.TRANSPARENT));
        button.setText("");
        button.setContentDescription(label);
        button.setGravity(Gravity.CENTER);
        button.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
        button.setCompoundDrawablePadding(0);
        button.setPadding(dp(6), dp(6), dp(6), dp(6));
        button.setIncludeFontPadding(false);
        button.setMinHeight(dp(36));
        button.setMinimumHeight(dp(36));
        button.setTextColor(COLOR_TEXT_SECONDARY);
        button.setTypeface(button.getTypeface(), Typeface.BOLD);
        button.setCompoundDrawableTintList(ColorStateList.valueOf(COLOR_TEXT_SECONDARY));
        return button;
    }

    /**
     * An active tab gets the dark primary tint, full opacity and a translucent pill. An inactive
     * tab gets the muted tint, 0.68 alpha and a transparent rounded card. Each call builds a new
     * background drawable.
     */
    static void updateBottomNavTab(Button button, boolean active) {
        if (button == null) return;
        int tint = active ? COLOR_PRIMARY_DARK : COLOR_TEXT_SECONDARY;
        button.setCompoundDrawableTintList(ColorStateList.valueOf(tint));
        button.setAlpha(active ? 1f : 0.68f);
        button.setBackground(active
                ? createPillDrawable(0x142563EB, 0x262563EB)
                : createRoundedCard(Color.TRANSPARENT, Color.TRANSPARENT));
    }

    static View buildHomeHeroCard(Context context, Song lastPlayed, View.OnClickListener onClickListener) {
        FrameLayout card = new FrameLayout(context);
        card.setBackground(createRoundedCard(0xFFF7F1E9, 0xFFE7D8C8));
        card.setElevation(dp(4));
        cacheStaticLayer(card);
        // setOnClickListener below makes the card clickable again when a listener is given. With a
        // null listener the card stays non-clickable.
        card.setClickable(false);
        card.setFocusable(false);
        card.setStateListAnimator(null);
        // Clipping to the outline crops the full-bleed image to the background's rounded corners.
        card.setClipToOutline(true);
        if (onClickListener != null) {
            card.setOnClickListener(onClickListener);
        }

        // FrameLayout draws children in the order they are added: the image, then two faint tint
        // overlays, then the text column on top.
        ImageView bg = new ImageView(context);
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bg.setImageResource(R.drawable.home_hero_bg);
        card.addView(bg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View imageTone = new View(context);
        imageTone.setBackgroundColor(0x18FFFDF8);
        card.addView(imageTone, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View scrim = new View(context);
        scrim.setBackgroundColor(0x12FFF8F0);
        card.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout content = UiFactory.vertical(context);
        content.setPadding(dp(18), dp(18), dp(18), dp(18));
        content.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams contentLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The 104dp end margin keeps the text off the right side of the card, so that part of the
        // image stays uncovered.
        contentLp.rightMargin = dp(104);
        card.addView(content, contentLp);

        TextView title = new TextView(context);
        // A null lastPlayed shows the app name and the hero_subtitle string. Otherwise the title
        // is the song title.
        title.setText(lastPlayed == null ? context.getString(R.string.app_name) : lastPlayed.title);
        title.setTextColor(0xFF111827);
        title.setTextSize(24f);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setPadding(0, dp(2), 0, dp(4));
        title.setMaxLines(2);
        title.setMaxWidth(dp(300));
        title.setEllipsize(TextUtils.TruncateAt.END);
        content.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView subtitle = new TextView(context);
        // Missing metadata becomes an empty string. For example, artist "A" with album null gives
        // "A · ".
        subtitle.setText(lastPlayed == null
                ? AppStrings.t(context, "hero_subtitle")
                : safeText(lastPlayed.artist) + " · " + safeText(lastPlayed.album));
        subtitle.setTextColor(0xFF4B5563);
        subtitle.setTextSize(14f);
        subtitle.setLineSpacing(0f, 1.08f);
        subtitle.setSingleLine(false);
        subtitle.setMaxLines(3);
        subtitle.setMaxWidth(dp(300));
        subtitle.setEllipsize(null);
        content.addView(subtitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The action pill is added only when a listener exists, and its text depends on whether a
        // last-played song is present.
        if (onClickListener != null) {
            TextView action = new TextView(context);
            action.setText(lastPlayed == null ? "Tap to browse" : "Open player");
            action.setTextColor(0xFF374151);
            action.setTextSize(13f);
            action.setPadding(dp(12), dp(6), dp(12), dp(6));
            action.setBackground(createPillDrawable(0x99FFFFFF, 0x33D8C7B8));
            LinearLayout.LayoutParams actionLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            actionLp.topMargin = dp(10);
            content.addView(action, actionLp);
        }
        return card;
    }

    /**
     * Each tile gets its own frosted card and no shadow. The icon is tinted with tintIcon and
     * shown at 22dp, and titles and subtitles are cut with an ellipsis after one and two lines.
     */
    static View buildHomeTile(Context context, int iconRes, String title, String subtitle, int tintBase, int tintIcon, View.OnClickListener onClickListener) {
        LinearLayout tile = UiFactory.vertical(context);
        tile.setPadding(dp(14), dp(14), dp(14), dp(14));
        tile.setBackground(createFrostedGlassCard());
        tile.setElevation(0f);
        tile.setClickable(true);
        tile.setFocusable(true);
        tile.setStateListAnimator(null);
        tile.setOnClickListener(onClickListener);

        ImageView icon = new ImageView(context);
        icon.setImageResource(iconRes);
        icon.setColorFilter(tintIcon);
        tile.addView(icon, new LinearLayout.LayoutParams(dp(22), dp(22)));

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(0xFF111827);
        titleView.setTextSize(18f);
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        titleView.setPadding(0, dp(12), 0, dp(2));
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        tile.addView(titleView);

        TextView subtitleView = new TextView(context);
        subtitleView.setText(subtitle);
        subtitleView.setTextColor(0xFF6B7280);
        subtitleView.setTextSize(12f);
        subtitleView.setMaxLines(2);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        tile.addView(subtitleView);
        return tile;
    }

    /**
     * Returns a card holding only the header. Callers add further rows beneath it. Child clipping
     * is turned off so the shadows of buttons added later are not cut at the card's padding or
     * edges.
     */
    static LinearLayout buildSettingsCard(Context context, String title, int iconRes) {
        LinearLayout card = UiFactory.vertical(context);
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        stylePlayerLikeCard(card);
        card.setClipChildren(false);
        card.setClipToPadding(false);

        LinearLayout header = UiFactory.horizontal(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(0, 0, 0, dp(8));

        FrameLayout iconWrap = new FrameLayout(context);
        iconWrap.setBackground(createRoundedCard(0xFFF1F5F9, 0xFFD7E1EC));
        cacheStaticLayer(iconWrap);
        LinearLayout.LayoutParams iconWrapLp = new LinearLayout.LayoutParams(dp(34), dp(34));
        iconWrapLp.rightMargin = dp(10);
        ImageView icon = new ImageView(context);
        icon.setImageResource(iconRes);
        icon.setColorFilter(0xFF334155);
        // The 18dp icon sits centered inside a 34dp rounded square, which leaves an 8dp margin on
        // each side.
        iconWrap.addView(icon, new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER));
        header.addView(iconWrap, iconWrapLp);

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(0xFF111827);
        titleView.setTextSize(16f);
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        titleView.setPadding(0, 0, 0, 0);
        header.addView(titleView);

        card.addView(header);
        return card;
    }

    /**
     * Unlike stylePrimaryButton, this method caches the layer only through applySoftButtonShadow,
     * which runs before the pill background is set.
     */
    static void styleSettingsCardButton(Button button, int textColor, int fillColor, int strokeColor) {
        if (button == null) return;
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(12f);
        button.setMaxLines(1);
        button.setLineSpacing(0f, 1f);
        button.setMinHeight(dp(32));
        button.setMinimumHeight(dp(32));
        button.setPadding(dp(12), dp(6), dp(12), dp(6));
        applySoftButtonShadow(button);
        button.setIncludeFontPadding(false);
        button.setTextColor(textColor);
        button.setBackground(createPillDrawable(fillColor, strokeColor));
    }

    /**
     * Vertical padding is zero, so the 38dp minimum height and center gravity set the text
     * position.
     */
    static void styleSheetFooterButton(Button button, int textColor, int fillColor, int strokeColor) {
        if (button == null) return;
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(12f);
        button.setMaxLines(1);
        button.setLineSpacing(0f, 1f);
        button.setMinHeight(dp(38));
        button.setMinimumHeight(dp(38));
        button.setPadding(dp(16), 0, dp(16), 0);
        applySoftButtonShadow(button);
        button.setIncludeFontPadding(false);
        button.setTextColor(textColor);
        button.setBackground(createPillDrawable(fillColor, strokeColor));
    }

    /**
     * Gives the input a white rounded card with a pale stroke, and muted hint text that differs
     * from the dark input text.
     */
    static void styleSheetInput(EditText input) {
        if (input == null) return;
        input.setTextSize(12f);
        input.setIncludeFontPadding(false);
        input.setPadding(dp(12), dp(10), dp(12), dp(10));
        input.setHintTextColor(0xFF64748B);
        input.setTextColor(0xFF0F172A);
        input.setBackground(createRoundedCard(0xFFFFFFFF, 0xFFD7E1EC));
    }

    /**
     * A horizontal row holding the icon, a text column and an arrow. The column has zero width and
     * weight 1, so it takes whatever space the two fixed-size icons leave.
     */
    static View buildHomeDiscoveryCard(Context context, View.OnClickListener onClickListener) {
        LinearLayout card = UiFactory.horizontal(context);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.setBackground(createGradientCard(0xFF312E81, 0xFF0EA5E9, 0xFF60A5FA));
        card.setElevation(dp(3));
        cacheStaticLayer(card);
        card.setClickable(true);
        card.setFocusable(true);
        card.setStateListAnimator(null);
        card.setOnClickListener(onClickListener);

        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.ic_feather_headphones);
        icon.setColorFilter(0xFFFFFFFF);
        card.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));

        LinearLayout textCol = UiFactory.vertical(context);
        LinearLayout.LayoutParams textColLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        textColLp.setMarginStart(dp(12));

        TextView titleView = new TextView(context);
        titleView.setText(AppStrings.t(context, "discovery"));
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTextSize(18f);
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);

        TextView subtitleView = new TextView(context);
        subtitleView.setText(AppStrings.t(context, "discovery_subtitle"));
        subtitleView.setTextColor(0xFFE0F2FE);
        subtitleView.setTextSize(12f);
        subtitleView.setMaxLines(2);

        textCol.addView(titleView);
        textCol.addView(subtitleView);
        card.addView(textCol, textColLp);

        ImageView arrow = new ImageView(context);
        arrow.setImageResource(R.drawable.ic_feather_skip_forward);
        arrow.setColorFilter(0xFFFFFFFF);
        card.addView(arrow, new LinearLayout.LayoutParams(dp(20), dp(20)));
        return card;
    }

    /**
     * Maps null to an empty string and returns any other input unchanged.
     */
    private static String safeText(String input) {
        return input == null ? "" : (input.isEmpty() ? "" : input);
    }

    /**
     * Uses the system display density rather than a Context's density. For example, at a density
     * of 2.75, dp(22) gives 22 × 2.75 + 0.5 = 61.0, which truncates to 61px. The +0.5 rounds to
     * the nearest pixel for non-negative values.
     */
    static int dp(int value) {
        float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (value * scale + 0.5f);
    }

    /**
     * Builds the chip from UiFactory.ellipsized and then applies the pill background and its own
     * padding and text styling.
     */
    static TextView buildStatusChip(Context context, String text, int fillColor, int strokeColor, int textColor) {
        TextView chip = UiFactory.ellipsized(context, text);
        chip.setTextColor(textColor);
        chip.setTextSize(12f);
        chip.setPadding(dp(10), dp(6), dp(10), dp(6));
        chip.setBackground(createPillDrawable(fillColor, strokeColor));
        return chip;
    }

    /**
     * Renders the view through a hardware layer, so it is redrawn from that layer until it is
     * invalidated.
     */
    static void cacheStaticLayer(View view) {
        if (view == null) return;
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    /**
     * Holds one song row's child views so that rebinding can reuse them without looking them up
     * again.
     */
    static final class SongRowHolder {
        final LinearLayout root;
        final View cachedDot;
        final TextView title;
        final TextView subtitle;
        final ImageButton favorite;
        final ImageButton more;
        /**
         * Starts at -1, before any position has been stored.
         */
        int boundPosition = -1;

        SongRowHolder(LinearLayout root, View cachedDot, TextView title, TextView subtitle, ImageButton favorite, ImageButton more) {
            this.root = root;
            this.cachedDot = cachedDot;
            this.title = title;
            this.subtitle = subtitle;
            this.favorite = favorite;
            this.more = more;
        }
    }

    static final class FlatRowHolder {
        final LinearLayout root;
        final TextView title;
        final TextView subtitle;

        FlatRowHolder(LinearLayout root, TextView title, TextView subtitle) {
            this.root = root;
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    /**
     * Holds one playlist row's child views, including the framed icon.
     */
    static final class PlaylistRowHolder {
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

    /**
     * Uses CharSequence, so the row text can carry styled spans as well as plain strings.
     */
    static final class RowTextParts {
        final CharSequence title;
        final CharSequence subtitle;

        RowTextParts(CharSequence title, CharSequence subtitle) {
            this.title = title;
            this.subtitle = subtitle;
        }
    }
}
