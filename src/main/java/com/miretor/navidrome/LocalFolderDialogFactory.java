/*
 * Builds the settings sheet for one local folder. The sheet holds a summary line, an editable
 * name, a lyrics-fetch checkbox and a row of three equal-width buttons. The buttons hand control
 * back to the activity. Delete and rescan act on the folder by its list index, while save passes
 * the folder object it was opened with together with the edited values. Nothing is stored here;
 * each button's activity call does the work.
 */
package com.miretor.navidrome;

import android.app.Dialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

final class LocalFolderDialogFactory {
    static void show(MainActivity activity, int index, LocalFolder folder) {
        // Returns without building a dialog when the activity or folder is null.
        if (activity == null || folder == null) {
            return;
        }
        Dialog dialog = new Dialog(activity);
        // Uses the "folder_settings" text only for a blank name. LocalFolder's constructor already
        // replaces null or empty names, so this mostly applies to folders built some other way.
        LinearLayout box = activity.createPlainSheet(dialog, folder.name == null || folder.name.isEmpty() ? AppStrings.t(activity, "folder_settings") : folder.name);
        TextView info = new TextView(activity);
        // For example, a folder with 12 songs and fetching on shows "12", a space, the unit text,
        // a spaced middle dot, and then the lyrics-on text.
        info.setText(folder.songCount + " " + AppStrings.t(activity, "songs_unit") + "  ·  " + AppStrings.t(activity, folder.fetchLyrics ? "lyrics_on" : "lyrics_off"));
        info.setTextColor(0xFF6B7280);
        info.setTextSize(12);
        info.setPadding(0, 0, 0, ViewBuilderFactory.dp(12));
        box.addView(info);
        EditText nameInput = UiFactory.input(activity, AppStrings.t(activity, "folder_name"), ViewBuilderFactory.dp(48));
        nameInput.setText(folder.name);
        ViewBuilderFactory.styleSheetInput(nameInput);
        box.addView(nameInput);
        CheckBox fetchLyricsBox = new CheckBox(activity);
        fetchLyricsBox.setText(AppStrings.t(activity, "fetch_lyrics_network"));
        fetchLyricsBox.setChecked(folder.fetchLyrics);
        fetchLyricsBox.setTextColor(0xFF334155);
        fetchLyricsBox.setTextSize(13);
        box.addView(fetchLyricsBox);

        LinearLayout actions = UiFactory.horizontal(activity);
        actions.setPadding(0, ViewBuilderFactory.dp(14), 0, ViewBuilderFactory.dp(10));
        actions.setGravity(Gravity.CENTER_VERTICAL);
        // Each button has width 0 and weight 1 against a sum of 3, so the row splits into thirds.
        // The margins of 6, 3+3 and 6 dp keep the two gaps equal.
        actions.setWeightSum(3);
        // Lets the buttons draw past the row's bounds and padding without being cut off.
        actions.setClipChildren(false);
        actions.setClipToPadding(false);

        Button delete = UiFactory.button(activity, AppStrings.t(activity, "delete"));
        activity.styleCompactFolderButton(delete, 0xFFB91C1C, 0xFFFEF7F7, 0xFFF7E2E2);
        // Delete and rescan close the sheet before acting, and they use the index captured when
        // the sheet opened.
        delete.setOnClickListener(v -> {
            dialog.dismiss();
            activity.confirmDeleteLocalFolder(index);
        });
        LinearLayout.LayoutParams deleteLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        deleteLp.rightMargin = ViewBuilderFactory.dp(6);
        actions.addView(delete, deleteLp);

        Button rescan = UiFactory.button(activity, AppStrings.t(activity, "rescan"));
        activity.styleCompactFolderButton(rescan, 0xFF475569, 0xFFFAFBFC, 0xFFE8EDF3);
        rescan.setOnClickListener(v -> {
            dialog.dismiss();
            activity.rescanLocalFolder(index);
        });
        LinearLayout.LayoutParams rescanLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        rescanLp.leftMargin = ViewBuilderFactory.dp(3);
        rescanLp.rightMargin = ViewBuilderFactory.dp(3);
        actions.addView(rescan, rescanLp);

        Button save = UiFactory.button(activity, AppStrings.t(activity, "save"));
        activity.styleCompactFolderButton(save, 0xFFEA580C, 0xFFFFF7ED, 0xFFFED7AA);
        save.setOnClickListener(v -> {
            // Passes the raw input text and checkbox state without trimming or checking them, then
            // closes the sheet.
            activity.applyLocalFolderSettings(folder, nameInput.getText().toString(), fetchLyricsBox.isChecked());
            dialog.dismiss();
        });
        LinearLayout.LayoutParams saveLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        saveLp.leftMargin = ViewBuilderFactory.dp(6);
        actions.addView(save, saveLp);
        box.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
