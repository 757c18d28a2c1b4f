/*
 * Checks a JSON update endpoint for a newer app version and shows the result in sheet dialogs. The
 * public entry points differ only in the silent flag: a manual check shows a busy indicator and
 * reports every outcome, including errors. A startup check reports only a newer version, and skips
 * it when it matches the version name the user chose to ignore. The HTTP request and parsing run
 * on a new background thread, and all dialogs and busy-state changes are posted back with
 * runOnUiThread. The ignored version is kept in private shared preferences and written from the
 * update dialog's buttons.
 */
package com.miretor.navidrome;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

final class UpdateChecker {
    /**
     * Read once at class load, so changing the system property afterwards has no effect on this
     * class.
     */
    private static final String UPDATE_URL = System.getProperty("update.url", "https://updates.example/api/update");
    private static final String PREFS = "navidrome";
    private static final String KEY_IGNORED_UPDATE_VERSION = "ignored_update_version";

    static void checkForUpdate(MainActivity activity) {
        checkForUpdate(activity, false);
    }

    static void checkForUpdateOnStartup(MainActivity activity) {
        checkForUpdate(activity, true);
    }

    /**
     * Every non-silent path that sets the busy state clears it again before showing a dialog. In
     * silent mode, failures and "no update" results produce no UI at all.
     */
    private static void checkForUpdate(MainActivity activity, boolean silent) {
        if (!silent) {
            activity.setBusy(true, AppStrings.t(activity, "checking_updates"));
        }
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(UPDATE_URL).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "PangThunder/" + BuildConfig.VERSION_NAME);

                int code = conn.getResponseCode();
                // A 404 means the endpoint has no release yet; it gets an informational dialog
                // rather than an error.
                if (code == 404) {
                    activity.runOnUiThread(() -> {
                        if (!silent) {
                            activity.setBusy(false, "");
                            showInfoDialog(activity, AppStrings.t(activity, "no_releases"), AppStrings.t(activity, "no_releases_message"));
                        }
                    });
                    conn.disconnect();
                    return;
                }
                if (code != 200) {
                    activity.runOnUiThread(() -> {
                        if (!silent) {
                            activity.setBusy(false, "");
                            showErrorDialog(activity, "Server returned HTTP " + code);
                        }
                    });
                    conn.disconnect();
                    return;
                }

                String response;
                // The "\A" delimiter makes the whole stream a single token. An empty body makes
                // next() throw, which lands in the catch below as a failed check.
                try (Scanner s = new Scanner(conn.getInputStream(), "UTF-8")) {
                    response = s.useDelimiter("\\A").next();
                } finally {
                    conn.disconnect();
                }

                JSONObject json = new JSONObject(response);
                String latestVersionName = json.optString("version_name", "");
                String releaseNotes = json.optString("release_notes", "");
                String downloadUrl = resolveDownloadUrl(json);

                // Without a version name nothing can be compared, so the response is treated as
                // invalid.
                if (latestVersionName.isEmpty()) {
                    activity.runOnUiThread(() -> {
                        if (!silent) {
                            activity.setBusy(false, "");
                            showErrorDialog(activity, AppStrings.t(activity, "invalid_update_response"));
                        }
                    });
                    return;
                }

                // Only a strictly greater version counts, so equal or older server versions report
                // "up to date".
                boolean hasUpdate = compareVersions(latestVersionName, BuildConfig.VERSION_NAME) > 0;
                // An ignored version is only skipped for silent startup checks.
                boolean ignored = silent && latestVersionName.equals(ignoredUpdateVersion(activity));
                activity.runOnUiThread(() -> {
                    if (!silent) {
                        activity.setBusy(false, "");
                    }
                    if (hasUpdate && !ignored) {
                        showUpdateDialog(activity, latestVersionName, downloadUrl, releaseNotes);
                    } else if (!silent && hasUpdate) {
                        showUpdateDialog(activity, latestVersionName, downloadUrl, releaseNotes);
                    } else if (!silent) {
                        showUpToDateDialog(activity);
                    }
                });

            } catch (Exception e) {
                activity.runOnUiThread(() -> {
                    if (!silent) {
                        activity.setBusy(false, "");
                        showErrorDialog(activity, "Update check failed:\n" + e.getMessage());
                    }
                });
            }
        }).start();
    }

    private static String ignoredUpdateVersion(Context context) {
        return context.getApplicationContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_IGNORED_UPDATE_VERSION, "");
    }

    private static void saveIgnoredUpdateVersion(Context context, String version) {
        context.getApplicationContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_IGNORED_UPDATE_VERSION, version == null ? "" : version)
            .apply();
    }

    /**
     * Returns a negative, zero or positive value like compareTo. A single leading v/V is stripped,
     * and a null on either side counts as equal. Dot-separated parts are compared numerically, and
     * missing parts count as 0. For example, "v1.10" against "1.9" gives 1 because 10 > 9, and
     * "1.2" against "1.2.0" gives 0. If any part is not an integer (e.g. "1.2-beta"), the whole
     * strings are compared lexicographically instead.
     */
    private static int compareVersions(String v1, String v2) {
        if (v1 == null || v2 == null) {
            return 0;
        }
        v1 = v1.trim().replaceAll("^[vV]", "");
        v2 = v2.trim().replaceAll("^[vV]", "");
        if (v1.isEmpty() && v2.isEmpty()) {
            return 0;
        }
        // Any non-empty version ranks above an empty one.
        if (v1.isEmpty()) {
            return -1;
        }
        if (v2.isEmpty()) {
            return 1;
        }
        try {
            String[] p1 = v1.split("\\.");
            String[] p2 = v2.split("\\.");
            int len = Math.max(p1.length, p2.length);
            for (int i = 0; i < len; i++) {
                int n1 = i < p1.length ? Integer.parseInt(p1[i]) : 0;
                int n2 = i < p2.length ? Integer.parseInt(p2[i]) : 0;
                if (n1 != n2) {
                    return Integer.compare(n1, n2);
                }
            }
            return 0;
        } catch (NumberFormatException e) {
            return v1.compareTo(v2);
        }
    }

    /**
     * The ignore checkbox is persisted only when one of the footer or action buttons is pressed,
     * and only if it is checked.
     */
    private static void showUpdateDialog(MainActivity activity, String version, String downloadUrl, String notes) {
        Dialog dialog = new Dialog(activity);
        LinearLayout content = SheetUiFactory.createPlainSheet(activity, dialog, AppStrings.t(activity, "new_version"));

        TextView msg = new TextView(activity);
        msg.setText(AppStrings.t(activity, "update_to_version") + " " + version);
        msg.setTextColor(0xFF1D4ED8);
        msg.setTextSize(15);
        msg.setTypeface(msg.getTypeface(), android.graphics.Typeface.BOLD);
        msg.setPadding(0, 0, 0, ViewBuilderFactory.dp(14));
        content.addView(msg);

        // Notes that are blank after trimming get no heading or body. Long notes are cut to 15
        // lines with an ellipsis.
        if (notes != null && !notes.trim().isEmpty()) {
            TextView notesLabel = new TextView(activity);
            notesLabel.setText(AppStrings.t(activity, "whats_new"));
            notesLabel.setTextColor(0xFF475567);
            notesLabel.setTextSize(13);
            notesLabel.setPadding(0, 0, 0, ViewBuilderFactory.dp(4));
            content.addView(notesLabel);

            TextView notesView = new TextView(activity);
            notesView.setText(notes.trim());
            notesView.setTextColor(0xFF334155);
            notesView.setTextSize(13);
            notesView.setLineSpacing(0, 1.3f);
            notesView.setPadding(0, 0, 0, ViewBuilderFactory.dp(10));
            notesView.setMaxLines(15);
            notesView.setEllipsize(TextUtils.TruncateAt.END);
            content.addView(notesView);
        }

        CheckBox ignoreThisUpdate = new CheckBox(activity);
        ignoreThisUpdate.setText(AppStrings.t(activity, "ignore_this_update"));
        ignoreThisUpdate.setTextColor(0xFF475567);
        ignoreThisUpdate.setTextSize(13);
        ignoreThisUpdate.setPadding(0, 0, 0, ViewBuilderFactory.dp(10));
        content.addView(ignoreThisUpdate, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The download button appears only when the response supplied a release or download URL.
        // Otherwise the dialog offers just an OK button.
        if (downloadUrl != null && !downloadUrl.trim().isEmpty()) {
            content.addView(activity.pillActionButton(AppStrings.t(activity, "update_now"), 0xFFFFFFFF, 0xFF2563EB, v -> {
                // The ignore choice is saved before dismissing, so it is recorded even if opening
                // the link fails.
                if (ignoreThisUpdate.isChecked()) saveIgnoredUpdateVersion(activity, version);
                dialog.dismiss();
                try {
                    Intent open = new Intent(Intent.ACTION_VIEW);
                    open.setData(Uri.parse(downloadUrl.trim()));
                    activity.startActivity(open);
                } catch (Exception e) {
                    activity.statusText.setText(AppStrings.t(activity, "open_download_failed"));
                }
            }), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewBuilderFactory.dp(44)));
            content.addView(SheetUiFactory.buildPlainSheetFooter(activity, AppStrings.t(activity, "later"), v -> {
                if (ignoreThisUpdate.isChecked()) saveIgnoredUpdateVersion(activity, version);
                dialog.dismiss();
            }));
        } else {
            content.addView(SheetUiFactory.buildPlainSheetFooter(activity, AppStrings.t(activity, "ok"), v -> {
                if (ignoreThisUpdate.isChecked()) saveIgnoredUpdateVersion(activity, version);
                dialog.dismiss();
            }));
        }
    }

    private static void showUpToDateDialog(MainActivity activity) {
        Dialog dialog = new Dialog(activity);
        LinearLayout content = SheetUiFactory.createPlainSheet(activity, dialog, AppStrings.t(activity, "up_to_date"));
        TextView msg = new TextView(activity);
        msg.setText(AppStrings.t(activity, "latest_version") + " (v" + BuildConfig.VERSION_NAME + ").");
        msg.setTextColor(0xFF475567);
        msg.setTextSize(14);
        msg.setPadding(0, 0, 0, ViewBuilderFactory.dp(14));
        content.addView(msg);
        content.addView(SheetUiFactory.buildPlainSheetFooter(activity, AppStrings.t(activity, "ok"), v -> dialog.dismiss()));
    }

    private static void showInfoDialog(MainActivity activity, String title, String message) {
        Dialog dialog = new Dialog(activity);
        LinearLayout content = SheetUiFactory.createPlainSheet(activity, dialog, title);
        TextView msg = new TextView(activity);
        msg.setText(message);
        msg.setTextColor(0xFF475567);
        msg.setTextSize(14);
        msg.setPadding(0, 0, 0, ViewBuilderFactory.dp(14));
        content.addView(msg);
        content.addView(SheetUiFactory.buildPlainSheetFooter(activity, AppStrings.t(activity, "ok"), v -> dialog.dismiss()));
    }

    private static void showErrorDialog(MainActivity activity, String message) {
        Dialog dialog = new Dialog(activity);
        LinearLayout content = SheetUiFactory.createPlainSheet(activity, dialog, AppStrings.t(activity, "update_failed"));
        TextView msg = new TextView(activity);
        msg.setText(message);
        msg.setTextColor(0xFFDC2626);
        msg.setTextSize(14);
        msg.setPadding(0, 0, 0, ViewBuilderFactory.dp(14));
        content.addView(msg);
        content.addView(SheetUiFactory.buildPlainSheetFooter(activity, AppStrings.t(activity, "ok"), v -> dialog.dismiss()));
    }

    // Prefers the release page, falling back to the direct download link.
    private static String resolveDownloadUrl(JSONObject json) {
        String releaseUrl = json.optString("release_url", "");
        if (!releaseUrl.isEmpty()) {
            return releaseUrl;
        }
        // Yields "" when both keys are absent, which hides the download button in the update
        // dialog.
        return json.optString("download_url", "");
    }

    /**
     * Static-only helper; never instantiated.
     */
    private UpdateChecker() {
    }
}
