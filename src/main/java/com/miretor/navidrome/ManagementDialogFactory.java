/*
 * Builds the app's modal sheets for editing and deleting saved server profiles, searching the
 * library and choosing a sort order, each as a Dialog assembled through MainActivity helpers. The
 * dialogs keep no state beyond their own widgets: they read and write fields held on MainActivity,
 * such as serverProfiles, activeServerProfileId, the last search sources and the current sort
 * modes. Each chosen action is handed back to the activity. The server manager reloads the profile
 * list, then routes to the activity's editor, delete confirmation or connection test. Saving a
 * profile upserts it before logging in.
 */
package com.miretor.navidrome;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import static com.miretor.navidrome.ViewBuilderFactory.createPillDrawable;
import static com.miretor.navidrome.ViewBuilderFactory.dp;
import static com.miretor.navidrome.ViewBuilderFactory.styleSheetFooterButton;
import static com.miretor.navidrome.ViewBuilderFactory.styleSheetInput;

final class ManagementDialogFactory {
    static void showServerProfileEditor(final MainActivity activity, final ServerProfile existing) {
        final Dialog d = new Dialog(activity);
        final LinearLayout root = activity.createPlainSheet(d, AppStrings.t(activity, existing == null ? "add_server_title" : "edit_server_title"));
        final Spinner type = new Spinner(activity);
        String[] typeLabels = new String[]{"Subsonic (Navidrome)", "Jellyfin", "Emby", "Plex"};
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, typeLabels);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        type.setAdapter(typeAdapter);
        // Spinner positions are treated as BackendType ordinals both here and on save, so the
        // label array must stay in the enum's declaration order. The ordinal is clamped to 3 so a
        // type past the four labels still selects the last entry.
        if (existing != null) type.setSelection(Math.min(existing.backendType.ordinal(), 3));
        LinearLayout.LayoutParams typeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(36));
        typeParams.bottomMargin = dp(2);
        root.addView(type, typeParams);
        EditText name = UiFactory.input(activity, AppStrings.t(activity, "profile_name"), dp(36));
        EditText base = UiFactory.input(activity, AppStrings.t(activity, "server_url"), dp(36));
        EditText user = UiFactory.input(activity, AppStrings.t(activity, "username"), dp(36));
        EditText password = UiFactory.input(activity, AppStrings.t(activity, "password"), dp(36));
        // Masks the password while typing; the other three fields stay plain text.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        for (EditText input : new EditText[]{name, base, user, password}) styleSheetInput(input);
        // When adding a profile (existing is null) the fields start empty with only their hints
        // showing.
        if (existing != null) {
            name.setText(existing.name);
            base.setText(existing.serverBase);
            user.setText(existing.username);
            password.setText(existing.password);
        }
        int fieldH = dp(36);
        int spacing = dp(2);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fieldH);
        nameParams.bottomMargin = spacing;
        root.addView(name, nameParams);
        LinearLayout.LayoutParams baseParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fieldH);
        baseParams.bottomMargin = spacing;
        root.addView(base, baseParams);
        LinearLayout.LayoutParams userParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fieldH);
        userParams.bottomMargin = spacing;
        root.addView(user, userParams);
        LinearLayout.LayoutParams passParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fieldH);
        root.addView(password, passParams);
        Button save = UiFactory.button(activity, AppStrings.t(activity, "save"));
        // Validates and builds the profile from the current field text. The dialog closes only
        // after a successful save.
        save.setOnClickListener(v -> {
            String profileName = name.getText().toString().trim();
            // The URL is trimmed of whitespace and passed through trimSlash. That one value is
            // used for validation, for the new profile id and for the stored serverBase.
            String profileBase = activity.trimSlash(base.getText().toString().trim());
            String profileUser = user.getText().toString().trim();
            // The password is deliberately not trimmed, so leading or trailing spaces typed by the
            // user are kept.
            String profilePass = password.getText().toString();
            // The URL and username are required, while the name and password may be empty. On
            // failure only a toast is shown and the dialog stays open for correction.
            if (profileBase.isEmpty() || profileUser.isEmpty()) {
                activity.toast(AppStrings.t(activity, "server_required"));
                return;
            }
            // getSelectedItemPosition returns -1 when nothing is selected. Math.max maps that to
            // index 0, the first backend type.
            int backendIndex = Math.max(0, type.getSelectedItemPosition());
            BackendType bt = BackendType.values()[backendIndex];
            // A new profile gets an id hashed from "base|user", so a URL of h with user bob always
            // yields the hash of "h|bob". An edited profile keeps its old id even if its URL or
            // user changed. A blank name is replaced by one the activity derives from the URL and
            // user.
            ServerProfile saved = new ServerProfile(
                    existing == null ? AppUtil.md5(profileBase + "|" + profileUser) : existing.id,
                    profileName.isEmpty() ? activity.deriveServerProfileName(profileBase, profileUser) : profileName,
                    profileBase, profileUser, profilePass, bt, "");
            // The profile is stored before the dialog closes, and only then does login start with
            // the saved values.
            activity.upsertServerProfile(saved);
            d.dismiss();
            activity.loginServer(saved);
        });
        styleSheetFooterButton(save, 0xffea580c, 0xfffff7ed, 0xfffed7aa);
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(38));
        saveParams.topMargin = dp(6);
        saveParams.bottomMargin = dp(4);
        root.addView(save, saveParams);
        // Cancel only dismisses; nothing typed is stored.
        root.addView(activity.buildPlainSheetFooter(AppStrings.t(activity, "cancel"), v -> d.dismiss()));
    }

    static void confirmDeleteServerProfile(final MainActivity activity, final ServerProfile profile) {
        // A null profile returns without showing anything.
        if (profile == null) return;
        new AlertDialog.Builder(activity)
                .setTitle(AppStrings.t(activity, "delete_server"))
                .setMessage("Delete \"" + profile.name + "\" from saved servers?")
                .setPositiveButton(AppStrings.t(activity, "delete"), (a, b) -> {
                    // Works on a copy, or on an empty list when the activity has none. The
                    // activity's list is replaced by the copy only once a matching id is found.
                    List<ServerProfile> updated = new ArrayList<>(activity.serverProfiles == null ? new ArrayList<>() : activity.serverProfiles);
                    // Removes only the first profile whose id matches, then stops. If no id
                    // matches, nothing is saved, no button is updated and no toast appears.
                    for (int i = 0; i < updated.size(); i++) {
                        if (!profile.id.equals(updated.get(i).id)) continue;
                        updated.remove(i);
                        activity.serverProfiles = updated;
                        activity.libraryStore().saveServerProfiles(activity.serverProfiles);
                        // Deleting the active profile moves activity to the first remaining
                        // profile, or to "" when none remain, and persists that choice.
                        if (profile.id.equals(activity.activeServerProfileId)) {
                            activity.activeServerProfileId = updated.isEmpty() ? "" : updated.get(0).id;
                            activity.libraryStore().saveActiveServerProfileId(activity.activeServerProfileId);
                            ServerProfile next = activity.profileAt(0);
                            // profileAt(0) can be null when the list is now empty; the input
                            // fields are then left unchanged.
                            if (next != null) activity.applyServerProfileToInputs(next);
                        }
                        activity.updateServerManageButton();
                        activity.toast("Deleted server: " + profile.name);
                        break;
                    }
                })
                .setNegativeButton(AppStrings.t(activity, "cancel"), null)
                .show();
    }

    static void showSearchDialog(final MainActivity activity) {
        // Search requires a logged-in state; otherwise only a toast is shown and no dialog opens.
        if (!activity.isLoggedInState()) {
            activity.toast(AppStrings.t(activity, "login_first"));
            return;
        }
        final Dialog d = new Dialog(activity);
        final LinearLayout root = activity.createPlainSheet(d, AppStrings.t(activity, "search_library"));
        final EditText et = UiFactory.input(activity, AppStrings.t(activity, "search_hint"), dp(48));
        et.setSingleLine(true);
        // The keyboard shows a search action, which the editor listener below treats like the
        // Search button.
        et.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        styleSheetInput(et);
        root.addView(et, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView srcLabel = new TextView(activity);
        srcLabel.setText(AppStrings.t(activity, "sources"));
        srcLabel.setTextColor(0xff64748b);
        srcLabel.setTextSize(12);
        LinearLayout.LayoutParams srcParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        srcParams.topMargin = dp(10);
        root.addView(srcLabel, srcParams);
        LinearLayout checks = UiFactory.horizontal(activity);
        checks.setPadding(0, dp(4), 0, 0);
        CheckBox server = new CheckBox(activity);
        server.setText(AppStrings.t(activity, "servers"));
        server.setTextSize(13);
        server.setTextColor(0xff0f172a);
        // Both source boxes start from the choice saved by the previous search, which
        // runLibrarySearch stores again.
        server.setChecked(activity.lastSearchIncludeServers());
        CheckBox qq = new CheckBox(activity);
        qq.setText("QQ Music");
        qq.setTextSize(13);
        qq.setTextColor(0xff0f172a);
        qq.setChecked(activity.lastSearchIncludeQQMusic());
        // Zero width with weight 1 gives the two boxes equal halves of the row.
        checks.addView(server, new LinearLayout.LayoutParams(0, dp(40), 1));
        checks.addView(qq, new LinearLayout.LayoutParams(0, dp(40), 1));
        root.addView(checks, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button searchBtn = UiFactory.button(activity, AppStrings.t(activity, "search"));
        searchBtn.setAllCaps(false);
        searchBtn.setTextSize(14);
        searchBtn.setTextColor(0xffea580c);
        searchBtn.setBackground(createPillDrawable(0xfffff7ed, 0xfffed7aa));
        searchBtn.setOnClickListener(v -> {
            runLibrarySearch(activity, et, server, qq);
            d.dismiss();
        });
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
        searchParams.topMargin = dp(10);
        root.addView(searchBtn, searchParams);
        root.addView(activity.buildPlainSheetFooter(AppStrings.t(activity, "cancel"), v -> d.dismiss()));
        // Accepts either the IME search action or a hardware Enter key-down. Returning true
        // consumes the event; anything else returns false so the default handling still runs.
        et.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                runLibrarySearch(activity, et, server, qq);
                d.dismiss();
                return true;
            }
            return false;
        });
        // Posting defers the keyboard request until the field has been attached and laid out, when
        // showSoftInput can take effect.
        et.post(() -> {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    private static void runLibrarySearch(MainActivity activity, EditText et, CheckBox server, CheckBox qq) {
        // Stores the source choice before searching, so the next dialog opens with the same boxes
        // checked. The trimmed query is passed even when empty.
        boolean includeServers = server.isChecked();
        boolean includeQQ = qq.isChecked();
        activity.saveLastSearchSources(includeServers, includeQQ);
        activity.search(et.getText().toString().trim(), includeServers, includeQQ);
    }

    static void showSortDialog(final MainActivity activity) {
        final MainActivity.SongViewContext context = activity.currentSongViewContextValue();
        // Counts as a local sort only when viewing a local folder and a current folder is actually
        // set.
        final boolean isLocalSort = context == MainActivity.SongViewContext.LOCAL_FOLDER && activity.currentLocalFolderValue() != null;
        final boolean isQQPlaylistSort = activity.isQQPlaylistSongView();
        // A QQ playlist view is handled like a server playlist, so it also uses the playlist id
        // and the playlist sort mode.
        final boolean isServerPlaylistSort = context == MainActivity.SongViewContext.PLAYLIST || isQQPlaylistSort;
        // The playlist id is only looked up for playlist views; other views pass "".
        final String playlistId = isServerPlaylistSort ? activity.currentPlaylistIdValue() : "";
        final SortMode currentMode;
        final SortMode[] options;
        // The album and playlist sections offer only TITLE. The local folders section offers TITLE
        // and PLAY_COUNT but always marks TITLE as current, whatever mode is stored. These section
        // checks take priority over the cache manager view.
        if (activity.librarySectionValue() == MainActivity.LibrarySection.ALBUMS) {
            currentMode = SortMode.TITLE;
            options = new SortMode[]{SortMode.TITLE};
        } else if (activity.librarySectionValue() == MainActivity.LibrarySection.PLAYLISTS) {
            currentMode = SortMode.TITLE;
            options = new SortMode[]{SortMode.TITLE};
        } else if (activity.librarySectionValue() == MainActivity.LibrarySection.LOCAL_FOLDERS) {
            currentMode = SortMode.TITLE;
            options = new SortMode[]{SortMode.TITLE, SortMode.PLAY_COUNT};
        } else if (activity.isCacheManagerView()) {
            currentMode = activity.normalizeDisplayedSortMode(activity.currentCacheSortModeValue());
            options = new SortMode[]{SortMode.TITLE, SortMode.PLAY_COUNT, SortMode.ARTIST, SortMode.FILE_NAME};
        } else {
            // Chooses the stored mode for the view: the local folder mode, then the playlist mode,
            // then the all-songs mode. Any other view passes null to normalizeDisplayedSortMode.
            SortMode contextMode = context == MainActivity.SongViewContext.LOCAL_FOLDER
                    ? activity.currentLocalSortModeValue()
                    : (isServerPlaylistSort ? activity.currentPlaylistSortModeValue() : (context == MainActivity.SongViewContext.ALL_SONGS ? activity.currentAllSongsSortModeValue() : null));
            currentMode = activity.normalizeDisplayedSortMode(contextMode);
            options = new SortMode[]{SortMode.TITLE, SortMode.PLAY_COUNT, SortMode.ARTIST, SortMode.FILE_NAME};
        }
        final Dialog d = new Dialog(activity);
        final LinearLayout root = activity.createPlainSheet(d, AppStrings.t(activity, "sort_by"));
        for (final SortMode option : options) {
            String label = option.label(activity);
            // Marks the row whose mode equals the current one; if none match, no row is marked.
            boolean active = option == currentMode;
            root.addView(activity.buildPlainSheetActionItem(label, active, v -> {
                // Uses the isLocalSort and playlistId values captured when the dialog opened, not
                // values re-read at click time.
                activity.applyCurrentSort(option, isLocalSort, playlistId);
                d.dismiss();
            }));
        }
        root.addView(activity.buildPlainSheetFooter(AppStrings.t(activity, "cancel"), v -> d.dismiss()));
    }

    static void showServerManagerDialog(final MainActivity activity) {
        // Reloads the profiles on every open, so the list reflects the latest saves and deletes.
        activity.serverProfiles = activity.loadServerProfilesWithMigration();
        // With no saved profiles, the add-server editor opens instead of an empty list.
        if (activity.serverProfiles.isEmpty()) {
            activity.showServerProfileEditor(null);
            return;
        }
        // A one-element array lets the click lambdas update and read the current selection.
        // Math.max turns a negative index into the first row.
        final int[] selected = {Math.max(0, activity.indexOfServerProfile(activity.activeServerProfileId))};
        final Dialog d = new Dialog(activity);
        final LinearLayout root = activity.createPlainSheet(d, AppStrings.t(activity, "servers"));
        final ListView list = new ListView(activity);
        list.setDivider(new ColorDrawable(0xffe5e7eb));
        list.setDividerHeight(1);
        list.setSelector(android.R.color.transparent);
        list.setPadding(0, dp(4), 0, dp(4));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice, activity.buildServerProfileLabels(activity.serverProfiles)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (view instanceof TextView) ((TextView) view).setTextSize(12);
                return view;
            }
        };
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(adapter);
        list.setItemChecked(selected[0], true);
        // Only a tap changes the selection; Edit, Delete and Test all act on the profile at this
        // index.
        list.setOnItemClickListener((parent, view, position, id) -> selected[0] = position);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(220)));
        LinearLayout buttons = UiFactory.horizontal(activity);
        buttons.setPadding(0, dp(10), 0, dp(12));
        buttons.setClipChildren(false);
        buttons.setClipToPadding(false);
        // Four buttons of weight 1 each share the row in equal quarters.
        buttons.setWeightSum(4f);
        // Add opens the editor with no profile, i.e. the add-server form; the manager sheet stays
        // open underneath.
        Button add = activity.pillActionButton(AppStrings.t(activity, "add"), 0xffea580c, 0xfffff7ed, v -> activity.showServerProfileEditor(null));
        Button edit = activity.pillActionButton(AppStrings.t(activity, "edit"), 0xffea580c, 0xfffff7ed, v -> {
            ServerProfile selectedProfile = activity.profileAt(selected[0]);
            // profileAt may return null, in which case Edit does nothing.
            if (selectedProfile != null) activity.showServerProfileEditor(selectedProfile);
        });
        Button del = activity.pillActionButton(AppStrings.t(activity, "delete"), 0xffdc2626, 0xfffff1f2, v -> {
            ServerProfile selectedProfile = activity.profileAt(selected[0]);
            // The sheet closes, so its rows never outlive the profile list they were built from.
            if (selectedProfile != null) { d.dismiss(); activity.confirmDeleteServerProfile(selectedProfile); }
        });
        Button test = activity.pillActionButton(AppStrings.t(activity, "test"), 0xffea580c, 0xfffff7ed, v -> {
            ServerProfile selectedProfile = activity.profileAt(selected[0]);
            // Testing leaves the sheet open, so several profiles can be tested in turn.
            if (selectedProfile != null) activity.testServerProfileConnection(selectedProfile);
        });
        for (Button b : new Button[]{add, edit, del, test}) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(34), 1f);
            params.setMargins(dp(3), 0, dp(3), 0);
            buttons.addView(b, params);
        }
        root.addView(buttons);
        root.addView(activity.buildPlainSheetFooter(AppStrings.t(activity, "close"), v -> d.dismiss()));
    }
}
