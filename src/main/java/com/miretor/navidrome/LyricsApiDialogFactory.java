/*
 * Provides two sheets for the lyrics API profiles kept on MainActivity. The manager sheet lists
 * the profiles with add, edit, delete and set-default actions, and the editor sheet creates a
 * profile or changes one. The manager reloads activity.lyricsApiProfiles before building, and its
 * action buttons act on a row index kept in a one-element array that item clicks update, so the
 * lambdas can share and change it. The editor keeps the chosen provider in another one-element
 * array, restyles the two provider buttons from it, and saves through the profile manager's
 * upsertLyricsApiProfile. Storage, labels and delete confirmation come from the activity and its
 * profile manager.
 */
package com.miretor.navidrome;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

final class LyricsApiDialogFactory {
    static void showLyricsApiDialog(MainActivity activity) {
        showLyricsApiManagerDialog(activity);
    }

    static void showLyricsApiManagerDialog(MainActivity activity) {
        // The profile field is refreshed first, so the index lookup, the row labels and the
        // profileAt calls below all see the freshly loaded list.
        activity.lyricsApiProfiles = activity.loadLyricsApiProfilesWithMigration();
        // With no profiles at all, the editor opens straight away in add mode and no manager sheet
        // is built.
        if (activity.lyricsApiProfiles.isEmpty()) {
            activity.showLyricsApiProfileEditor(null);
            return;
        }
        // Math.max clamps a negative index, such as when no profile matches the active id, to the
        // first row.
        final int[] selectedIndex = new int[]{
                Math.max(0, activity.lyricsApiProfileManager().indexOfLyricsApiProfile(activity.activeLyricsApiProfileId))
        };
        Dialog dialog = new Dialog(activity);
        LinearLayout content = activity.createPlainSheet(dialog, AppStrings.t(activity, "lyrics_apis"));

        ListView profileList = new ListView(activity);
        profileList.setDivider(new ColorDrawable(0xffe5e7eb));
        profileList.setDividerHeight(1);
        profileList.setSelector(android.R.color.transparent);
        profileList.setPadding(0, ViewBuilderFactory.dp(4), 0, ViewBuilderFactory.dp(4));
        // The single-choice item layout gives each row a check mark, and the getView override
        // shrinks every row's text to 12sp.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                activity,
                android.R.layout.simple_list_item_single_choice,
                activity.lyricsApiProfileManager().buildLyricsApiProfileLabels(activity.lyricsApiProfiles)
        ) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (view instanceof TextView) {
                    ((TextView) view).setTextSize(12f);
                }
                return view;
            }
        };
        profileList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        profileList.setAdapter(adapter);
        // The active profile's row is pre-checked so that Edit, Delete and Default act on it until
        // the user taps another row.
        profileList.setItemChecked(selectedIndex[0], true);
        // A tap only records the index; the ListView's single-choice mode moves the visible check
        // by itself.
        profileList.setOnItemClickListener((parent, view, position, id) -> selectedIndex[0] = position);
        content.addView(profileList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewBuilderFactory.dp(220)));

        LinearLayout row = UiFactory.horizontal(activity);
        row.setPadding(0, ViewBuilderFactory.dp(10), 0, ViewBuilderFactory.dp(12));
        row.setClipChildren(false);
        row.setClipToPadding(false);
        // A weight sum of 4 with four weight-1 buttons gives each button a quarter of the row.
        row.setWeightSum(4f);
        Button[] actions = new Button[]{
                activity.pillActionButton(AppStrings.t(activity, "add"), 0xffea580c, 0xfffff7ed, v -> activity.showLyricsApiProfileEditor(null)),
                activity.pillActionButton(AppStrings.t(activity, "edit"), 0xffea580c, 0xfffff7ed, v -> {
                    // profileAt may return null for an index outside the list, and then the tap
                    // does nothing.
                    LyricsApiProfile profile = activity.lyricsApiProfileManager().profileAt(selectedIndex[0]);
                    if (profile != null) activity.showLyricsApiProfileEditor(profile);
                }),
                activity.pillActionButton(AppStrings.t(activity, "delete"), 0xffdc2626, 0xfffff1f2, v -> {
                    LyricsApiProfile profile = activity.lyricsApiProfileManager().profileAt(selectedIndex[0]);
                    if (profile != null) activity.lyricsApiProfileManager().confirmDeleteLyricsApiProfile(profile);
                }),
                activity.pillActionButton(AppStrings.t(activity, "default"), 0xff0f766e, 0xffecfdf5, v -> {
                    LyricsApiProfile profile = activity.lyricsApiProfileManager().profileAt(selectedIndex[0]);
                    if (profile != null) {
                        // The default action stores the id on the activity, saves it, applies the
                        // profile and then refreshes three lyrics controls, so the UI reflects the
                        // new default at once. The sheet stays open.
                        activity.activeLyricsApiProfileId = profile.id;
                        activity.libraryStore().saveActiveLyricsApiProfileId(profile.id);
                        activity.applyLyricsApiProfile(profile);
                        activity.updateLyricsApiButton();
                        activity.updateLyricsSourceButton();
                        activity.updateLyricsStatusText();
                        activity.toast("Default: " + profile.name);
                    }
                })
        };
        for (Button action : actions) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewBuilderFactory.dp(34), 1f);
            params.setMargins(ViewBuilderFactory.dp(3), 0, ViewBuilderFactory.dp(3), 0);
            row.addView(action, params);
        }
        content.addView(row);
        content.addView(activity.buildPlainSheetFooter(AppStrings.t(activity, "close"), v -> dialog.dismiss()));
    }

    static void showLyricsApiProfileEditor(MainActivity activity, LyricsApiProfile profile) {
        Dialog dialog = new Dialog(activity);
        // The sheet title depends on whether a profile was passed: null means add, anything else
        // means edit.
        LinearLayout content = activity.createPlainSheet(dialog, AppStrings.t(activity, profile == null ? "add_lyrics_api" : "edit_lyrics_api"));

        final EditText nameInput = UiFactory.input(activity, AppStrings.t(activity, "profile_name"), ViewBuilderFactory.dp(36));
        final EditText baseUrlInput = UiFactory.input(activity, AppStrings.t(activity, "base_url"), ViewBuilderFactory.dp(36));
        baseUrlInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        EditText[] sheetInputs = {nameInput, baseUrlInput};
        for (EditText input : sheetInputs) ViewBuilderFactory.styleSheetInput(input);
        final String[] selectedProvider = new String[]{
                profile == null ? LyricsApiProfile.PROVIDER_VKEYS : LyricsApiProfile.normalizeProvider(profile.provider)
        };

        LinearLayout providerRow = UiFactory.horizontal(activity);
        providerRow.setPadding(0, ViewBuilderFactory.dp(6), 0, ViewBuilderFactory.dp(8));
        providerRow.setClipChildren(false);
        providerRow.setClipToPadding(false);
        Button oiButton = UiFactory.button(activity, "OIAPI");
        Button vkButton = UiFactory.button(activity, "VKeys");
        Runnable refreshProviderButtons = () -> {
            boolean oi = LyricsApiProfile.PROVIDER_OIAPI.equals(selectedProvider[0]);
            // The selected provider's button gets the orange palette and the other gets grey; both
            // are restyled on every change so that exactly one looks selected.
            ViewBuilderFactory.styleSettingsCardButton(oiButton, oi ? 0xffea580c : 0xff64748b, oi ? 0xfffff7ed : 0xfffffcf7, oi ? 0xfffed7aa : 0xffe2e8f0);
            ViewBuilderFactory.styleSettingsCardButton(vkButton, oi ? 0xff64748b : 0xffea580c, oi ? 0xfffffcf7 : 0xfffff7ed, oi ? 0xffe2e8f0 : 0xfffed7aa);
        };
        // Switching provider replaces the URL only if it is empty or still the previous provider's default.
        View.OnClickListener providerSelector = v -> {
            String previous = selectedProvider[0];
            selectedProvider[0] = v == oiButton ? LyricsApiProfile.PROVIDER_OIAPI : LyricsApiProfile.PROVIDER_VKEYS;
            String previousDefault = LyricsApiProfile.defaultBaseUrl(previous);
            String nextDefault = LyricsApiProfile.defaultBaseUrl(selectedProvider[0]);
            // The field is normalized before the comparison, so a default URL with an added
            // trailing slash still counts as the default and is swapped, while any custom URL is
            // kept.
            String current = LyricsApiProfile.normalizeBaseUrl(baseUrlInput.getText().toString().trim());
            if (current.isEmpty() || current.equals(previousDefault)) baseUrlInput.setText(nextDefault);
            refreshProviderButtons.run();
        };
        oiButton.setOnClickListener(providerSelector);
        vkButton.setOnClickListener(providerSelector);
        LinearLayout.LayoutParams oiParams = new LinearLayout.LayoutParams(0, ViewBuilderFactory.dp(34), 1f);
        oiParams.rightMargin = ViewBuilderFactory.dp(4);
        providerRow.addView(oiButton, oiParams);
        LinearLayout.LayoutParams vkParams = new LinearLayout.LayoutParams(0, ViewBuilderFactory.dp(34), 1f);
        vkParams.leftMargin = ViewBuilderFactory.dp(4);
        providerRow.addView(vkButton, vkParams);
        // This initial call styles the buttons for the starting provider before the user taps
        // either one.
        refreshProviderButtons.run();

        if (profile != null) {
            nameInput.setText(profile.name);
            baseUrlInput.setText(profile.baseUrl);
        } else {
            nameInput.setText("");
            // A new profile starts with the default URL of its provider; an edited one shows its
            // stored name and URL.
            baseUrlInput.setText(LyricsApiProfile.defaultBaseUrl(selectedProvider[0]));
        }

        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewBuilderFactory.dp(36));
        nameParams.bottomMargin = ViewBuilderFactory.dp(2);
        content.addView(nameInput, nameParams);
        content.addView(providerRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams urlParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewBuilderFactory.dp(36));
        urlParams.bottomMargin = ViewBuilderFactory.dp(4);
        content.addView(baseUrlInput, urlParams);

        Button saveButton = UiFactory.button(activity, AppStrings.t(activity, "save"));
        ViewBuilderFactory.styleSheetFooterButton(saveButton, 0xffea580c, 0xfffff7ed, 0xfffed7aa);
        saveButton.setOnClickListener(v -> {
            String name = nameInput.getText().toString().trim();
            String baseUrl = LyricsApiProfile.normalizeBaseUrl(baseUrlInput.getText().toString().trim());
            // An empty URL blocks saving with a toast and leaves the sheet open so the input can
            // be corrected.
            if (baseUrl.isEmpty()) {
                activity.toast(AppStrings.t(activity, "base_url_required"));
                return;
            }
            LyricsApiProfile next = new LyricsApiProfile(
                    profile == null ? AppUtil.md5(selectedProvider[0] + "|" + baseUrl) : profile.id,
                    name.isEmpty() ? activity.lyricsApiProfileManager().deriveLyricsApiProfileName(selectedProvider[0], baseUrl) : name,
                    selectedProvider[0],
                    baseUrl
            );
            activity.lyricsApiProfileManager().upsertLyricsApiProfile(next);
            // The sheet closes only after the upsert has run.
            dialog.dismiss();
        });
        Button cancelButton = UiFactory.button(activity, AppStrings.t(activity, "cancel"));
        ViewBuilderFactory.styleSheetFooterButton(cancelButton, 0xff64748b, 0xfffffcf7, 0xffe2e8f0);
        cancelButton.setOnClickListener(v -> dialog.dismiss());
        LinearLayout row = UiFactory.horizontal(activity);
        row.setPadding(0, ViewBuilderFactory.dp(10), 0, ViewBuilderFactory.dp(16));
        row.setClipChildren(false);
        row.setClipToPadding(false);
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(0, ViewBuilderFactory.dp(38), 1f);
        saveParams.rightMargin = ViewBuilderFactory.dp(4);
        // Save and Cancel each take weight 1 and split the row in half, with a 4dp margin on each
        // side of the gap between them.
        row.addView(saveButton, saveParams);
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, ViewBuilderFactory.dp(38), 1f);
        cancelParams.leftMargin = ViewBuilderFactory.dp(4);
        row.addView(cancelButton, cancelParams);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.bottomMargin = ViewBuilderFactory.dp(2);
        content.addView(row, rowParams);
    }

}
