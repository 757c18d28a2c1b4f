/*
 * Static helpers that each return one newly created, commonly configured widget. None of them keep
 * state or attach the view to a parent, so the caller adds each result itself. divider and input
 * set LinearLayout params up front, which lets them go straight into a LinearLayout parent.
 */
package com.miretor.navidrome;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class UiFactory {
    private UiFactory() {
    }

    /**
     * height is used as raw pixels, so pass a dp-converted value such as ViewBuilderFactory.dp(1)
     * for a density-independent line.
     */
    static View divider(Context context, int color, int height) {
        View divider = new View(context);
        divider.setBackgroundColor(color);
        divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return divider;
    }

    /**
     * The same raw-pixel rule applies to height. Single-line mode keeps Enter from inserting line
     * breaks.
     */
    static EditText input(Context context, String hint, int height) {
        EditText editText = new EditText(context);
        editText.setHint(hint);
        editText.setSingleLine(true);
        editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return editText;
    }

    static Button button(Context context, String text) {
        Button button = new Button(context);
        button.setText(text);
        // Turns off all-caps so the label shows exactly as passed.
        button.setAllCaps(false);
        return button;
    }

    static ImageButton iconButton(Context context, int iconRes, String contentDescription) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(iconRes);
        button.setContentDescription(contentDescription);
        // The transparent background replaces the button's default one, leaving only the icon.
        // CENTER_INSIDE scales a large icon down to fit without cropping it.
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return button;
    }

    /**
     * setTextSize(float) reads textSizeSp in sp units.
     */
    static TextView title(Context context, String text, float textSizeSp, int gravity, int backgroundColor) {
        TextView title = new TextView(context);
        title.setText(text);
        title.setTextSize(textSizeSp);
        title.setGravity(gravity);
        title.setBackgroundColor(backgroundColor);
        return title;
    }

    static TextView ellipsized(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    static LinearLayout vertical(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    static LinearLayout horizontal(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    static TextView centeredText(Context context, String text, float sizeSp) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setGravity(Gravity.CENTER);
        return view;
    }
}
