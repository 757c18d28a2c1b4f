/*
 * Fills a dialog with one checkbox per source so the user can choose which sources to include, and
 * reports the choice through Listener. The choice is held in two forms: a cleared flag meaning
 * every source is selected (with the set kept empty), or an explicit set of selected sources. Each
 * checkbox listener turns a single toggle into that state. The Select all and Clear all buttons
 * overwrite the state and then re-sync the boxes under a guard flag, so those programmatic changes
 * are not treated as user toggles. Apply passes a fresh set to the listener and dismisses the
 * dialog.
 */
package com.miretor.navidrome;

import android.app.Dialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class SongSourceFilterDialogFactory {
  interface Listener {
    /**
     * When cleared is true every source counts as selected and selection is empty; otherwise
     * selection holds exactly the checked sources.
     */
    void onApply(boolean cleared, Set<String> selection);
  }

  static void show(MainActivity a, List<String> sources, List<String> labels,
                   boolean cleared, Set<String> currentSelection, Listener listener) {
    Dialog d = new Dialog(a);
    LinearLayout sheet = a.createPlainSheet(d, AppStrings.t(a, "filter_sources"));
    sheet.setPadding(ViewBuilderFactory.dp(20), ViewBuilderFactory.dp(12), ViewBuilderFactory.dp(20),
        ViewBuilderFactory.dp(16));
    sheet.setClipChildren(false);
    sheet.setClipToPadding(false);

    // These are one-element arrays so the lambdas below can change them.
    final boolean[] fCleared = {cleared};
    // The caller's set is copied, so edits made before Apply leave it untouched; a null selection
    // starts empty.
    final LinkedHashSet<String> fSelected = new LinkedHashSet<>(
        currentSelection == null ? new LinkedHashSet<>() : currentSelection);
    // This is true only while the apply Runnable re-checks boxes, so the checkbox listener ignores
    // those changes.
    final boolean[] fUpdating = {false};

    // Build checkboxes
    final List<CheckBox> fChecks = new ArrayList<>();
    final boolean[] fChecked = new boolean[sources.size()];
    for (int i = 0; i < sources.size(); i++) {
      fChecked[i] = fCleared[0] || fSelected.contains(sources.get(i));
    }

    ScrollView sv = new ScrollView(a);
    sv.setVerticalScrollBarEnabled(false);
    sv.setFillViewport(false);
    LinearLayout sourceList = UiFactory.vertical(a);

    for (int i = 0; i < sources.size(); i++) {
      final String src = sources.get(i);
      // A source string starting with four spaces is drawn as a nested entry, with smaller text, a
      // different colour and extra left padding.
      final boolean isIndented = src.startsWith("    ");
      CheckBox cb = new CheckBox(a);
      cb.setText(labels.get(i));
      cb.setTextColor(isIndented ? 0xFF6B7280 : 0xFF334155);
      cb.setTextSize(isIndented ? 12f : 13f);
      cb.setChecked(fChecked[i]);
      // Extra left padding for indented entries
      cb.setPadding(ViewBuilderFactory.dp(isIndented ? 16 : 0), ViewBuilderFactory.dp(3), 0,
          ViewBuilderFactory.dp(3));
      cb.setOnCheckedChangeListener((btn, isChecked) -> {
        if (fUpdating[0]) return;
        if (isChecked) {
          // Leaving all-selected mode turns the implicit "everything" into an explicit set of
          // every source except the toggled one.
          if (fCleared[0]) {
            fCleared[0] = false; fSelected.clear();
            for (String s : sources) { if (!s.equals(src)) fSelected.add(s); }
          } else {
            fSelected.add(src);
            // Once every source is selected, the state collapses back to cleared mode. For
            // example, with sources A, B and C and {A, C} selected, checking B makes the size 3
            // and 3 >= 3, so cleared becomes true and the set empties.
            if (fSelected.size() >= sources.size()) { fCleared[0] = true; fSelected.clear(); }
          }
        } else {
          // In cleared mode every box is checked, so unchecking one leaves all the others. With A,
          // B and C, unchecking B gives cleared false and {A, C}.
          if (fCleared[0]) {
            fCleared[0] = false; fSelected.clear();
            for (String s : sources) { if (!s.equals(src)) fSelected.add(s); }
          } else { fSelected.remove(src); }
        }
      });
      fChecks.add(cb);
      sourceList.addView(cb, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    sv.addView(sourceList);

    // Adaptive height: shrink when few items, capped at a maximum height
    final int fFullRowDp  = 46;
    final int fMaxHeightDp = 360;
    final int fEmptyHint  = 56;
    // The height is about 46dp per row plus 10dp, kept between 56dp and 360dp. Five sources give
    // 5×46+10 = 240dp, twelve give 562dp and are capped at 360dp, and an empty list gets 56dp.
    int actualContentPx = sources.isEmpty()
        ? ViewBuilderFactory.dp(fEmptyHint)
        : sources.size() * ViewBuilderFactory.dp(fFullRowDp) + ViewBuilderFactory.dp(10);
    int svHeightPx = Math.min(ViewBuilderFactory.dp(fMaxHeightDp),
        Math.max(ViewBuilderFactory.dp(fEmptyHint), actualContentPx));
    LinearLayout.LayoutParams svParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, svHeightPx);
    svParams.topMargin = ViewBuilderFactory.dp(4);
    sheet.addView(sv, svParams);

    // Sync checkbox states without triggering their listeners
    Runnable apply = () -> {
      fUpdating[0] = true;
      // This uses the same checked rule as the initial fChecked pass: checked if cleared or if the
      // source is in the set.
      for (int i = 0; i < fChecks.size(); i++) fChecks.get(i).setChecked(fCleared[0] || fSelected.contains(sources.get(i)));
      fUpdating[0] = false;
    };

    LinearLayout row = UiFactory.horizontal(a);
    row.setClipChildren(false); row.setClipToPadding(false);
    row.setPadding(0, ViewBuilderFactory.dp(12), 0, ViewBuilderFactory.dp(8)); row.setGravity(Gravity.CENTER);
    row.addView(a.pillActionButton(AppStrings.t(a, "apply"), 0xFFEA580C, 0xFFFFF7ED, v -> {
      if (listener != null) {
        // The listener gets a new set, empty in cleared mode, so later edits to fSelected cannot
        // reach it.
        LinkedHashSet<String> resultSel = fCleared[0] ? new LinkedHashSet<>() : new LinkedHashSet<>(fSelected);
        listener.onApply(fCleared[0], resultSel);
      }
      d.dismiss();
    }), new LinearLayout.LayoutParams(0, ViewBuilderFactory.dp(36), 1));

    Button btnSelectAll = a.pillActionButton(AppStrings.t(a, "select_all"), 0xFFEA580C, 0xFFFFF7ED, v -> {
      // Select all switches to cleared mode rather than filling the set.
      fCleared[0] = true; fSelected.clear(); apply.run();
    });
    LinearLayout.LayoutParams selectParams = new LinearLayout.LayoutParams(0, ViewBuilderFactory.dp(36), 1);
    row.addView(btnSelectAll, selectParams);
    selectParams.setMargins(ViewBuilderFactory.dp(8), 0, 0, 0);

    Button btnClear = a.pillActionButton(AppStrings.t(a, "clear_all"), 0xFF475569, 0xFFF1F5F9, v -> {
      // Clear all leaves nothing selected, and Apply would then report cleared false with an empty
      // set.
      fCleared[0] = false; fSelected.clear(); apply.run();
    });
    LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(0, ViewBuilderFactory.dp(36), 1);
    row.addView(btnClear, clearParams);
    clearParams.setMargins(ViewBuilderFactory.dp(8), 0, 0, 0);

    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    rowParams.bottomMargin = ViewBuilderFactory.dp(4);
    sheet.addView(row, rowParams);
    // Cancel dismisses without calling the listener, so the edits are dropped.
    sheet.addView(a.buildPlainSheetFooter(AppStrings.t(a, "cancel"), v -> d.dismiss()));
  }

}
