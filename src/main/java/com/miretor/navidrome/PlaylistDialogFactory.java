/*
 * Builds the playlist dialogs for MainActivity: bottom sheets for creating a local playlist,
 * acting on one playlist, and adding one or many songs to a playlist, plus AlertDialog prompts for
 * naming, renaming and deleting. Every sheet is assembled in the same order: a Dialog is created
 * first, createScrimRoot wraps it in a dimming backdrop, createBottomSheet and sheetLayoutParams
 * pin a card to the bottom, addHandle puts a grab bar at the top, rows are appended, and
 * finishBottomSheet shows the dialog and animates the card in. Row actions are forwarded to
 * activity.playlistDataManager() or to the activity. Most rows close their sheet first, and some
 * then open a follow-up prompt. Nothing is kept between calls, so each call builds fresh views.
 */
package com.miretor.navidrome;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Has only static methods and no fields. The Dialog made in each builder is captured by that
 * builder's click lambdas, which is how any row, the backdrop or a footer can close the sheet it
 * sits in.
 */
final class PlaylistDialogFactory {
    /**
     * Passes along whatever song is current. If there is none, the called method shows the "no
     * song selected" toast instead of opening a sheet.
     */
    static void showAddToPlaylistDialog(MainActivity activity) {
        showAddSongToPlaylistDialog(activity, activity.currentSongValue());
    }

    static void showCreatePlaylistBottomSheet(MainActivity activity) {
        // The Dialog has to exist before the scrim is built, because the backdrop's click listener
        // captures it in order to dismiss it.
        Dialog dialog = new Dialog(activity);
        FrameLayout scrim = createScrimRoot(activity, dialog);
        LinearLayout sheet = createBottomSheet(activity);
        // The sheet is added after the backdrop, so it draws on top and takes its own taps. Taps
        // anywhere else land on the backdrop and close the dialog.
        scrim.addView(sheet, sheetLayoutParams(activity));
        // The handle is added before any other row, so in this vertical layout it always sits at
        // the top of the card.
        addHandle(activity, sheet);

        TextView title = new TextView(activity);
        title.setText(AppStrings.t(activity, "create_playlist"));
        title.setTextColor(0xff111827);
        title.setTextSize(16);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        sheet.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView subtitle = new TextView(activity);
        subtitle.setText(AppStrings.t(activity, "create_local_playlist_summary"));
        subtitle.setTextColor(0xff6b7280);
        subtitle.setTextSize(12.5f);
        subtitle.setPadding(0, ViewBuilderFactory.dp(2), 0, ViewBuilderFactory.dp(10));
        sheet.addView(subtitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        EditText name = UiFactory.input(activity, AppStrings.t(activity, "playlist_name"), ViewBuilderFactory.dp(52));
        name.setSingleLine(true);
        sheet.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView create = new TextView(activity);
        create.setText(AppStrings.t(activity, "create_local_playlist"));
        create.setGravity(Gravity.CENTER);
        create.setTextColor(0xffea580c);
        create.setTextSize(14);
        create.setPadding(ViewBuilderFactory.dp(16), ViewBuilderFactory.dp(12), ViewBuilderFactory.dp(16), ViewBuilderFactory.dp(12));
        create.setBackground(ViewBuilderFactory.createPillDrawable(0xfffff7ed, 0xfffed7aa));
        ViewBuilderFactory.applySoftButtonShadow(create);
        LinearLayout.LayoutParams createLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        createLp.topMargin = ViewBuilderFactory.dp(12);
        createLp.bottomMargin = ViewBuilderFactory.dp(6);
        // The name is trimmed, so input of only spaces counts as empty. In that case a toast is
        // shown and the sheet stays open so the name can be corrected. The dialog is dismissed
        // only after createLocalPlaylist has been called.
        create.setOnClickListener(v -> {
            String playlistName = name.getText() == null ? "" : name.getText().toString().trim();
            if (playlistName.isEmpty()) {
                activity.toast(AppStrings.t(activity, "playlist_name_required"));
                return;
            }
            activity.playlistDataManager().createLocalPlaylist(playlistName);
            dialog.dismiss();
        });
        sheet.addView(create, createLp);

        sheet.addView(activity.buildPlainSheetFooter(AppStrings.t(activity, "cancel"), v -> dialog.dismiss()));
        // finishBottomSheet must run after every row has been added, because it shows the dialog
        // and starts the entry animation.
        finishBottomSheet(activity, dialog, scrim, sheet);
    }

    /**
     * Index-based entry point. When playlistAt returns null for the index, nothing is shown and no
     * message appears.
     */
    static void showPlaylistActionsBottomSheet(MainActivity activity, int index) {
        Playlist playlist = activity.playlistAt(index);
        if (playlist == null) return;
        showPlaylistActionsBottomSheet(activity, playlist);
    }

    static void showPlaylistActionsBottomSheet(MainActivity activity, Playlist playlist) {
        if (playlist == null) return;
        // Computed once when the sheet is built. It picks both the subtitle wording and which set
        // of action rows appears further down.
        boolean local = activity.playlistDataManager().isLocalPlaylistId(playlist.id);
        Dialog dialog = new Dialog(activity);
        FrameLayout scrim = createScrimRoot(activity, dialog);
        LinearLayout sheet = createBottomSheet(activity);
        scrim.addView(sheet, sheetLayoutParams(activity));
        addHandle(activity, sheet);

        TextView title = new TextView(activity);
        // A null or empty name falls back to the generic "playlist" label, so the bold title is
        // never blank.
        title.setText(playlist.name == null || playlist.name.isEmpty() ? AppStrings.t(activity, "playlist") : playlist.name);
        title.setTextColor(0xff111827);
        title.setTextSize(16);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        sheet.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView subtitle = new TextView(activity);
        // The branches are tested in order and the first match wins, so the QQ checks take
        // precedence over the favorites id and over the local/server split. Math.max(0, songCount)
        // clamps a negative count, so a count of -1 is shown as 0. The radio branch shows "dynamic
        // songs" instead of a count.
        if (QQMusicApiClient.isQQHotPlaylist(playlist)) {
            subtitle.setText(AppStrings.t(activity, "qq_hot") + " · " + Math.max(0, playlist.songCount) + " " + AppStrings.t(activity, "plays"));
        } else if (QQMusicApiClient.isQQChartPlaylist(playlist)) {
            subtitle.setText(AppStrings.t(activity, "qq_chart") + " · " + Math.max(0, playlist.songCount) + " " + AppStrings.t(activity, "plays"));
        } else if (QQMusicApiClient.isQQRadioPlaylist(playlist)) {
            subtitle.setText(AppStrings.t(activity, "qq_radio") + " · " + AppStrings.t(activity, "dynamic_songs"));
        } else if (QQMusicApiClient.isQQUserPlaylist(playlist)) {
            subtitle.setText(AppStrings.t(activity, "qq_music") + " · " + Math.max(0, playlist.songCount) + " " + AppStrings.t(activity, "songs_unit"));
        } else if ("__favorites__".equals(playlist.id)) {
            subtitle.setText(AppStrings.t(activity, "favorites") + " · " + Math.max(0, playlist.songCount) + " " + AppStrings.t(activity, "songs_unit"));
        } else {
            subtitle.setText(AppStrings.t(activity, local ? "local_playlist" : "server_playlist") + " · " + Math.max(0, playlist.songCount) + " " + AppStrings.t(activity, "songs_unit"));
        }
        subtitle.setTextColor(0xff6b7280);
        subtitle.setTextSize(12.5f);
        subtitle.setPadding(0, ViewBuilderFactory.dp(2), 0, ViewBuilderFactory.dp(10));
        sheet.addView(subtitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The download row appears only for a positive count. A playlist whose count is 0 or
        // negative gets no download row at all.
        if (playlist.songCount > 0) {
            sheet.addView(SheetUiFactory.buildSheetActionItem(activity, R.drawable.ic_feather_download, AppStrings.t(activity, "download_all_songs"), 0xff111827, v -> {
                dialog.dismiss();
                activity.startPlaylistCache(playlist);
            }));
        }

        if (QQMusicApiClient.isQQPlaylist(playlist)) {
            // librarySection is read twice: once here, to pick the label, and again inside the
            // click handler, to pick the action. The label and the action agree only if the
            // section is the same at both moments.
            sheet.addView(SheetUiFactory.buildSheetActionItem(activity, R.drawable.ic_feather_headphones, AppStrings.t(activity, activity.librarySection == MainActivity.LibrarySection.PLAYLISTS ? "remove_from_playlists" : "add_to_playlists"), 0xff111827, v -> {
                dialog.dismiss();
                if (activity.librarySection == MainActivity.LibrarySection.PLAYLISTS) {
                    activity.playlistDataManager().removeQQPlaylistFromPlaylists(playlist);
                } else {
                    activity.playlistDataManager().addQQPlaylistToSavedPlaylists(playlist);
                }
            }));
        }
        // The favorites id is tested before the local flag, so the favorites playlist only ever
        // gets the open row, whatever isLocalPlaylistId says about it.
        if ("__favorites__".equals(playlist.id)) {
            sheet.addView(SheetUiFactory.buildSheetActionItem(activity, R.drawable.ic_feather_skip_forward, AppStrings.t(activity, "open_playlist"), 0xff111827, v -> {
                dialog.dismiss();
                activity.openPlaylist(activity.findPlaylistIndexById(playlist.id));
            }));
        } else if (local) {
            // The current song is read when the row is tapped, not when the sheet was built. The
            // sheet is dismissed after the toast or the add, in either case. The final true passed
            // to addSongToPlaylist matches the local branch this row belongs to.
            sheet.addView(SheetUiFactory.buildSheetActionItem(activity, R.drawable.ic_feather_music, AppStrings.t(activity, "add_current_song"), 0xff111827, v -> {
                Song song = activity.currentSongValue();
                if (song == null) {
                    activity.toast(AppStrings.t(activity, "no_song_selected"));
                } else {
                    activity.playlistDataManager().addSongToPlaylist(song, playlist.id, playlist.name, true);
                }
                dialog.dismiss();
            }));
            sheet.addView(SheetUiFactory.buildSheetActionItem(activity, R.drawable.ic_feather_sliders, AppStrings.t(activity, "rename_playlist"), 0xff111827, v -> {
                // The sheet is closed before the rename prompt opens. promptRenameLocalPlaylist
                // checks the local flag again and does nothing for a non-local playlist.
                dialog.dismiss();
                promptRenameLocalPlaylist(activity, playlist);
            }));
            sheet.addView(SheetUiFactory.buildSheetActionItem(activity, R.drawable.ic_feather_trash_2, AppStrings.t(activity, "delete_playlist"), 0xffdc2626, v -> {
                dialog.dismiss();
                // The delete confirmation is a separate AlertDialog. This row only dismisses the
                // sheet and hands the playlist over, and nothing is removed until the
                // confirmation's delete button is pressed.
                confirmDeleteLocalPlaylist(activity, playlist);
            }));
        } else {
            sheet.addView(SheetUiFactory.buildSheetActionItem(activity, R.drawable.ic_feather_skip_forward, AppStrings.t(activity, "open_playlist"), 0xff111827, v -> {
                dialog.dismiss();
                // The id is converted back to an index for openPlaylist, so the playlist opened is
                // whichever entry currently has that id in the activity's list.
                activity.openPlaylist(activity.findPlaylistIndexById(playlist.id));
            }));
        }

        // This cancel row is built inline with its own 16dp top padding, rather than through
        // buildPlainSheetFooter as in the create sheet.
        TextView cancel = new TextView(activity);
        cancel.setText(AppStrings.t(activity, "cancel"));
        cancel.setGravity(Gravity.CENTER);
        cancel.setTextColor(0xff6b7280);
        cancel.setTextSize(14);
        cancel.setPadding(ViewBuilderFactory.dp(16), ViewBuilderFactory.dp(16), ViewBuilderFactory.dp(16), ViewBuilderFactory.dp(8));
        cancel.setOnClickListener(v -> dialog.dismiss());
        sheet.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        finishBottomSheet(activity, dialog, scrim, sheet);
    }

    /**
     * The song may be added to any cached playlist, local or server. A null song gives a toast and
     * no sheet is built.
     */
    static void showAddSongToPlaylistDialog(MainActivity activity, Song song) {
        if (song == null) {
            activity.toast(AppStrings.t(activity, "no_song_selected"));
            return;
        }
        List<Playlist> playlists = activity.loadCachedPlaylistList();
        // targets runs parallel to the names shown in the list: list position i maps to
        // targets.get(i). An entry is skipped in both lists at once, which keeps them aligned. For
        // example, for [A, id "", B], position 1 selects B.
        List<Playlist> targets = new ArrayList<>();
        Dialog dialog = new Dialog(activity);
        FrameLayout scrim = createScrimRoot(activity, dialog);
        LinearLayout sheet = createBottomSheet(activity);
        scrim.addView(sheet, sheetLayoutParams(activity));
        addHandle(activity, sheet);

        TextView title = new TextView(activity);
        title.setText(AppStrings.t(activity, "add_to_playlist"));
        title.setTextColor(0xff111827);
        title.setTextSize(16);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        sheet.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView subtitle = new TextView(activity);
        subtitle.setText(song.title == null ? "" : song.title);
        subtitle.setTextColor(0xff6b7280);
        subtitle.setTextSize(12.5f);
        subtitle.setPadding(0, ViewBuilderFactory.dp(2), 0, ViewBuilderFactory.dp(10));
        subtitle.setSingleLine(true);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        sheet.addView(subtitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView createLocal = new TextView(activity);
        createLocal.setText(AppStrings.t(activity, "create_new_local_playlist"));
        createLocal.setGravity(Gravity.CENTER);
        createLocal.setTextColor(0xffea580c);
        createLocal.setTextSize(13.5f);
        createLocal.setPadding(ViewBuilderFactory.dp(14), ViewBuilderFactory.dp(10), ViewBuilderFactory.dp(14), ViewBuilderFactory.dp(10));
        createLocal.setBackground(ViewBuilderFactory.createPillDrawable(0xfffff7ed, 0xfffed7aa));
        ViewBuilderFactory.applySoftButtonShadow(createLocal);
        // The sheet is dismissed before the name prompt opens, so only one dialog is on screen at
        // a time. The chosen song is passed straight through to the prompt.
        createLocal.setOnClickListener(v -> {
            dialog.dismiss();
            promptCreatePlaylistForSong(activity, song);
        });
        LinearLayout.LayoutParams createLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        createLp.bottomMargin = ViewBuilderFactory.dp(12);
        sheet.addView(createLocal, createLp);

        ListView list = new ListView(activity);
        List<String> names = new ArrayList<>();
        for (Playlist p : playlists) {
            if (p == null || p.id == null || p.id.isEmpty()) continue;
            targets.add(p);
            // The prefix is chosen for each entry from isLocalPlaylistId, so a local playlist and
            // a server playlist with the same name can be told apart in the list.
            names.add((activity.playlistDataManager().isLocalPlaylistId(p.id) ? AppStrings.t(activity, "local_prefix") : AppStrings.t(activity, "server_prefix")) + p.name);
        }
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
        // The bounds check guards against a position with no matching target. The sheet is
        // dismissed after any tap, whether or not a song was added. Whether the target is local is
        // looked up again at the moment of the tap.
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (position < targets.size()) {
                Playlist target = targets.get(position);
                if (target != null) {
                    activity.playlistDataManager().addSongToPlaylist(song, target.id, target.name, activity.playlistDataManager().isLocalPlaylistId(target.id));
                }
            }
            dialog.dismiss();
        });
        list.setDivider(new ColorDrawable(0xffe5e7eb));
        list.setDividerHeight(1);
        list.setVerticalScrollBarEnabled(false);
        list.setSelector(android.R.color.transparent);
        // A fixed 280dp height keeps the sheet bounded. A long playlist list scrolls inside the
        // ListView instead of pushing the cancel row off screen.
        sheet.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewBuilderFactory.dp(280)));

        TextView cancel = new TextView(activity);
        cancel.setText(AppStrings.t(activity, "cancel"));
        cancel.setGravity(Gravity.CENTER);
        cancel.setTextColor(0xff6b7280);
        cancel.setTextSize(14);
        cancel.setPadding(ViewBuilderFactory.dp(16), ViewBuilderFactory.dp(16), ViewBuilderFactory.dp(16), ViewBuilderFactory.dp(8));
        cancel.setOnClickListener(v -> dialog.dismiss());
        sheet.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        finishBottomSheet(activity, dialog, scrim, sheet);
    }

    /**
     * Only local playlists are offered as targets here, loaded from libraryStore. A null or empty
     * selection gives a toast and no sheet.
     */
    static void showAddSongsToPlaylistDialog(MainActivity activity, List<Song> songs) {
        if (songs == null || songs.isEmpty()) {
            activity.toast(AppStrings.t(activity, "no_songs_selected"));
            return;
        }
        List<Playlist> playlists = activity.libraryStore().loadLocalPlaylists();
        List<Playlist> targets = new ArrayList<>();
        Dialog dialog = new Dialog(activity);
        FrameLayout scrim = createScrimRoot(activity, dialog);
        LinearLayout sheet = createBottomSheet(activity);
        scrim.addView(sheet, sheetLayoutParams(activity));
        addHandle(activity, sheet);

        TextView title = new TextView(activity);
        title.setText(AppStrings.t(activity, "add_selected_songs"));
        title.setTextColor(0xff111827);
        title.setTextSize(16);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        sheet.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView subtitle = new TextView(activity);
        subtitle.setText(songs.size() + " " + AppStrings.t(activity, "selected"));
        subtitle.setTextColor(0xff6b7280);
        subtitle.setTextSize(12.5f);
        subtitle.setPadding(0, ViewBuilderFactory.dp(2), 0, ViewBuilderFactory.dp(10));
        sheet.addView(subtitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView createLocal = new TextView(activity);
        createLocal.setText(AppStrings.t(activity, "create_new_local_playlist"));
        createLocal.setGravity(Gravity.CENTER);
        createLocal.setTextColor(0xffea580c);
        createLocal.setTextSize(13.5f);
        createLocal.setPadding(ViewBuilderFactory.dp(14), ViewBuilderFactory.dp(10), ViewBuilderFactory.dp(14), ViewBuilderFactory.dp(10));
        createLocal.setBackground(ViewBuilderFactory.createPillDrawable(0xfffff7ed, 0xfffed7aa));
        ViewBuilderFactory.applySoftButtonShadow(createLocal);
        createLocal.setOnClickListener(v -> {
            dialog.dismiss();
            promptCreatePlaylistForSongs(activity, songs);
        });
        LinearLayout.LayoutParams createLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        createLp.bottomMargin = ViewBuilderFactory.dp(12);
        sheet.addView(createLocal, createLp);

        ListView list = new ListView(activity);
        List<String> names = new ArrayList<>();
        for (Playlist p : playlists) {
            if (p == null || p.id == null || p.id.isEmpty()) continue;
            targets.add(p);
            names.add(AppStrings.t(activity, "local_prefix") + p.name);
        }
        // The placeholder row sits at position 0 while targets is empty, so the bounds check in
        // the click listener fails. Tapping it does nothing, and because this listener dismisses
        // only on success, the sheet stays open.
        if (names.isEmpty()) names.add(AppStrings.t(activity, "no_local_playlists"));
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (position < targets.size()) {
                Playlist target = targets.get(position);
                if (target != null) {
                    // Unlike the single-song sheet, the dismiss happens inside the success path
                    // only, so a tap that adds nothing leaves the sheet open.
                    activity.playlistDataManager().addSongsToLocalPlaylist(songs, target.id, target.name);
                    dialog.dismiss();
                }
            }
        });
        list.setDivider(new ColorDrawable(0xffe5e7eb));
        list.setDividerHeight(1);
        list.setVerticalScrollBarEnabled(false);
        list.setSelector(android.R.color.transparent);
        // A fixed 260dp height, so the list scrolls inside the sheet rather than growing with the
        // number of playlists.
        sheet.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewBuilderFactory.dp(260)));

        TextView cancel = new TextView(activity);
        cancel.setText(AppStrings.t(activity, "cancel"));
        cancel.setGravity(Gravity.CENTER);
        cancel.setTextColor(0xff6b7280);
        cancel.setTextSize(14);
        cancel.setPadding(ViewBuilderFactory.dp(16), ViewBuilderFactory.dp(16), ViewBuilderFactory.dp(16), ViewBuilderFactory.dp(8));
        cancel.setOnClickListener(v -> dialog.dismiss());
        sheet.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        finishBottomSheet(activity, dialog, scrim, sheet);
    }

    static void promptCreatePlaylistForSong(MainActivity activity, Song song) {
        EditText name = UiFactory.input(activity, AppStrings.t(activity, "playlist_name"), ViewBuilderFactory.dp(52));
        name.setSingleLine(true);
        // An AlertDialog positive button closes its dialog after the listener returns, even when
        // the listener returns early. An empty name therefore shows the toast and also closes the
        // prompt, and the name that was typed is lost.
        new AlertDialog.Builder(activity)
                .setTitle(AppStrings.t(activity, "create_playlist"))
                .setView(name)
                .setPositiveButton(AppStrings.t(activity, "create"), (dialog, which) -> {
                    String playlistName = name.getText() == null ? "" : name.getText().toString().trim();
                    if (playlistName.isEmpty()) {
                        activity.toast(AppStrings.t(activity, "playlist_name_required"));
                        return;
                    }
                    // The playlist is created and the song is added in a single call to the data
                    // manager.
                    activity.playlistDataManager().createLocalPlaylistAndAddSong(song, playlistName);
                })
                .setNegativeButton(AppStrings.t(activity, "cancel"), null)
                .show();
    }

    static void promptCreatePlaylistForSongs(MainActivity activity, List<Song> songs) {
        EditText name = UiFactory.input(activity, AppStrings.t(activity, "playlist_name"), ViewBuilderFactory.dp(52));
        name.setSingleLine(true);
        new AlertDialog.Builder(activity)
                .setTitle(AppStrings.t(activity, "create_playlist"))
                .setMessage(songs == null ? AppStrings.t(activity, "no_songs_selected") : songs.size() + " " + AppStrings.t(activity, "selected"))
                .setView(name)
                .setPositiveButton(AppStrings.t(activity, "create"), (dialog, which) -> {
                    String playlistName = name.getText() == null ? "" : name.getText().toString().trim();
                    if (playlistName.isEmpty()) {
                        activity.toast(AppStrings.t(activity, "playlist_name_required"));
                        return;
                    }
                    activity.playlistDataManager().createLocalPlaylistAndAddSongs(songs, playlistName);
                })
                .setNegativeButton(AppStrings.t(activity, "cancel"), null)
                .show();
    }

    static void showCurrentPlaylistManageBottomSheet(MainActivity activity) {
        // Looks the playlist up again by the activity's current playlist id. If nothing is found,
        // a toast is shown instead of the action sheet.
        Playlist playlist = activity.findPlaylistById(activity.currentPlaylistIdValue());
        if (playlist == null) {
            activity.toast(AppStrings.t(activity, "playlist_not_found"));
            return;
        }
        showPlaylistActionsBottomSheet(activity, playlist);
    }

    private static FrameLayout createScrimRoot(MainActivity activity, Dialog dialog) {
        FrameLayout scrim = new FrameLayout(activity);
        // Fills the whole dialog window, so the backdrop View added below covers the entire screen
        // behind the card.
        scrim.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        View bg = new View(activity);
        // Translucent black that dims the screen behind the sheet. The window fills the screen, so
        // this view's click listener is what lets a tap beside the card close the dialog.
        bg.setBackgroundColor(0x3d000000);
        bg.setOnClickListener(v -> dialog.dismiss());
        scrim.addView(bg, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return scrim;
    }

    /**
     * Shared card for every sheet: a vertical layout with a gradient background and 8dp elevation.
     */
    private static LinearLayout createBottomSheet(MainActivity activity) {
        LinearLayout sheet = UiFactory.vertical(activity);
        sheet.setPadding(ViewBuilderFactory.dp(16), ViewBuilderFactory.dp(12), ViewBuilderFactory.dp(16), ViewBuilderFactory.dp(16));
        sheet.setBackground(ViewBuilderFactory.createGradientCard(0xfffffcf7, 0xfffff7ed, Color.WHITE));
        sheet.setElevation(ViewBuilderFactory.dp(8));
        // Child clipping and padding clipping are both turned off, so the shadows that
        // applySoftButtonShadow adds to pill buttons can draw past their own bounds and into the
        // sheet's padding.
        sheet.setClipChildren(false);
        sheet.setClipToPadding(false);
        return sheet;
    }

    /**
     * The card is full width with 12dp side margins and sits 16dp above the bottom edge
     * (Gravity.BOTTOM), so it floats over the scrim instead of touching the screen edges.
     */
    private static FrameLayout.LayoutParams sheetLayoutParams(MainActivity activity) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        params.leftMargin = ViewBuilderFactory.dp(12);
        params.rightMargin = ViewBuilderFactory.dp(12);
        params.bottomMargin = ViewBuilderFactory.dp(16);
        return params;
    }

    /**
     * A 44x5dp pill centred above the content, with 12dp of space below it. Its border colour has
     * zero alpha, so only the fill shows.
     */
    private static void addHandle(MainActivity activity, LinearLayout sheet) {
        View handle = new View(activity);
        handle.setBackground(ViewBuilderFactory.createPillDrawable(0xffd8dee8, 0x00d8dee8));
        LinearLayout.LayoutParams handleLp = new LinearLayout.LayoutParams(ViewBuilderFactory.dp(44), ViewBuilderFactory.dp(5));
        handleLp.gravity = Gravity.CENTER_HORIZONTAL;
        handleLp.bottomMargin = ViewBuilderFactory.dp(12);
        sheet.addView(handle, handleLp);
    }

    private static void finishBottomSheet(MainActivity activity, Dialog dialog, FrameLayout scrim, LinearLayout sheet) {
        // The scrim becomes the content before the window is sized. The window is then made full
        // screen with a transparent background, so the only dimming comes from the scrim.
        dialog.setContentView(scrim);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
        // Slide the sheet up and fade it in once laid out
        sheet.setTranslationY(ViewBuilderFactory.dp(80));
        sheet.setAlpha(0f);
        sheet.post(() -> sheet.animate().translationY(0f).alpha(1f).setDuration(220).start());
    }

    private static void promptRenameLocalPlaylist(MainActivity activity, Playlist playlist) {
        // The local-id check is repeated here, so this prompt never opens for a server or QQ
        // playlist, even if it is called directly.
        if (playlist == null || !activity.playlistDataManager().isLocalPlaylistId(playlist.id)) return;
        EditText name = UiFactory.input(activity, AppStrings.t(activity, "playlist_name"), ViewBuilderFactory.dp(52));
        name.setSingleLine(true);
        // The field is pre-filled with the current name, so saving without edits renames the
        // playlist to the same trimmed value.
        name.setText(playlist.name);
        new AlertDialog.Builder(activity)
                .setTitle(AppStrings.t(activity, "rename_playlist"))
                .setView(name)
                .setPositiveButton(AppStrings.t(activity, "save"), (dialog, which) -> {
                    // As with the other AlertDialog prompts, an empty name shows a toast, but the
                    // prompt still closes and nothing is renamed.
                    String newName = name.getText() == null ? "" : name.getText().toString().trim();
                    if (newName.isEmpty()) {
                        activity.toast(AppStrings.t(activity, "playlist_name_required"));
                        return;
                    }
                    activity.playlistDataManager().renameLocalPlaylist(playlist.id, newName);
                })
                .setNegativeButton(AppStrings.t(activity, "cancel"), null)
                .show();
    }

    /**
     * Deletes only after confirmation. The message is built by placing the playlist name between
     * the prefix and suffix strings, and the delete button calls deleteLocalPlaylist with the
     * playlist id straight away.
     */
    private static void confirmDeleteLocalPlaylist(MainActivity activity, Playlist playlist) {
        if (playlist == null || !activity.playlistDataManager().isLocalPlaylistId(playlist.id)) return;
        new AlertDialog.Builder(activity)
                .setTitle(AppStrings.t(activity, "delete_playlist"))
                .setMessage(AppStrings.t(activity, "delete_playlist_message_prefix") + playlist.name + AppStrings.t(activity, "delete_playlist_message_suffix"))
                .setPositiveButton(AppStrings.t(activity, "delete"), (dialog, which) -> activity.playlistDataManager().deleteLocalPlaylist(playlist.id))
                .setNegativeButton(AppStrings.t(activity, "cancel"), null)
                .show();
    }
}
