/*
 * Robolectric tests drive MainActivity against the update server from AppTestSupport: a test
 * publishes a release (version, notes, download url), starts a check from the System page or at
 * launch, and waits until a dialog shows the expected string. UpdateChecker's version ordering is
 * pinned down by calling compareVersions through reflection, and another test fills AppLog and
 * works the log viewer's list, copy and clear buttons. latestShows looks only at the newest
 * dialog, while updateSheets counts every dialog shown so far, which lets the ignore test tell a
 * sheet from start apart from one opened on request.
 */
package com.miretor.navidrome;

import static com.miretor.navidrome.AppTestSupport.byDescription;
import static com.miretor.navidrome.AppTestSupport.click;
import static com.miretor.navidrome.AppTestSupport.dialogRoot;
import static com.miretor.navidrome.AppTestSupport.idle;
import static com.miretor.navidrome.AppTestSupport.launch;
import static com.miretor.navidrome.AppTestSupport.root;
import static com.miretor.navidrome.AppTestSupport.shows;
import static com.miretor.navidrome.AppTestSupport.t;
import static com.miretor.navidrome.AppTestSupport.texts;
import static com.miretor.navidrome.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The update check (from the About card and at start) and the log viewer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAndLogTest {
    @After
    public void withdrawRelease() {
        // Empty version, notes and url is what gives the no-releases sheet, so the next test
        // starts with nothing offered, including to the check that runs at launch.
        AppTestSupport.updateServer().publish("", "", "");
    }

    @Test
    public void aboutCardCheckShowsNewerSameAndNoRelease() {
        MainActivity activity = launch();
        byDescription(root(activity), t(activity, "system")).performClick();
        AppTestSupport.updateServer().publish("1.6.0", "Faster sync", "http://127.0.0.1:9/app.apk");
        click(root(activity), t(activity, "check_updates"));
        // The result sheet is awaited rather than asserted right after the click.
        waitFor("update sheet", () -> latestShows(t(activity, "new_version")));
        assertTrue(shows(dialogRoot(), t(activity, "update_to_version") + " 1.6.0"));
        assertTrue(shows(dialogRoot(), "Faster sync"));
        ServerTestSupport.tap(dialogRoot(), t(activity, "update_now"));
        // Update now must start an ACTION_VIEW intent on the published url; action and data are
        // joined so a failure shows both at once.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1:9/app.apk", open.getAction() + " " + open.getDataString());

        // A release equal to the running version must give the up-to-date sheet, not an offer.
        AppTestSupport.updateServer().publish("1.5.0.555", "", "");
        click(root(activity), t(activity, "check_updates"));
        waitFor("up-to-date sheet", () -> latestShows(t(activity, "up_to_date")));

        AppTestSupport.updateServer().publish("", "", "");
        click(root(activity), t(activity, "check_updates"));
        waitFor("no-releases sheet", () -> latestShows(t(activity, "no_releases_message")));
    }

    @Test
    public void startupCheckOffersNewerVersionUntilIgnored() {
        AppTestSupport.updateServer().publish("1.6.0", "Faster sync", "");
        MainActivity first = launch();
        waitFor("update sheet at start", () -> latestShows(t(first, "new_version")));
        ((CheckBox) texts(dialogRoot(), t(first, "ignore_this_update")).get(0)).setChecked(true);
        ServerTestSupport.tap(dialogRoot(), t(first, "ok"));

        // Started again, the ignored version stays quiet; asked for, it is still offered.
        MainActivity second = launch();
        // Taken before asking, so a sheet opened at start would already be in it; the request must
        // add exactly one more.
        int before = updateSheets(t(second, "new_version"));
        byDescription(root(second), t(second, "system")).performClick();
        click(root(second), t(second, "check_updates"));
        waitFor("update sheet on request", () -> updateSheets(t(second, "new_version")) > before);
        // Lets further queued work run, so the equality below also catches a second sheet opened
        // late.
        AppTestSupport.idle();
        assertEquals(before + 1, updateSheets(t(second, "new_version")));
    }

    @Test
    public void versionsCompareByNumberedParts() {
        assertTrue(compare("1.5.0.556", "1.5.0.555") > 0);
        // Parts compare as numbers, 10 against 9, where plain text order would put "1.10" first.
        assertTrue(compare("1.10", "1.9") > 0);
        assertTrue(compare("1.5", "1.5.0.555") < 0);
        // A leading v is dropped before comparing.
        assertEquals(0, compare("v1.5.0.555", "1.5.0.555"));
        assertEquals(0, compare("1.5.0.555.0", "1.5.0.555"));
        // An empty version ranks below 1.0.
        assertTrue(compare("", "1.0") < 0);
        // A part that is no number makes the whole text compare as text.
        assertTrue(compare("1.5.0.555b", "1.5.0.555") > 0);
    }

    @Test
    public void logViewerListsCopiesAndClears() {
        MainActivity activity = launch();
        // Cleared after launch so the list holds only the one entry written next.
        AppLog.clear();
        AppLog.w("QQ", "user playlists failed");
        // A long press on the About card's update button opens the viewer.
        activity.showPage(2);
        texts(root(activity), t(activity, "check_updates")).get(0).performLongClick();
        // Runs the posted work so the dialog and its ListView exist before the search.
        idle();
        ListView list = (ListView) find(dialogRoot(), ListView.class);
        assertEquals(1, list.getAdapter().getCount());
        String entry = String.valueOf(list.getAdapter().getItem(0));
        // Only the end is checked: W is the level from AppLog.w and QQ the tag; the text before
        // them is not asserted.
        assertTrue(entry, entry.endsWith(" W/QQ: user playlists failed"));

        click(dialogRoot(), "Copy all");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(entry, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Logs copied", ShadowToast.getTextOfLatestToast());

        click(dialogRoot(), "Clear");
        assertEquals("Logs cleared", ShadowToast.getTextOfLatestToast());
        // The same list is read again, so clearing must refresh the open viewer's adapter; one
        // placeholder row stays while AppLog itself is empty.
        assertEquals("No logs yet", String.valueOf(list.getAdapter().getItem(0)));
        assertTrue(AppLog.recentEntries().isEmpty());
    }

    private static int compare(String a, String b) {
        // Only the sign of the result is asserted, apart from 0 meaning equal.
        return ReflectionHelpers.callStaticMethod(UpdateChecker.class, "compareVersions",
                ClassParameter.from(String.class, a), ClassParameter.from(String.class, b));
    }

    private static boolean latestShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // False before any dialog exists or while the newest is hidden, so a dismissed sheet does
        // not end a wait.
        return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text);
    }

    /** How many sheets showing this text were opened so far. */
    private static int updateSheets(String text) {
        int count = 0;
        // Dialogs shown earlier in the test count too, which is why callers compare with a count
        // taken beforehand.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (shows(dialog.getWindow().getDecorView(), text)) count++;
        }
        return count;
    }

    private static View find(View root, Class<?> type) {
        // Depth-first, first match wins: the root itself, then each child's subtree in order; null
        // when no view in the tree has that type.
        if (type.isInstance(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
