package com.miretor.navidrome;

import static com.miretor.navidrome.AppTestSupport.dialogRoot;
import static com.miretor.navidrome.AppTestSupport.root;
import static com.miretor.navidrome.AppTestSupport.waitFor;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowToast;

/** Servers as a user works with them: the Servers card of the System page, home tiles, list rows. */
final class ServerTestSupport {
    static final String USER = "alice";
    static final String PASSWORD = "secret";

    private ServerTestSupport() {
    }

    /** The first visible input with this hint. */
    static EditText input(View root, String hint) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof EditText && hint.contentEquals(String.valueOf(((EditText) root).getHint()))) {
            return (EditText) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText found = input(((ViewGroup) root).getChildAt(i), hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the first visible view whose whole text is this (or its nearest clickable ancestor). */
    static void tap(View root, String text) {
        for (TextView view : AppTestSupport.texts(root, text)) {
            if (view.getText().toString().equals(text)) {
                View target = view;
                while (!target.isClickable() && target.getParent() instanceof View) {
                    target = (View) target.getParent();
                }
                target.performClick();
                AppTestSupport.idle();
                return;
            }
        }
        fail("no visible view shows exactly \"" + text + "\"");
    }

    /** Fills the open server editor (type index: 0 Subsonic, 1 Jellyfin) and taps Save. */
    static void fillEditor(MainActivity a, int type, String name, String url, String user, String password) {
        View sheet = dialogRoot();
        ((Spinner) find(sheet, Spinner.class)).setSelection(type);
        input(sheet, AppTestSupport.t(a, "profile_name")).setText(name);
        input(sheet, AppTestSupport.t(a, "server_url")).setText(url);
        input(sheet, AppTestSupport.t(a, "username")).setText(user);
        input(sheet, AppTestSupport.t(a, "password")).setText(password);
        tap(sheet, AppTestSupport.t(a, "save"));
    }

    static void openSystemPage(MainActivity a) {
        AppTestSupport.byDescription(root(a), AppTestSupport.t(a, "system")).performClick();
        AppTestSupport.idle();
    }

    /** The first view of this class under root. */
    static View find(View root, Class<?> type) {
        if (type.isInstance(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** System page, "+ Add Server", the editor, Save; then waits for the login and its sync. */
    static void addServer(MainActivity a, int type, String name, String url) {
        openSystemPage(a);
        tap(root(a), AppTestSupport.t(a, "add_server"));
        fillEditor(a, type, name, url, USER, PASSWORD);
        waitFor(name + " connected", () -> serverRow(a, name).contains("Connected") && !a.songsRefreshInProgress);
    }

    /** The text of the server card's row of that profile (name, URL, song count and state). */
    static String serverRow(MainActivity a, String name) {
        for (TextView view : AppTestSupport.texts(a.serverListContainer, name + " (")) {
            ViewGroup info = (ViewGroup) view.getParent();
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < info.getChildCount(); i++) {
                text.append(((TextView) info.getChildAt(i)).getText()).append('\n');
            }
            return text.toString();
        }
        return "";
    }

    static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Songs page, back to the home panel, then the tile with this title. */
    static void openTile(MainActivity a, String title) {
        AppTestSupport.byDescription(root(a), AppTestSupport.t(a, "songs")).performClick();
        AppTestSupport.idle();
        while (a.librarySection != MainActivity.LibrarySection.HOME) {
            a.libraryBackButton.performClick();
            AppTestSupport.idle();
        }
        tap(a.homePanel, title);
    }

    /** The first line (title) of each row the library list shows. */
    static List<String> rows(MainActivity a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.adapter.getCount(); i++) {
            String text = String.valueOf(a.adapter.getItem(i));
            int newline = text.indexOf('\n');
            out.add(newline < 0 ? text : text.substring(0, newline));
        }
        return out;
    }

    /** Taps the list row whose title is this text. */
    static void clickRow(MainActivity a, String title) {
        int position = rows(a).indexOf(title);
        if (position < 0) {
            fail("no row " + title + " in " + rows(a));
        }
        a.libraryListView.setSelection(position);
        AppTestSupport.idle();
        View row = a.libraryListView.getChildAt(position - a.libraryListView.getFirstVisiblePosition());
        row.performClick();
        AppTestSupport.idle();
    }
}
