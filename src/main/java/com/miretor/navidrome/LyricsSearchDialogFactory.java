/*
 * Builds a full-screen lyrics search dialog with a form prefilled from the current song, runs the
 * search on a background thread and lists the hits as tappable cards. Tapping a card opens a small
 * spinner dialog and fetches that result's lyrics on another thread. The lyrics are parsed into
 * line or word entries and handed to the activity, and both dialogs close. The lyrics API profile
 * that is active when the dialog opens decides whether the Oiapi or the VKeys client is used, for
 * both search and fetch. Every view change after network work is posted back through
 * runOnUiThread.
 */
package com.miretor.navidrome;

import static com.miretor.navidrome.LyricsParser.parseLineLyrics;
import static com.miretor.navidrome.LyricsParser.parseWordLyrics;
import static com.miretor.navidrome.ViewBuilderFactory.createFrostedGlassPageBackground;
import static com.miretor.navidrome.ViewBuilderFactory.createPillDrawable;
import static com.miretor.navidrome.ViewBuilderFactory.createRoundedCard;
import static com.miretor.navidrome.ViewBuilderFactory.dp;
import static com.miretor.navidrome.ViewBuilderFactory.styleSheetInput;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class LyricsSearchDialogFactory {

    /**
     * Reads the current song and the active profile once, when the dialog opens, so later searches
     * in this dialog do not see changes to either.
     */
    static void showAdvancedLyricsSearch(MainActivity activity) {
        // May be null; both inputs then start empty.
        Song song = activity.currentSongValue();
        // The window layout is also forced to MATCH_PARENT after the content is set.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout root = UiFactory.vertical(activity);
        root.setBackground(createFrostedGlassPageBackground());
        root.setPadding(0, dp(8), 0, 0);

        LinearLayout header = UiFactory.horizontal(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(12), dp(8), dp(12), dp(8));

        ImageButton closeButton = UiFactory.iconButton(activity, R.drawable.ic_feather_arrow_left,
                AppStrings.t(activity, "back"));
        closeButton.setOnClickListener(v -> dialog.dismiss());
        header.addView(closeButton, new LinearLayout.LayoutParams(dp(40), dp(40)));

        TextView titleLabel = new TextView(activity);
        titleLabel.setText(AppStrings.t(activity, "search_lyrics"));
        titleLabel.setTextColor(0xFF111827);
        titleLabel.setTextSize(18);
        titleLabel.setTypeface(titleLabel.getTypeface(), Typeface.BOLD);
        titleLabel.setPadding(dp(8), 0, 0, 0);
        header.addView(titleLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(header);

        LinearLayout form = UiFactory.vertical(activity);
        form.setPadding(dp(16), dp(16), dp(16), dp(16));

        TextView hint = new TextView(activity);
        hint.setText(AppStrings.t(activity, "search_lyrics_hint"));
        hint.setTextColor(0xFF6B7280);
        hint.setTextSize(13);
        hint.setPadding(0, 0, 0, dp(12));
        form.addView(hint);

        EditText titleInput = UiFactory.input(activity, AppStrings.t(activity, "title"), dp(48));
        styleSheetInput(titleInput);
        titleInput.setText(song != null ? song.title : "");
        form.addView(titleInput);

        EditText artistInput = UiFactory.input(activity, AppStrings.t(activity, "artist"), dp(48));
        styleSheetInput(artistInput);
        artistInput.setText(song != null ? song.artist : "");
        LinearLayout.LayoutParams artistParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        artistParams.topMargin = dp(8);
        form.addView(artistInput, artistParams);

        LinearLayout btnRow = UiFactory.horizontal(activity);
        btnRow.setPadding(0, dp(8), 0, dp(4));
        btnRow.setGravity(Gravity.END);

        ProgressBar progress = new ProgressBar(activity);
        progress.setVisibility(View.GONE);
        progress.setIndeterminate(true);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(28), dp(28));
        progressParams.gravity = Gravity.CENTER_VERTICAL;
        progressParams.rightMargin = dp(8);
        btnRow.addView(progress, progressParams);

        Button searchButton = UiFactory.button(activity, AppStrings.t(activity, "search"));
        searchButton.setAllCaps(false);
        searchButton.setTextSize(14);
        searchButton.setTextColor(0xFFEA580C);
        searchButton.setBackground(createPillDrawable(0xFFFFF7ED, 0xFFFED7AA));
        btnRow.addView(searchButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40)));
        form.addView(btnRow);

        LinearLayout resultsArea = UiFactory.vertical(activity);
        resultsArea.setVisibility(View.GONE);
        resultsArea.setPadding(0, dp(8), 0, 0);

        TextView statusText = new TextView(activity);
        statusText.setTextColor(0xFF6B7280);
        statusText.setTextSize(12);
        statusText.setPadding(0, 0, 0, dp(8));
        resultsArea.addView(statusText);

        LinearLayout resultsList = UiFactory.vertical(activity);
        resultsArea.addView(resultsList);
        form.addView(resultsArea);

        // Captured once and shared by every search click and by every result row's fetch; a null
        // profile means the VKeys client with its built-in default base URL.
        LyricsApiProfile activeProfile = activity.findActiveLyricsApiProfile();

        searchButton.setOnClickListener(v -> {
            // The query is title and artist joined by one space, skipping blank parts; for
            // example, title "Song A" and artist "Artist B" give "Song A Artist B", and a blank
            // title gives just "Artist B".
            String title = titleInput.getText().toString().trim();
            String artist = artistInput.getText().toString().trim();
            StringBuilder query = new StringBuilder();
            if (!title.isEmpty()) query.append(title);
            if (!artist.isEmpty()) {
                if (query.length() > 0) query.append(" ");
                query.append(artist);
            }
            // When both fields are blank, a toast is shown and no request starts.
            if (query.length() == 0) {
                activity.toast(AppStrings.t(activity, "enter_title_artist"));
                return;
            }

            // The button stays disabled while the request runs, so repeated taps cannot start
            // parallel searches; it is re-enabled on both the success path and the failure path.
            searchButton.setEnabled(false);
            progress.setVisibility(View.VISIBLE);
            resultsArea.setVisibility(View.GONE);

            // The network search runs off the main thread, because Android views may only be
            // touched on the UI thread and network calls must stay off it.
            new Thread(() -> {
                try {
                    List<LyricsSearchResult> results;
                    // Oiapi is used only when a profile exists and reports isOiapi; every other
                    // case, including no profile, uses VKeys.
                    if (activeProfile != null && activeProfile.isOiapi()) {
                        OiapiLyricsClient client = new OiapiLyricsClient(activeProfile.baseUrl);
                        results = client.search(query.toString());
                    } else {
                        VKeysLyricsClient client = new VKeysLyricsClient(
                                activeProfile != null ? activeProfile.baseUrl : "https://api.vkeys.cn/v2/music/tencent");
                        results = client.search(query.toString());
                    }
                    activity.runOnUiThread(() -> {
                        searchButton.setEnabled(true);
                        progress.setVisibility(View.GONE);
                        // Clears the earlier hits so that a new successful search replaces them
                        // rather than appending to them.
                        resultsList.removeAllViews();
                        if (results.isEmpty()) {
                            statusText.setText(AppStrings.t(activity, "no_results"));
                        } else {
                            // The status shows the count followed by the localized suffix; for
                            // example, 3 hits give "3 " followed by the result_count text.
                            statusText.setText(results.size() + " " + AppStrings.t(activity, "result_count"));
                            for (int i = 0; i < results.size(); i++) {
                                resultsList.addView(
                                        buildLyricsSearchResultRow(activity, results.get(i), i, dialog, activeProfile));
                                // Adds a 1dp transparent spacer between rows only, with none after
                                // the last row.
                                if (i < results.size() - 1) {
                                    View divider = new View(activity);
                                    divider.setBackgroundColor(Color.TRANSPARENT);
                                    resultsList.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
                                }
                            }
                        }
                        resultsArea.setVisibility(View.VISIBLE);
                    });
                } catch (Exception e) {
                    // Any exception from the client, including runtime ones, ends here.
                    // resultsList is not cleared, so rows from an earlier search stay visible
                    // under the error text.
                    activity.runOnUiThread(() -> {
                        searchButton.setEnabled(true);
                        progress.setVisibility(View.GONE);
                        statusText.setText(AppStrings.t(activity, "search_failed") + ": " + e.getMessage());
                        resultsArea.setVisibility(View.VISIBLE);
                    });
                }
            }).start();
        });

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(form);
        // A weight of 1 with zero height lets the scroll area fill all the space below the header.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        dialog.setContentView(root);
        // getWindow() can return null.
        if (dialog.getWindow() != null)
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
    }

    /**
     * Builds one clickable card showing the title, an optional artist line and an optional detail
     * line; tapping the row starts the lyrics fetch for this result, using the same profile as the
     * search.
     */
    private static View buildLyricsSearchResultRow(MainActivity activity, LyricsSearchResult result, int index,
            Dialog parentDialog, LyricsApiProfile profile) {
        LinearLayout row = UiFactory.horizontal(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), dp(10), dp(12), dp(10));
        row.setClickable(true);
        row.setFocusable(true);
        row.setBackground(createRoundedCard(0xFFFFFCF7, 0xFFFFFFFF));
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.bottomMargin = dp(8);
        row.setLayoutParams(rowParams);

        LinearLayout infoCol = UiFactory.vertical(activity);

        TextView nameLabel = new TextView(activity);
        nameLabel.setText(result.title);
        nameLabel.setTextColor(0xFF111827);
        nameLabel.setTextSize(15);
        nameLabel.setTypeface(nameLabel.getTypeface(), Typeface.BOLD);
        infoCol.addView(nameLabel);

        // The artist line is left out when the artist is empty; result.artist must be non-null
        // because isEmpty is called on it.
        if (!result.artist.isEmpty()) {
            TextView artistLine = new TextView(activity);
            artistLine.setText(result.artist);
            artistLine.setTextColor(0xFF6B7280);
            artistLine.setTextSize(13);
            infoCol.addView(artistLine);
        }

        // The detail line joins album and duration with a middle dot. Duration in seconds is shown
        // as m:ss; for example, 245 becomes 4:05, and album "Live" gives "Live · 4:05". A zero or
        // negative duration is left out, and the whole line is skipped when both parts are empty.
        StringBuilder detail = new StringBuilder();
        if (!result.album.isEmpty()) detail.append(result.album);
        if (result.duration > 0) {
            if (detail.length() > 0) detail.append(" \u00b7 ");
            int min = result.duration / 60;
            int sec = result.duration % 60;
            detail.append(String.format(Locale.US, "%d:%02d", min, sec));
        }
        if (detail.length() > 0) {
            TextView detailLabel = new TextView(activity);
            detailLabel.setText(detail.toString());
            detailLabel.setTextColor(0xff9ca3af);
            detailLabel.setTextSize(12);
            infoCol.addView(detailLabel);
        }

        row.addView(infoCol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // This button has no listener of its own; selection is handled by the row's listener.
        ImageButton moreBtn = UiFactory.iconButton(activity, R.drawable.ic_feather_more_vertical,
                AppStrings.t(activity, "select"));
        moreBtn.setColorFilter(0xff9ca3af);
        row.addView(moreBtn, new LinearLayout.LayoutParams(dp(32), dp(32)));

        row.setOnClickListener(v -> fetchAndApplyLyricsResult(activity, result, profile, parentDialog));

        return row;
    }

    /**
     * Fetches the full lyrics for a chosen result and applies them through the activity; a null
     * result or one with an empty id is ignored without any UI.
     */
    private static void fetchAndApplyLyricsResult(MainActivity activity, LyricsSearchResult result,
            LyricsApiProfile profile, Dialog parentDialog) {
        if (result == null || result.id.isEmpty())
            return;

        // A small spinner dialog, 200x120dp on a transparent window background, that cannot be
        // cancelled and stays up for the whole fetch.
        Dialog loadingDialog = new Dialog(activity);
        LinearLayout layout = UiFactory.vertical(activity);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(dp(32), dp(32), dp(32), dp(32));

        ProgressBar spinner = new ProgressBar(activity);
        spinner.setIndeterminate(true);
        layout.addView(spinner, new LinearLayout.LayoutParams(dp(40), dp(40)));

        TextView hint = new TextView(activity);
        hint.setText(AppStrings.t(activity, "fetching_lyrics"));
        hint.setTextColor(0xFF6B7280);
        hint.setTextSize(14);
        hint.setPadding(0, dp(12), 0, 0);
        hint.setGravity(Gravity.CENTER);
        layout.addView(hint);

        loadingDialog.setContentView(layout);
        if (loadingDialog.getWindow() != null) {
            loadingDialog.getWindow().setLayout(dp(200), dp(120));
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        new Thread(() -> {
            try {
                String lyrics = null;
                // With Oiapi, each format from supportedFormats is tried in order until one gives
                // non-empty lyrics; if every format fails, lyrics keeps the last attempt's null or
                // empty value.
                if (profile != null && profile.isOiapi()) {
                    OiapiLyricsClient client = new OiapiLyricsClient(profile.baseUrl);
                    String[] formats = client.supportedFormats();
                    // Try each supported format until one yields lyrics
                    for (String f : formats) {
                        lyrics = client.fetchLyricsById(result.id, f);
                        if (lyrics != null && !lyrics.isEmpty())
                            break;
                    }
                } else {
                    VKeysLyricsClient client = new VKeysLyricsClient(
                            profile != null ? profile.baseUrl : "https://api.vkeys.cn/v2/music/tencent");
                    lyrics = client.fetchLyricsById(result.id);
                }

                // When no lyrics are found, both the loading dialog and the search dialog close
                // and a toast is shown.
                if (lyrics == null || lyrics.isEmpty()) {
                    activity.runOnUiThread(() -> {
                        loadingDialog.dismiss();
                        parentDialog.dismiss();
                        activity.toast(AppStrings.t(activity, "no_lyrics_result"));
                    });
                    return;
                }

                // Line-timed parsing is tried first; word-level parsing runs only when line
                // parsing yields no entries.
                List<LyricEntry> entries = parseLineLyrics(lyrics);
                if (entries.isEmpty()) {
                    entries = parseWordLyrics(lyrics);
                }
                final List<LyricEntry> finalEntries = new ArrayList<>(entries);
                // The word flag is taken from the first entry only; an empty list gives false.
                boolean hasWords = !finalEntries.isEmpty() && finalEntries.get(0).hasWords();
                final String finalLyrics = lyrics;

                // Closes the loading dialog before the search dialog, then passes the raw text,
                // the parsed entries and the word flag to the activity.
                activity.runOnUiThread(() -> {
                    loadingDialog.dismiss();
                    parentDialog.dismiss();
                    activity.applyFetchedLyricsResult(result, profile, finalLyrics, finalEntries, hasWords);
                });
            } catch (Exception e) {
                // On failure only the loading dialog closes, so the search dialog stays open and
                // another result can be picked.
                activity.runOnUiThread(() -> {
                    loadingDialog.dismiss();
                    activity.toast(AppStrings.t(activity, "fetch_lyrics_failed") + ": " + e.getMessage());
                });
            }
        }).start();
    }
}
