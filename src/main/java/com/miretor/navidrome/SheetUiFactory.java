/*
 * Builds the bottom-sheet dialogs and their rows. createPlainSheet fills a Dialog with a
 * full-screen frame: a scrim behind and a panel at the bottom holding a grab handle and a title.
 * It shows the dialog and returns the panel, so callers add rows to a sheet that is already on
 * screen. Rows come from buildSheetActionItem (icon plus label) or buildPlainSheetActionItem
 * (label plus optional flag), and buildPlainSheetFooter adds a full-width button. The shorter
 * buildSheetActionItem and createPlainSheet overloads fill in defaults and pass everything to the
 * longest overload.
 */
package com.miretor.navidrome;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class SheetUiFactory {
    /**
     * Icon row that is enabled and not selected: it calls the full builder with enabled true and
     * selected false.
     */
    static View buildSheetActionItem(Context context, int iconRes, String label, int color, View.OnClickListener listener) {
        return buildSheetActionItem(context, iconRes, label, color, true, false, listener);
    }

    /**
     * The extra boolean here is the selected state; enabled is always passed as true.
     */
    static View buildSheetActionItem(Context context, int iconRes, String label, int color, boolean selected, View.OnClickListener listener) {
        return buildSheetActionItem(context, iconRes, label, color, true, selected, listener);
    }

    /**
     * Builds one icon row. When disabled, the row is neither clickable nor focusable, gets no
     * listener, is drawn at alpha 0.45 and uses a muted label color. When selected, the row
     * switches to fixed highlight colors for the card, the icon pill, the icon tint and the label,
     * and the label is bold.
     */
    static View buildSheetActionItem(Context context, int iconRes, String label, int color, boolean enabled, boolean selected, View.OnClickListener listener) {
        LinearLayout item = UiFactory.horizontal(context);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(ViewBuilderFactory.dp(10), ViewBuilderFactory.dp(8), ViewBuilderFactory.dp(10), ViewBuilderFactory.dp(8));
        item.setClickable(enabled);
        item.setFocusable(enabled);
        item.setAlpha(enabled ? 1f : 0.45f);
        item.setBackground(ViewBuilderFactory.createRoundedCard(selected ? 0xFFFFE7C2 : 0xFFFFFFFF, selected ? 0xFFF59E0B : 0xFFD7E1EC));
        item.setElevation(ViewBuilderFactory.dp(1));
        item.setTranslationZ(ViewBuilderFactory.dp(1));
        // Clearing the state list animator stops the framework from animating elevation on press,
        // so the elevation and translationZ set just above stay fixed.
        item.setStateListAnimator(null);
        item.setMinimumHeight(ViewBuilderFactory.dp(46));
        // Not attaching the listener when disabled works together with setClickable(false), so a
        // tap on a disabled row does nothing.
        if (enabled) item.setOnClickListener(listener);
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemParams.bottomMargin = ViewBuilderFactory.dp(8);
        item.setLayoutParams(itemParams);
        FrameLayout iconWrap = new FrameLayout(context);
        iconWrap.setBackground(ViewBuilderFactory.createPillDrawable(selected ? 0xFFFFEDD5 : 0xFFF1F5F9, selected ? 0xFFFED7AA : 0xFFD7E1EC));
        ImageView iconView = new ImageView(context);
        iconView.setImageResource(iconRes);
        // When the row is selected, the fixed highlight tint replaces the caller's color argument.
        iconView.setColorFilter(selected ? 0xFFEA580C : color);
        iconWrap.addView(iconView, new FrameLayout.LayoutParams(ViewBuilderFactory.dp(16), ViewBuilderFactory.dp(16), Gravity.CENTER));
        item.addView(iconWrap, new LinearLayout.LayoutParams(ViewBuilderFactory.dp(30), ViewBuilderFactory.dp(30)));
        TextView labelView = new TextView(context);
        labelView.setText(label);
        // Selected is checked before enabled. A row that is both selected and disabled gets the
        // highlight text color, faded by the 0.45 alpha set on the row.
        labelView.setTextColor(!selected ? (enabled ? 0xFF0F172A : 0xFF94A3B8) : 0xFFEA580C);
        labelView.setTextSize(13f);
        labelView.setTypeface(labelView.getTypeface(), selected ? Typeface.BOLD : Typeface.NORMAL);
        labelView.setPadding(ViewBuilderFactory.dp(12), 0, 0, 0);
        item.addView(labelView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return item;
    }

    /**
     * Plain sheet that the user can dismiss by tapping the scrim or touching outside.
     */
    static LinearLayout createPlainSheet(Context context, Dialog dialog, String title) {
        return createPlainSheet(context, dialog, title, true);
    }

    /**
     * The cancelable flag only controls scrim taps and touches outside the sheet.
     * setCancelable(true) is called in both cases, so the back key can still dismiss the dialog.
     */
    static LinearLayout createPlainSheet(Context context, Dialog dialog, String title, boolean cancelable) {
        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // With clipping off, the panel's elevation shadow is not cut off at the frame's edges.
        root.setClipChildren(false);
        root.setClipToPadding(false);
        View scrim = new View(context);
        scrim.setBackgroundColor(0x3D000000);
        // The scrim fills the whole frame behind the panel, so any tap outside the panel reaches
        // it. When cancelable is false it has no listener and the tap does nothing.
        if (cancelable) scrim.setOnClickListener(v -> dialog.dismiss());
        root.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout panel = UiFactory.vertical(context);
        panel.setPadding(ViewBuilderFactory.dp(16), ViewBuilderFactory.dp(12), ViewBuilderFactory.dp(16), ViewBuilderFactory.dp(18));
        panel.setBackground(ViewBuilderFactory.createGradientCard(0xFFFFFCF7, 0xFFFFF7ED, 0xFFFFFFFF));
        panel.setElevation(ViewBuilderFactory.dp(8));
        // Taps on the panel itself stop here instead of reaching the scrim beneath.
        panel.setClickable(true);
        panel.setClipChildren(false);
        panel.setClipToPadding(false);
        // BOTTOM gravity with margins keeps the panel at the bottom edge. WRAP_CONTENT height lets
        // the panel grow as callers add rows after this method returns.
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        panelParams.leftMargin = ViewBuilderFactory.dp(12);
        panelParams.rightMargin = ViewBuilderFactory.dp(12);
        panelParams.bottomMargin = ViewBuilderFactory.dp(16);
        root.addView(panel, panelParams);

        View handle = new View(context);
        handle.setBackground(ViewBuilderFactory.createPillDrawable(0xFFD6DCE5, 0x00D6DCE5));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(ViewBuilderFactory.dp(44), ViewBuilderFactory.dp(5));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.bottomMargin = ViewBuilderFactory.dp(12);
        panel.addView(handle, handleParams);

        TextView header = new TextView(context);
        header.setText(title);
        header.setTextColor(0xFF0F172A);
        header.setTextSize(18f);
        header.setTypeface(header.getTypeface(), Typeface.BOLD);
        header.setPadding(ViewBuilderFactory.dp(2), 0, 0, ViewBuilderFactory.dp(12));
        panel.addView(header);

        // The window is stretched to fill the screen so the scrim covers everything. Its
        // background is made transparent so no default dialog frame shows around the content.
        dialog.setContentView(root);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(cancelable);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // The dialog is shown before the panel is returned, so callers add their rows to a sheet
        // that is already visible.
        dialog.show();
        return panel;
    }

    /**
     * Text-only row that is always enabled. When selected, it gets the highlight colors and a
     * fixed 72×28 flag pill at its right end.
     */
    static View buildPlainSheetActionItem(Context context, String label, boolean selected, View.OnClickListener listener) {
        LinearLayout item = UiFactory.horizontal(context);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(ViewBuilderFactory.dp(12), ViewBuilderFactory.dp(9), ViewBuilderFactory.dp(12), ViewBuilderFactory.dp(9));
        item.setClickable(true);
        item.setFocusable(true);
        item.setOnClickListener(listener);
        item.setBackground(ViewBuilderFactory.createRoundedCard(selected ? 0xFFFFE7C2 : 0xFFFFFFFF, selected ? 0xFFF59E0B : 0xFFD7E1EC));
        item.setElevation(ViewBuilderFactory.dp(1));
        item.setTranslationZ(ViewBuilderFactory.dp(1));
        item.setStateListAnimator(null);
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemParams.bottomMargin = ViewBuilderFactory.dp(8);
        item.setLayoutParams(itemParams);
        TextView labelView = new TextView(context);
        labelView.setText(label);
        labelView.setTextColor(selected ? 0xFFEA580C : 0xFF0F172A);
        labelView.setTextSize(13f);
        labelView.setTypeface(labelView.getTypeface(), selected ? Typeface.BOLD : Typeface.NORMAL);
        // A width of 0 with weight 1 lets the label take the leftover width, leaving room for the
        // fixed-size flag.
        item.addView(labelView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (selected) {
            TextView flag = new TextView(context);
            flag.setText(AppStrings.t(context, "selected"));
            flag.setTextColor(0xFFEA580C);
            flag.setTextSize(10f);
            flag.setGravity(Gravity.CENTER);
            flag.setBackground(ViewBuilderFactory.createPillDrawable(0xFFFFEDD5, 0xFFFED7AA));
            item.addView(flag, new LinearLayout.LayoutParams(ViewBuilderFactory.dp(72), ViewBuilderFactory.dp(28)));
        }
        return item;
    }

    /**
     * Footer button, usually the last child of a sheet panel. It has a fixed height of 38 and
     * small top and bottom margins.
     */
    static View buildPlainSheetFooter(Context context, String label, View.OnClickListener listener) {
        Button button = UiFactory.button(context, label);
        button.setText(label);
        ViewBuilderFactory.styleSheetFooterButton(button, 0xFF64748B, 0xFFFFFCF7, 0xFFFFFFFF);
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewBuilderFactory.dp(38));
        params.topMargin = ViewBuilderFactory.dp(4);
        params.bottomMargin = ViewBuilderFactory.dp(6);
        button.setLayoutParams(params);
        return button;
    }
}
