/*
 * Drives MainActivity under Robolectric as a user would, checking start-up restore, page
 * switching, back handling, home tile reordering, language switching and list refresh. Each test
 * launches the activity, sometimes after seeding the "navidrome" shared preferences or the saved
 * playback state. It then feeds the activity clicks, back key events, synthetic touch gestures or
 * drag events, and asserts on its fields and stored preferences. Touch input goes through touch(),
 * which dispatches on the activity and idles after every event. The static touchDownTime it keeps
 * ties each MOVE and UP to the last DOWN, so every gesture must begin with ACTION_DOWN.
 */
package com.miretor.navidrome;

import static com.miretor.navidrome.AppTestSupport.*;
import static org.junit.Assert.*;

import android.content.ClipData;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Start and restore, pages, back, home tiles, language, refresh. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ShellTest {

    @Test
    public void offlineStartRestoresSavedQueuePausedInPlayerBar() throws Exception {
        // Two local songs are written and saved as the playback state with index 1, so the start
        // must restore the second song at 700 ms.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "music");
        List<Song> queue = Arrays.asList(localSong(dir, "a.wav", "First Tune"), localSong(dir, "b.wav", "Second Tune"));
        new PlaybackStateStore(RuntimeEnvironment.getApplication()).save(queue, 1, 700L, true);
        // Lyrics of the restored song come from the files alone: no lyrics API is asked.
        RuntimeEnvironment.getApplication().getSharedPreferences("navidrome", Context.MODE_PRIVATE).edit()
                .putString("lyrics_source_mode", LyricsSourceMode.EMBEDDED.name()).commit();
        // The update server is stopped for the launch and restarted in finally, on the port parsed
        // from the update.url property, so later tests still find it even if the launch throws.
        String updateUrl = System.getProperty("update.url");
        updateServer().stop();
        MainActivity activity;
        try {
            activity = launch();
            // Pumps the main looper in 50 ms steps for 1.5 s of wall time, so work posted during
            // start-up runs before the asserts.
            long until = System.currentTimeMillis() + 1500;
            while (System.currentTimeMillis() < until) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
        } finally {
            updateServer().start(Uri.parse(updateUrl).getPort());
        }
        assertNull("no dialog from the silent update check", ShadowDialog.getLatestDialog());
        assertEquals("Second Tune", activity.compactTitleText.getText().toString());
        assertTrue(shows(activity.bottomPlayerBar, "Second Tune"));
        // A Play description on the mini button, with the player not playing, shows the queue came
        // back paused.
        assertEquals("Play", activity.miniPlayButton.getContentDescription());
        assertFalse(activity.player.isPlaying());
        assertEquals(700L, activity.player.getCurrentPosition());
        assertEquals(2, activity.playbackQueue.size());
        assertTrue(activity.homeScrollView.isShown());
    }

    @Test
    public void startDropsAQueueIndexPastTheEndAndCorruptLists() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "music");
        List<Song> queue = Arrays.asList(localSong(dir, "a.wav", "First Tune"));
        // Index 1 in a one-song queue points past its end.
        new PlaybackStateStore(RuntimeEnvironment.getApplication()).save(queue, 1, 0L, false);
        // Every stored list is overwritten with unparsable JSON; the start must still come up with
        // no servers, the nine default tiles and no current song.
        prefs().edit().putString("serverProfilesJson", "{broken").putString("localFoldersJson", "[oops")
                .putString("homeCardOrderJson", "nope").putString("lyricsApiProfilesJson", "][")
                .putString("songListJson", "{").putString("favoriteSongIdsJson", "x").commit();
        MainActivity activity = launch();
        assertTrue(activity.serverProfiles.isEmpty());
        assertEquals(9, tileGrid(activity).getChildCount());
        assertEquals(t(activity, "no_song_selected"), activity.compactTitleText.getText().toString());
        assertNull(activity.currentSong);
        assertTrue(activity.playbackQueue.isEmpty());
    }

    @Test
    public void switchPagesByTabsAndBySwipe() {
        MainActivity activity = launch();
        // Pages are numbered 0 songs, 1 player, 2 system, matching the views assertPage checks.
        press(activity.playerTabButton);
        assertPage(activity, 1);
        press(activity.systemTabButton);
        assertPage(activity, 2);
        // The player bar is hidden on the System page.
        assertFalse(activity.bottomPlayerBar.isShown());
        press(activity.songsTabButton);
        assertPage(activity, 0);

        // If pageHost spans the 411 dp window, about 1233 px at xxhdpi, then 0.8 to 0.4 drags left
        // from about 986 px to 493 px, 0.4 of the width, and moves one page on; 0.2 to 0.6 moves
        // one page back.
        swipe(activity, 0.8f, 0.4f);
        assertPage(activity, 1);
        swipe(activity, 0.8f, 0.4f);
        assertPage(activity, 2);
        swipe(activity, 0.2f, 0.6f);
        assertPage(activity, 1);
    }

    @Test
    public void swipeCommitsAtAQuarterWidthAndNotFromThePlayerBar() {
        MainActivity activity = launch();
        // A drag of only 0.2 of the width stays under the quarter-width threshold and leaves page
        // 0 shown.
        swipe(activity, 0.8f, 0.6f);
        assertPage(activity, 0);
        // A long drag at the player bar's centre height must not switch pages.
        swipeAt(activity, 0.8f, 0.2f, center(activity.bottomPlayerBar)[1]);
        assertPage(activity, 0);
    }

    @Test
    public void backByHeaderArrowAndBackKey() {
        MainActivity activity = launch();
        // Tapping the import_folder text opens the LOCAL_FOLDERS section.
        click(root(activity), t(activity, "import_folder"));
        assertEquals(MainActivity.LibrarySection.LOCAL_FOLDERS, activity.librarySection);
        // The header's back arrow is found by its content description.
        press(byDescription(root(activity), t(activity, "back")));
        assertEquals(MainActivity.LibrarySection.HOME, activity.librarySection);
        assertTrue(activity.homeScrollView.isShown());

        click(root(activity), t(activity, "import_folder"));
        pressBack(activity);
        assertEquals(MainActivity.LibrarySection.HOME, activity.librarySection);
        press(activity.playerTabButton);
        // On the player page, back returns to page 0 instead of leaving.
        pressBack(activity);
        assertPage(activity, 0);

        // On the Songs home, the first back only shows a toast; only the second moves the task to
        // the back.
        pressBack(activity);
        assertEquals(t(activity, "press_back_desktop"), ShadowToast.getTextOfLatestToast());
        assertFalse(Shadows.shadowOf(activity).isTaskMovedToBack());
        pressBack(activity);
        assertTrue(Shadows.shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void homeTileTapOpensSectionAndDragReorders() {
        MainActivity activity = launch();
        // Both tiles are found by the id each carries as its tag, before anything is reordered.
        View albums = tile(activity, "albums");
        View playlists = tile(activity, "playlists");
        // The tap arrives as touch events at the tile's centre, not through performClick.
        tap(activity, tile(activity, "local"));
        assertEquals(MainActivity.LibrarySection.LOCAL_FOLDERS, activity.librarySection);
        assertTrue(activity.libraryListView.isShown());
        activity.navigateBack();
        idle();

        // The long press sends only ACTION_DOWN; the drag events then go straight to the playlists
        // tile. Dropping albums there puts albums before playlists, and the stored order lists all
        // nine ids.
        longPress(activity, albums);
        drop(playlists, "albums");
        assertEquals("[\"albums\",\"playlists\",\"local\",\"qq_hot\",\"qq_charts\",\"qq_radio\",\"songs\",\"history\",\"discovery\"]",
                prefs().getString("homeCardOrderJson", ""));
        assertEquals(t(activity, "albums"), firstTileTitle(activity));
    }

    @Test
    public void tileDropOnItselfAndUnknownSavedIdsChangeNothing() {
        // The saved order has an unknown id and a duplicate; the start still builds nine tiles
        // with history first.
        prefs().edit().putString("homeCardOrderJson", "[\"gone\",\"history\",\"history\"]").commit();
        MainActivity activity = launch();
        assertEquals(t(activity, "history"), firstTileTitle(activity));
        assertEquals(9, tileGrid(activity).getChildCount());
        // Dropping a tile on itself must not rewrite the stored order, so the odd saved JSON is
        // still there unchanged.
        drop(tile(activity, "songs"), "songs");
        assertEquals("[\"gone\",\"history\",\"history\"]", prefs().getString("homeCardOrderJson", ""));
    }

    @Test
    public void languageSwitchRedrawsInChinese() {
        MainActivity activity = launch();
        press(byDescription(root(activity), t(activity, "language")));
        click(dialogRoot(), "中文");
        idle();
        assertEquals("zh", prefs().getString("app_language", ""));
        // The check runs on whatever MainActivity.instance holds after the switch, not on the
        // activity launch returned.
        MainActivity shown = MainActivity.instance;
        assertTrue(shows(root(shown), "媒体库"));
        assertFalse(shows(root(shown), "Library"));
    }

    @Test
    public void pullAndRefreshButtonReloadTheList() {
        MainActivity activity = launch();
        click(root(activity), t(activity, "import_folder"));
        // The folder is written to the library store directly, so the list shows it only after a
        // reload.
        addFolder(activity, "file:///music/fresh", "Fresh Folder");
        assertFalse(shows(activity.libraryListView, "Fresh Folder"));
        float[] at = listPoint(activity);
        // Pulling from 20 dp below the list top down to 100 dp, in two moves, arms the pull; the
        // hint then reads the release text followed by the section name.
        touch(activity, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(activity, MotionEvent.ACTION_MOVE, at[0], at[1] + activity.dp(40));
        touch(activity, MotionEvent.ACTION_MOVE, at[0], at[1] + activity.dp(100));
        assertEquals(t(activity, "release_to_refresh") + " " + t(activity, "local_folders"),
                activity.pullRefreshHintView.getText().toString());
        touch(activity, MotionEvent.ACTION_UP, at[0], at[1] + activity.dp(100));
        // Releasing while armed reloads the list and hides the hint.
        waitFor("pulled list", () -> shows(activity.libraryListView, "Fresh Folder"));
        assertFalse(activity.pullRefreshHintView.isShown());

        addFolder(activity, "file:///music/second", "Second Folder");
        // The refresh button is found by its literal English description.
        press(byDescription(root(activity), "Refresh current list"));
        waitFor("refreshed list", () -> shows(activity.libraryListView, "Second Folder"));
    }

    @Test
    public void pullArmsAtTriggerDistanceAndNotSidewaysOrPushedBack() {
        MainActivity activity = launch();
        click(root(activity), t(activity, "import_folder"));
        addFolder(activity, "file:///music/fresh", "Fresh Folder");
        String pullHint = t(activity, "pull_to_refresh") + " " + t(activity, "local_folders");
        float[] at = listPoint(activity);
        touch(activity, MotionEvent.ACTION_DOWN, at[0], at[1]);
        // At 70 dp below the down point the hint still reads pull, not release, so the trigger
        // distance is not yet reached.
        touch(activity, MotionEvent.ACTION_MOVE, at[0], at[1] + activity.dp(30));
        touch(activity, MotionEvent.ACTION_MOVE, at[0], at[1] + activity.dp(70));
        assertEquals(pullHint, activity.pullRefreshHintView.getText().toString());
        // Going on to 80 dp and back to 40 dp leaves the hint at pull, and the UP at 40 dp must
        // not refresh.
        touch(activity, MotionEvent.ACTION_MOVE, at[0], at[1] + activity.dp(80));
        touch(activity, MotionEvent.ACTION_MOVE, at[0], at[1] + activity.dp(40));
        assertEquals(pullHint, activity.pullRefreshHintView.getText().toString());
        touch(activity, MotionEvent.ACTION_UP, at[0], at[1] + activity.dp(40));

        touch(activity, MotionEvent.ACTION_DOWN, at[0], at[1]);
        // The second gesture starts 30 dp sideways with only 20 dp down; the later 120 dp pull
        // then shows no hint at all.
        touch(activity, MotionEvent.ACTION_MOVE, at[0] + activity.dp(30), at[1] + activity.dp(20));
        touch(activity, MotionEvent.ACTION_MOVE, at[0] + activity.dp(30), at[1] + activity.dp(120));
        assertFalse(activity.pullRefreshHintView.isShown());
        touch(activity, MotionEvent.ACTION_UP, at[0] + activity.dp(30), at[1] + activity.dp(120));
        // After 300 ms of looper time the list still lacks the folder, so neither gesture reloaded
        // it.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertFalse(shows(activity.libraryListView, "Fresh Folder"));
    }

    // ---- helpers ----

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("navidrome", Context.MODE_PRIVATE);
    }

    /** A song of a local file, as a local folder lists it. */
    private static Song localSong(File dir, String fileName, String title) throws Exception {
        // Artist Ann, album One; the id is "local:" plus the file name, and the stream URL is the
        // file's URI.
        File file = writeSong(dir, fileName, title, "Ann", "One", 2);
        return new Song("local:" + fileName, title, "Ann", "One", "wav", "", Uri.fromFile(file).toString());
    }

    private static void press(View view) {
        assertNotNull(view);
        view.performClick();
        idle();
    }

    /**
     * Only the page matching currentPage may be shown; the other two must be hidden.
     */
    private static void assertPage(MainActivity activity, int page) {
        assertEquals(page, activity.currentPage);
        assertTrue(activity.songsPage.isShown() == (page == 0));
        assertTrue(activity.playerPage.isShown() == (page == 1));
        assertTrue(activity.systemPage.isShown() == (page == 2));
    }

    private static int[] locationInWindow(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location;
    }

    private static void swipe(MainActivity activity, float fromFraction, float toFraction) {
        // Swipes run at 30% of the host height.
        swipeAt(activity, fromFraction, toFraction, activity.pageHost.getHeight() * 0.3f);
    }

    /** A horizontal drag across the window at height y, given as fractions of the page width. */
    private static void swipeAt(MainActivity activity, float fromFraction, float toFraction, float y) {
        // Fractions become pixels of pageHost's width, and five equal MOVE steps follow DOWN. For
        // example, 0.8 to 0.6 on a 1000 px host goes from 800 to 600 in 40 px steps.
        int width = activity.pageHost.getWidth();
        float x0 = width * fromFraction;
        float x1 = width * toFraction;
        touch(activity, MotionEvent.ACTION_DOWN, x0, y);
        for (int i = 1; i <= 5; i++) {
            touch(activity, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5f, y);
        }
        touch(activity, MotionEvent.ACTION_UP, x1, y);
        // Idles 400 ms of looper time so work the UP posts with a delay runs before the page is
        // checked.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    private static void pressBack(MainActivity activity) {
        // Both the DOWN and the UP of the back key are sent, as a hardware key delivers them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static ViewGroup tileGrid(MainActivity activity) {
        // The grid is the last child of the panel inside homeScrollView; every tile helper depends
        // on that layout.
        ViewGroup panel = (ViewGroup) activity.homeScrollView.getChildAt(0);
        return (ViewGroup) panel.getChildAt(panel.getChildCount() - 1);
    }

    private static View tile(MainActivity activity, String id) {
        View tile = tileGrid(activity).findViewWithTag(id);
        assertNotNull("tile " + id, tile);
        return tile;
    }

    private static String firstTileTitle(MainActivity activity) {
        List<String> texts = new ArrayList<>();
        // The title is the first TextView found, depth-first, in the grid's first tile.
        collectTexts(tileGrid(activity).getChildAt(0), texts);
        return texts.get(0);
    }

    private static void collectTexts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static float[] center(View view) {
        int[] at = locationInWindow(view);
        // Midpoint in window coordinates, the space the activity's dispatchTouchEvent receives.
        return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    private static void tap(MainActivity activity, View view) {
        float[] at = center(view);
        touch(activity, MotionEvent.ACTION_DOWN, at[0], at[1]);
        // No MOVE between DOWN and UP, so the touch stays a tap.
        touch(activity, MotionEvent.ACTION_UP, at[0], at[1]);
    }

    /** Holds a finger on the view past the long-press timeout. */
    private static void longPress(MainActivity activity, View view) {
        float[] at = center(view);
        touch(activity, MotionEvent.ACTION_DOWN, at[0], at[1]);
        // Looper time runs 50 ms past the long-press timeout with the finger still down; no UP
        // follows.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 50, TimeUnit.MILLISECONDS);
    }

    /** The drag events a tile gets when another tile, carrying its id as clip text, is dropped on it. */
    private static void drop(View target, String sourceId) {
        // The source tile's id travels as plain clip text labelled home_card.
        ClipData clip = ClipData.newPlainText("home_card", sourceId);
        // The four events come in the order a real drag delivers them. All carry the clip
        // description, only DROP carries the clip, the local point is fixed at 10, 10, and the
        // result is true.
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED,
                DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            target.dispatchDragEvent(DragEvent.obtain(action, 10f, 10f, 0f, 0f, 0, null,
                    clip.getDescription(), action == DragEvent.ACTION_DROP ? clip : null, null, null, true));
        }
        idle();
    }

    private static void addFolder(MainActivity activity, String uri, String name) {
        // Loads, appends and saves the folders through libraryStore without refreshing the list,
        // which is why the refresh tests see the folder only after a reload.
        List<LocalFolder> folders = activity.libraryStore().loadLocalFolders();
        folders.add(new LocalFolder(uri, name, false, 0));
        activity.libraryStore().saveLocalFolders(folders);
    }

    /** A point near the top of the library list, in window coordinates. */
    private static float[] listPoint(MainActivity activity) {
        int[] at = locationInWindow(activity.libraryListView);
        // 20 dp below the list's top edge, centred horizontally.
        return new float[] {at[0] + activity.libraryListView.getWidth() / 2f, at[1] + activity.dp(20)};
    }

    /**
     * Down time of the current gesture, shared by its MOVE and UP events.
     */
    private static long touchDownTime;

    /** One touch event dispatched on the activity, as the window delivers it. */
    private static void touch(MainActivity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) touchDownTime = now;
        // Event time is the current uptime and the down time comes from the last DOWN, so MOVE and
        // UP read as parts of one gesture.
        MotionEvent event = MotionEvent.obtain(touchDownTime, now, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
        // Idling after each event lets anything the event posted run before the next one.
        idle();
    }
}
