/*
 * Builds a sheet that lists recent in-app log lines, with buttons to refresh the list, copy every
 * entry to the clipboard and clear the log. A single ArrayAdapter backs the list, and the
 * refreshList runnable is the only code that reloads it from AppLog. That runnable runs once when
 * the sheet is built, on Refresh, and after Clear, so the list shows only what was current at
 * those moments. Copy reads AppLog directly, not the adapter, so it picks up entries logged since
 * the last refresh.
 */
package com.miretor.navidrome;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

final class LogDialogFactory {
    static void showLogViewerDialog(MainActivity activity) {
        Dialog dialog = new Dialog(activity);
        LinearLayout content = activity.createPlainSheet(dialog, "Logs");
        content.setPadding(ViewBuilderFactory.dp(18), ViewBuilderFactory.dp(14), ViewBuilderFactory.dp(18),
                ViewBuilderFactory.dp(12));

        LinearLayout actionRow = UiFactory.horizontal(activity);
        actionRow.setGravity(Gravity.CENTER_VERTICAL);
        actionRow.setPadding(0, 0, 0, ViewBuilderFactory.dp(10));
        Button refresh = UiFactory.button(activity, "Refresh");
        refresh.setAllCaps(false);
        refresh.setTextSize(12.5f);
        refresh.setTextColor(0xffea580c);
        refresh.setBackground(ViewBuilderFactory.createPillDrawable(0xfffff7ed, 0xfffed7aa));
        // All three buttons have width 0 and weight 1, so they split the row evenly. Only the
        // second and third get a left margin, which puts the gaps between buttons and none at the
        // row's edges.
        actionRow.addView(refresh, new LinearLayout.LayoutParams(0, ViewBuilderFactory.dp(34), 1f));
        Button copy = UiFactory.button(activity, "Copy all");
        copy.setAllCaps(false);
        copy.setTextSize(12.5f);
        copy.setTextColor(0xffea580c);
        copy.setBackground(ViewBuilderFactory.createPillDrawable(0xfffff7ed, 0xfffed7aa));
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, ViewBuilderFactory.dp(34), 1f);
        copyParams.leftMargin = ViewBuilderFactory.dp(8);
        actionRow.addView(copy, copyParams);
        Button clear = UiFactory.button(activity, "Clear");
        clear.setAllCaps(false);
        clear.setTextSize(12.5f);
        clear.setTextColor(0xffdc2626);
        clear.setBackground(ViewBuilderFactory.createPillDrawable(0xfffee2e2, 0xfffca5a5));
        LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(0, ViewBuilderFactory.dp(34), 1f);
        clearParams.leftMargin = ViewBuilderFactory.dp(8);
        actionRow.addView(clear, clearParams);
        content.addView(actionRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ListView logList = new ListView(activity);
        logList.setDivider(new ColorDrawable(0xffe5e7eb));
        logList.setDividerHeight(1);
        logList.setVerticalScrollBarEnabled(true);
        logList.setSelector(android.R.color.transparent);
        // The list gets a fixed 420dp height and scrolls inside it, so a long log does not push
        // the Close footer off the sheet.
        content.addView(logList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewBuilderFactory.dp(420)));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
        logList.setAdapter(adapter);

        Runnable refreshList = () -> {
            adapter.clear();
            List<String> entries = AppLog.recentEntries();
            // When the log is empty, a single placeholder row is shown instead of a blank list.
            // That placeholder counts as an adapter item, so the scroll step below still selects
            // it.
            if (entries.isEmpty()) adapter.add("No logs yet");
            else adapter.addAll(entries);
            adapter.notifyDataSetChanged();
            // Scroll to the newest entry once the list has laid out.
            logList.post(() -> {
                // Selecting index count - 1 jumps to the bottom, where the newest entry is. The
                // isEmpty guard prevents selecting -1.
                if (!adapter.isEmpty()) logList.setSelection(adapter.getCount() - 1);
            });
        };

        refresh.setOnClickListener(v -> refreshList.run());
        copy.setOnClickListener(v -> {
            List<String> entries = AppLog.recentEntries();
            StringBuilder text = new StringBuilder();
            // Entries are joined with a newline between them and no trailing newline. An empty log
            // copies an empty string, not the placeholder text.
            for (int i = 0; i < entries.size(); i++) {
                if (i > 0) text.append('\n');
                text.append(entries.get(i));
            }
            ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // If the clipboard service is unavailable, nothing is copied and no toast appears.
            if (manager != null) {
                manager.setPrimaryClip(ClipData.newPlainText("PangThunder logs", text.toString()));
                activity.toast("Logs copied");
            }
        });
        clear.setOnClickListener(v -> {
            AppLog.clear();
            // The list is reloaded right after clearing so that it shows the placeholder rather
            // than stale lines.
            refreshList.run();
            activity.toast("Logs cleared");
        });

        refreshList.run();
        // The footer is added after the list so that Close sits below it.
        content.addView(activity.buildPlainSheetFooter("Close", v -> dialog.dismiss()));
    }

}
