/*
 * Builds the QQ Music sheets on top of MainActivity's plain-sheet helpers and runs their network
 * work through runAsync. A home sheet dismisses itself and opens search, hot playlists or cookie
 * settings. Search and playlist picks call the activity's qqMusicClient off the main thread, then
 * use postMain to show songs through showQQSongs or a toast. The settings sheet can test the typed
 * cookie and uin with a separate client before saving. Every async path clears the busy state on
 * the main thread, on success and on failure.
 */
package com.miretor.navidrome;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/** Builds QQ Music configuration, hot playlist, and song-list dialogs. */
final class QQMusicDialogFactory {
    static void showQQMusicHome(final MainActivity activity) {
        final Dialog dialog = new Dialog(activity);
        LinearLayout root = activity.createPlainSheet(dialog, "QQ Music");
        // The hint only reflects whether the stored cookie is non-empty; it is not validated here.
        boolean configured = !activity.qqMusicCookie().isEmpty();
        TextView hint = new TextView(activity);
        hint.setText(configured ? "已设置 QQ Music Cookie" : "未设置 Cookie，搜索、歌单和播放需要先设置。");
        hint.setTextSize(12);
        hint.setTextColor(0xff64748b);
        hint.setPadding(0, 0, 0, ViewBuilderFactory.dp(10));
        root.addView(hint, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = UiFactory.horizontal(activity);
        buttons.setClipChildren(false);
        buttons.setClipToPadding(false);
        buttons.setPadding(0, 0, 0, ViewBuilderFactory.dp(12));
        // With weightSum 3 and three weight-1 buttons of width 0, each button gets a third of the
        // row, less 3dp margins on each side.
        buttons.setWeightSum(3f);
        Button[] actions = new Button[]{
                activity.pillActionButton("Search", 0xffea580c, 0xfffff7ed, v -> { dialog.dismiss(); showQQMusicSearchDialog(activity); }),
                activity.pillActionButton("Hot", 0xff0f766e, 0xffecfdf5, v -> { dialog.dismiss(); loadHotPlaylists(activity); }),
                activity.pillActionButton("Cookie", 0xff475569, 0xfff1f5f9, v -> { dialog.dismiss(); showQQMusicSettingsDialog(activity); })
        };
        for (int i = 0; i < actions.length; i++) {
            Button button = actions[i];
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewBuilderFactory.dp(34), 1f);
            params.setMargins(ViewBuilderFactory.dp(3), 0, ViewBuilderFactory.dp(3), 0);
            buttons.addView(button, params);
        }
        root.addView(buttons);
        root.addView(activity.buildPlainSheetFooter("Close", v -> dialog.dismiss()));
    }

    static void showQQMusicSearchDialog(final MainActivity activity) {
        final Dialog dialog = new Dialog(activity);
        LinearLayout root = activity.createPlainSheet(dialog, "Search QQ Music");
        EditText keyword = UiFactory.input(activity, "Song, artist, album", ViewBuilderFactory.dp(38));
        ViewBuilderFactory.styleSheetInput(keyword);
        keyword.setSingleLine(true);
        keyword.setInputType(InputType.TYPE_CLASS_TEXT);
        root.addView(keyword, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewBuilderFactory.dp(38)));
        Button search = UiFactory.button(activity, "Search");
        ViewBuilderFactory.styleSheetFooterButton(search, 0xffea580c, 0xfffff7ed, 0xfffed7aa);
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewBuilderFactory.dp(38));
        searchParams.topMargin = ViewBuilderFactory.dp(10);
        root.addView(search, searchParams);
        // Input is trimmed, and empty text shows a toast while leaving the sheet open; otherwise
        // the sheet closes before searching.
        search.setOnClickListener(v -> {
            String value = keyword.getText().toString().trim();
            if (value.isEmpty()) { activity.toast("Search text is required"); return; }
            dialog.dismiss();
            searchSongs(activity, value);
        });
        root.addView(activity.buildPlainSheetFooter("Cancel", v -> dialog.dismiss()));
    }

    static void showQQMusicSettingsDialog(final MainActivity activity) {
        final Dialog dialog = new Dialog(activity);
        LinearLayout root = activity.createPlainSheet(dialog, "QQ Music");
        EditText uin = UiFactory.input(activity, "QQ 号", ViewBuilderFactory.dp(38));
        EditText cookie = UiFactory.input(activity, "粘贴 QQ 音乐 Cookie", ViewBuilderFactory.dp(132));
        TextView cookieHint = new TextView(activity);
        cookieHint.setText("QQ 号用于在 Playlists 中自动同步你的 QQ 音乐歌单。Cookie 获取方法：在电脑浏览器打开 y.qq.com 并登录，按 F12 打开开发者工具，进入 Application/应用 -> Storage/存储 -> Cookies -> https://y.qq.com，复制完整 Cookie 后粘贴到这里。也支持粘贴以 Cookie: 开头的请求头，或包含 _cookie_full 的 JSON。");
        cookieHint.setTextSize(12);
        cookieHint.setTextColor(0xff64748b);
        cookieHint.setLineSpacing(ViewBuilderFactory.dp(2), 1.12f);
        cookieHint.setPadding(0, 0, 0, ViewBuilderFactory.dp(10));
        // The uin field accepts digits only and is prefilled, like the cookie field, from stored
        // config.
        uin.setInputType(InputType.TYPE_CLASS_NUMBER);
        uin.setSingleLine(true);
        ViewBuilderFactory.styleSheetInput(uin);
        uin.setText(activity.qqMusicUin());
        cookie.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        cookie.setSingleLine(false);
        cookie.setMinLines(5);
        cookie.setGravity(Gravity.TOP | Gravity.START);
        ViewBuilderFactory.styleSheetInput(cookie);
        cookie.setText(activity.qqMusicCookie());
        root.addView(cookieHint, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams uinParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewBuilderFactory.dp(38));
        uinParams.bottomMargin = ViewBuilderFactory.dp(8);
        root.addView(uin, uinParams);
        LinearLayout.LayoutParams cookieParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewBuilderFactory.dp(132));
        cookieParams.bottomMargin = ViewBuilderFactory.dp(10);
        root.addView(cookie, cookieParams);

        LinearLayout row = UiFactory.horizontal(activity);
        row.setClipChildren(false);
        row.setClipToPadding(false);
        row.setPadding(0, 0, 0, ViewBuilderFactory.dp(12));
        Button test = UiFactory.button(activity, "测试");
        Button save = UiFactory.button(activity, "保存");
        ViewBuilderFactory.styleSheetFooterButton(test, 0xff0f766e, 0xffecfdf5, 0xffa7f3d0);
        ViewBuilderFactory.styleSheetFooterButton(save, 0xffea580c, 0xfffff7ed, 0xfffed7aa);
        row.addView(test, new LinearLayout.LayoutParams(0, ViewBuilderFactory.dp(38), 1f));
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(0, ViewBuilderFactory.dp(38), 1f);
        saveParams.leftMargin = ViewBuilderFactory.dp(8);
        row.addView(save, saveParams);
        root.addView(row);
        // Testing uses the text currently typed, normalized the same way as save, with the stored
        // base URL, and persists nothing.
        test.setOnClickListener(v -> testConfig(activity, activity.qqMusicBaseUrl(), QQMusicApiClient.normalizeCookieText(cookie.getText().toString()), uin.getText().toString().trim()));
        save.setOnClickListener(v -> {
            String normalized = QQMusicApiClient.normalizeCookieText(cookie.getText().toString());
            // An empty normalized cookie is still saved, which clears the config, and the toast
            // changes to match.
            activity.saveQQMusicConfig(activity.qqMusicBaseUrl(), normalized, uin.getText().toString().trim());
            dialog.dismiss();
            activity.toast(normalized.isEmpty() ? "QQ Music 已清空" : "QQ Music 已保存");
        });
        root.addView(activity.buildPlainSheetFooter("取消", v -> dialog.dismiss()));
    }

    private static void loadHotPlaylists(final MainActivity activity) {
        activity.setBusy(true, "Loading QQ Music...");
        activity.runAsync(() -> {
            try {
                final List<QQMusicApiClient.QQPlaylist> playlists = activity.qqMusicClient().hotPlaylists();
                activity.postMain(() -> { activity.setBusy(false, ""); showHotPlaylistPicker(activity, playlists); });
            } catch (Exception e) {
                activity.postMain(() -> { activity.setBusy(false, ""); activity.toast("QQ Music hot failed: " + e.getMessage()); });
            }
        });
    }

    private static void showHotPlaylistPicker(final MainActivity activity, final List<QQMusicApiClient.QQPlaylist> playlists) {
        // A null or empty result shows a toast and opens no sheet.
        if (playlists == null || playlists.isEmpty()) { activity.toast("No QQ playlists"); return; }
        final Dialog dialog = new Dialog(activity);
        LinearLayout root = activity.createPlainSheet(dialog, "QQ Hot Playlists");
        ListView list = new ListView(activity);
        list.setDivider(new ColorDrawable(0xffe5e7eb));
        list.setDividerHeight(1);
        list.setSelector(android.R.color.transparent);
        // getView restyles the default single-line row's TextView on every bind, including
        // recycled views.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextSize(13);
                view.setTextColor(0xff0f172a);
                return view;
            }
        };
        // Names are added in list order, so an adapter position indexes the same element of
        // playlists on click.
        for (QQMusicApiClient.QQPlaylist playlist : playlists) adapter.add(playlist.name);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> { dialog.dismiss(); loadPlaylistSongs(activity, playlists.get(position)); });
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewBuilderFactory.dp(300)));
        root.addView(activity.buildPlainSheetFooter("Close", v -> dialog.dismiss()));
    }

    private static void searchSongs(final MainActivity activity, final String keyword) {
        activity.setBusy(true, "Searching QQ Music...");
        activity.runAsync(() -> {
            try {
                final List<Song> songs = activity.qqMusicClient().search(keyword, 1, 30);
                // On success the busy state is cleared by showQQSongs rather than here.
                activity.postMain(() -> showQQSongs(activity, songs, "QQ: " + keyword));
            } catch (Exception e) {
                activity.postMain(() -> { activity.setBusy(false, ""); activity.toast("QQ Music search failed: " + e.getMessage()); });
            }
        });
    }

    private static void loadPlaylistSongs(final MainActivity activity, final QQMusicApiClient.QQPlaylist playlist) {
        activity.setBusy(true, "Loading playlist...");
        activity.runAsync(() -> {
            try {
                final List<Song> songs = activity.qqMusicClient().playlistSongs(playlist.id);
                activity.postMain(() -> showQQSongs(activity, songs, playlist.name));
            } catch (Exception e) {
                activity.postMain(() -> { activity.setBusy(false, ""); activity.toast("QQ playlist failed: " + e.getMessage()); });
            }
        });
    }

    private static void showQQSongs(final MainActivity activity, List<Song> songs, String title) {
        // The screen switches to the QQ song state and back returns home. The songs are shown with
        // false as the third argument, unlike the playlist paths, and an empty or null result
        // still clears the screen before the toast.
        activity.enterQQMusicSongsState();
        activity.backAction = activity::showHome;
        activity.showSongs(songs, title, false);
        activity.setBusy(false, "");
        if (songs == null || songs.isEmpty()) activity.toast("No QQ songs");
    }

    private static void testConfig(final MainActivity activity, final String baseUrl, final String cookie, final String uin) {
        activity.setBusy(true, "Testing QQ Music...");
        activity.runAsync(() -> {
            try {
                // A separate client built from the given values lets unsaved input be tested
                // without touching the activity's client.
                QQMusicApiClient probe = new QQMusicApiClient(baseUrl, cookie);
                int hotCount = probe.hotPlaylists().size();
                // A blank uin falls back to the one read from the cookie. If that is also empty,
                // userPlaylists is not called and the count is reported as 0.
                String userUin = uin == null || uin.trim().isEmpty() ? QQMusicApiClient.uinFromCookie(cookie) : uin.trim();
                int userCount = userUin.isEmpty() ? 0 : probe.userPlaylists(userUin).size();
                activity.postMain(() -> { activity.setBusy(false, ""); activity.toast("QQ Music 可用：" + hotCount + " 个热门歌单，" + userCount + " 个个人歌单"); });
            } catch (Exception e) {
                activity.postMain(() -> { activity.setBusy(false, ""); activity.toast("QQ Music 测试失败：" + e.getMessage()); });
            }
        });
    }

    private static String normalizeBase(String value) {
        String base = value == null || value.trim().isEmpty() ? "https://qqmusic-api.example:8888" : value.trim();
        return AppUtil.trimSlash(base);
    }

    /**
     * The private constructor keeps this static-only class from being instantiated.
     */
    private QQMusicDialogFactory() {}
}
