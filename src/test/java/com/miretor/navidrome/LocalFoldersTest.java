/*
 * Drives local-folder features end to end on a Robolectric MainActivity by clicking its own views,
 * the way a user would. Each test writes real audio files under a temporary folder and imports
 * them by answering the folder-picker intent. It then checks rows, toasts, the status line,
 * activity.localFolders and what libraryStore() loaded. importFolder is the shared entry point and
 * must run before any folder row, settings sheet or song list is used; openFolderSettings, first
 * and clickExact then find views inside rows and dialogs. Scans, playback and lyrics are awaited
 * with waitFor polling a condition, while plain UI steps only need idle.
 */
package com.miretor.navidrome;

import static com.miretor.navidrome.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.io.FileWriter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import standin.LyricsServer;

/**
 * Local folders (import, open, settings, rescan, delete, sort) and playing a folder's song, driven
 * through MainActivity's own controls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class LocalFoldersTest {
    /**
     * Created fresh for each test, so folders, song files and .lrc files never carry over between
     * tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A folder "Road Trip" of two tagged songs (one in a subfolder) and a file that is no audio. */
    private File roadTrip() throws Exception {
        File dir = new File(tmp.getRoot(), "Road Trip");
        writeSong(dir, "Alice - Morning.wav", "Morning", "Alice", "Days", 20);
        // The subfolder song checks that scanning descends into nested folders, and notes.txt
        // checks that non-audio files are skipped, so scans of this folder report 2 songs.
        writeSong(new File(dir, "disc2"), "Bob - Evening.wav", "Evening", "Bob", "Days", 20);
        new File(dir, "notes.txt").createNewFile();
        return dir;
    }

    /** Opens Local Music from Home and answers the folder picker with dir, as a user picking it. */
    private static void importFolder(MainActivity activity, File dir) {
        // When the test already shows Local Music the import button is present, so navigating
        // again is skipped; repeated imports within one test rely on this.
        if (byDescription(root(activity), t(activity, "import_local_folder")) == null) {
            click(root(activity), t(activity, "local_music"));
        }
        byDescription(root(activity), t(activity, "import_local_folder")).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // Clearing toasts first makes the wait below match only a toast raised by this import, not
        // one left over from an earlier import of the same folder.
        ShadowToast.reset();
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dir)));
        waitFor("import", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(t(activity, "imported")));
    }

    /**
     * Opens the settings sheet for the folder at this child index of libraryListView; idle lets
     * the sheet appear before callers read dialogRoot().
     */
    private static void openFolderSettings(MainActivity activity, int row) {
        View more = byDescription(activity.libraryListView.getChildAt(row), t(activity, "more_actions"));
        assertNotNull("folder row has no settings button", more);
        more.performClick();
        idle();
    }

    /**
     * Depth-first, pre-order search: returns root itself when it matches, else the first match
     * among its descendants in child order, or null when there is none. The tests rely on the
     * settings sheet's first EditText being the name field and its first CheckBox the
     * network-lyrics switch.
     */
    private static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view whose text is exactly this (a sheet's title may contain the same word). */
    private static void clickExact(View root, String text) {
        // texts may return views that only contain the word, so just the view whose whole text
        // equals it is clicked.
        for (TextView view : texts(root, text)) {
            if (view.getText().toString().equals(text)) {
                View target = view;
                // If the label itself is not clickable, climb to its nearest clickable ancestor,
                // stopping at the topmost View when none is.
                while (!target.isClickable() && target.getParent() instanceof View) {
                    target = (View) target.getParent();
                }
                target.performClick();
                idle();
                return;
            }
        }
        fail("no view shows exactly \"" + text + "\"");
    }

    @Test
    public void importScansTheChosenFolderOnce() throws Exception {
        File dir = roadTrip();
        MainActivity activity = launch();
        click(root(activity), t(activity, "local_music"));
        // Before any import, the status line asks the user to import a folder.
        assertEquals(t(activity, "import_local_folder_status"), activity.statusText.getText().toString());
        // A cancelled picker adds nothing.
        byDescription(root(activity), t(activity, "import_local_folder")).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // RESULT_CANCELED with no data intent is how the picker reports being dismissed.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.localFolders.isEmpty());
        importFolder(activity, dir);
        // The toast is the imported prefix, then the folder name with its song count and songs
        // unit in parentheses.
        assertEquals(t(activity, "imported") + "Road Trip (2 " + t(activity, "songs_unit") + ")", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(root(activity), "Road Trip"));
        // The row subtitle joins the count and the network-lyrics state with a middle dot; a newly
        // imported folder starts with lyrics on.
        assertTrue(shows(root(activity), "- 2 " + t(activity, "songs_unit") + " · " + t(activity, "lyrics_on")));
        // Importing the same tree again must not add a second entry or a second row.
        importFolder(activity, dir);
        assertEquals(1, activity.localFolders.size());
        assertEquals(1, texts(root(activity), "Road Trip").size());
    }

    @Test
    public void openingAFolderListsItsSongsByFileName() throws Exception {
        MainActivity activity = launch();
        importFolder(activity, roadTrip());
        // A folder's songs load asynchronously, so the test waits for a title to appear instead of
        // idling.
        click(root(activity), "Road Trip");
        waitFor("songs", () -> shows(root(activity), "Evening"));
        assertTrue(shows(root(activity), "Alice - Unknown Album"));
        assertTrue(shows(root(activity), "Bob - Unknown Album"));
        // Default order follows file names: Alice - Morning.wav comes before Bob - Evening.wav,
        // even though the latter sits in disc2.
        assertEquals("Morning", activity.songs.get(0).title);
        assertEquals("Evening", activity.songs.get(1).title);
        byDescription(root(activity), t(activity, "back")).performClick();
        idle();
        // Back returns to the folder list, which still shows the count.
        assertTrue(shows(root(activity), "- 2 " + t(activity, "songs_unit")));
    }

    @Test
    public void folderSettingsRenameAndTurnNetworkLyricsOff() throws Exception {
        MainActivity activity = launch();
        importFolder(activity, roadTrip());
        openFolderSettings(activity, 0);
        View sheet = dialogRoot();
        // The new name is padded with spaces; the row is then expected to show Summer Mix.
        first(sheet, EditText.class).setText("  Summer Mix ");
        CheckBox lyrics = first(sheet, CheckBox.class);
        // Network lyrics are on by default for an imported folder.
        assertTrue(lyrics.isChecked());
        lyrics.setChecked(false);
        click(sheet, t(activity, "save"));
        assertEquals(t(activity, "folder_updated"), ShadowToast.getTextOfLatestToast());
        assertTrue(shows(root(activity), "Summer Mix"));
        assertTrue(shows(root(activity), t(activity, "lyrics_off")));
        // The setting is checked on a song reloaded from the store, so it must reach stored songs
        // and not just the row.
        Song song = activity.libraryStore().loadLocalFolderSongs(activity.localFolders.get(0).uri).get(0);
        assertFalse(LyricsCoordinator.allowApiLyricsForSong(activity, song));
    }

    @Test
    public void turningNetworkLyricsBackOnLetsASongPlayedMeanwhileFetchThem() throws Exception {
        // The .lrc sits in its own folder, not beside the song, so only the lyrics server can
        // supply these lines.
        File lrc = tmp.newFolder("lrc");
        try (FileWriter out = new FileWriter(new File(lrc, "Alice - Morning.lrc"))) {
            out.write("[00:00.50]from the server\n");
        }
        LyricsServer server = new LyricsServer(lrc);
        // start(0) returns the port the server listens on, which becomes the lyrics API address
        // the app uses.
        AppTestSupport.useLyricsApi("http://127.0.0.1:" + server.start(0));
        try {
            MainActivity activity = launch();
            importFolder(activity, roadTrip());
            // The first pass plays with network lyrics off and the second with them back on; the
            // assertions after the loop see the second pass's lyrics.
            for (boolean fetch : new boolean[] {false, true}) {
                openFolderSettings(activity, 0);
                first(dialogRoot(), CheckBox.class).setChecked(fetch);
                click(dialogRoot(), t(activity, "save"));
                click(root(activity), "Road Trip");
                waitFor("songs", () -> shows(activity.libraryListView, "Evening"));
                // Evening is played first so that clicking Morning switches songs in both passes.
                click(activity.libraryListView, "Evening");
                click(activity.libraryListView, "Morning");
                waitFor("lyrics", () -> activity.currentLyricsDocument != null);
                byDescription(root(activity), t(activity, "back")).performClick();
                idle();
            }
            // After the second pass the document holds the server's lyrics, the line written to
            // the .lrc above.
            assertEquals("Stand-in", activity.currentLyricsDocument.sourceLabel);
            assertTrue(shows(activity.lyricsContainer, "from the server"));
            // Pausing stops the playback this test started.
            activity.player.pause();
        } finally {
            // Stopped in finally so the server shuts down even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void rescanFindsFilesAddedSinceTheImport() throws Exception {
        File dir = roadTrip();
        MainActivity activity = launch();
        importFolder(activity, dir);
        // Written after the import, so only a rescan can find it.
        writeSong(dir, "Carol - Night.wav", "Night", "Carol", "Days", 20);
        openFolderSettings(activity, 0);
        click(dialogRoot(), t(activity, "rescan"));
        waitFor("rescan", () -> (t(activity, "rescanned") + "Road Trip").equals(ShadowToast.getTextOfLatestToast()));
        // 3 songs: the two from roadTrip plus Carol.
        assertTrue(shows(root(activity), "- 3 " + t(activity, "songs_unit")));
        // Inside the open folder, the refresh button rescans it and redraws its songs.
        click(root(activity), "Road Trip");
        waitFor("songs", () -> shows(root(activity), "Night"));
        writeSong(dir, "Dan - Dawn.wav", "Dawn", "Dan", "Days", 20);
        // Inside an open folder the refresh button carries this description.
        byDescription(root(activity), "Refresh current list").performClick();
        waitFor("rescan in folder", () -> shows(root(activity), "Dawn"));
        // 4 songs: Road Trip's two, Carol and Dan; the stored count follows the in-folder rescan
        // as well.
        assertEquals(4, activity.localFolders.get(0).songCount);
    }

    @Test
    public void anEmptyFolderIsScannedAgainWhenOpened() throws Exception {
        File dir = new File(tmp.getRoot(), "Inbox");
        dir.mkdirs();
        MainActivity activity = launch();
        importFolder(activity, dir);
        // An empty folder's row shows the empty word after the dash instead of a count.
        assertTrue(shows(root(activity), "- " + t(activity, "empty")));
        writeSong(dir, "Alice - Morning.wav", "Morning", "Alice", "Days", 20);
        // Opening the empty folder rescans it, which picks up the file added after import.
        click(root(activity), "Inbox");
        waitFor("songs", () -> shows(root(activity), "Morning"));
        assertEquals(1, activity.localFolders.get(0).songCount);
    }

    @Test
    public void deletingAFolderAsksFirstAndLeavesTheFiles() throws Exception {
        File dir = roadTrip();
        MainActivity activity = launch();
        importFolder(activity, dir);
        String uri = activity.localFolders.get(0).uri;
        openFolderSettings(activity, 0);
        // The delete action only opens a confirmation; nothing is removed yet.
        click(dialogRoot(), t(activity, "delete"));
        assertTrue(shows(dialogRoot(), t(activity, "delete_folder_message")));
        // Cancelling the confirmation must leave the folder entry in place.
        clickExact(dialogRoot(), t(activity, "cancel"));
        assertEquals(1, activity.localFolders.size());
        openFolderSettings(activity, 0);
        click(dialogRoot(), t(activity, "delete"));
        // The confirm button has the same text as the delete action, so only the exactly matching
        // view is clicked.
        clickExact(dialogRoot(), t(activity, "delete"));
        assertTrue(activity.localFolders.isEmpty());
        assertFalse(shows(root(activity), "Road Trip"));
        assertEquals(t(activity, "deleted_folder_entry") + "Road Trip", activity.statusText.getText().toString());
        // Deleting also clears the stored songs kept under the folder URI.
        assertTrue(activity.libraryStore().loadLocalFolderSongs(uri).isEmpty());
        // Only the entry is removed; the audio files stay on disk.
        assertTrue(new File(dir, "Alice - Morning.wav").isFile());
    }

    @Test
    public void aFolderSongPlaysFromItsFileAndCountsInItsFolder() throws Exception {
        File dir = roadTrip();
        // Lyrics come from the .lrc beside the file, so no lyrics API is asked.
        try (FileWriter lrc = new FileWriter(new File(dir, "Alice - Morning.lrc"))) {
            lrc.write("[00:00.50]Good morning\n");
        }
        // Office holds a song with the same file name and tags and is imported first. This checks
        // that the played URI and the play count stay with the folder the song was opened from.
        File office = new File(tmp.getRoot(), "Office");
        writeSong(office, "Alice - Morning.wav", "Morning", "Alice", "Days", 20);
        MainActivity activity = launch();
        importFolder(activity, office);
        importFolder(activity, dir);
        click(root(activity), "Road Trip");
        waitFor("songs", () -> shows(root(activity), "Evening"));
        click(root(activity), "Morning");
        waitFor("playing", () -> activity.player != null && activity.player.isPlaying());
        // The media item points at Road Trip's file, not at the copy in Office.
        assertEquals(Uri.fromFile(new File(dir, "Alice - Morning.wav")),
                activity.player.getCurrentMediaItem().localConfiguration.uri);
        waitFor("lyrics", () -> activity.currentLyricsDocument != null);
        assertEquals("Local LRC", activity.currentLyricsDocument.sourceLabel);
        // Only the Road Trip copy gains a play: 1 against 0.
        assertEquals(1, activity.libraryStore().loadLocalFolderSongs(Uri.fromFile(dir).toString()).get(0).playCount);
        assertEquals(0, activity.libraryStore().loadLocalFolderSongs(Uri.fromFile(office).toString()).get(0).playCount);
        activity.player.pause();
    }

    @Test
    public void aFolderKeepsTheSortModeChosenInIt() throws Exception {
        File dir = roadTrip();
        // Zed - Alpha sorts last by file name but first by title, so the two modes give different
        // orders.
        writeSong(dir, "Zed - Alpha.wav", "Alpha", "Zed", "Days", 20);
        MainActivity activity = launch();
        importFolder(activity, dir);
        click(root(activity), "Road Trip");
        waitFor("songs", () -> shows(root(activity), "Evening"));
        assertEquals("Morning", activity.songs.get(0).title);
        byDescription(root(activity), "Sort by title").performClick();
        idle();
        // Title order is Alpha, Evening, Morning, so Morning moves from index 0 to index 2.
        click(dialogRoot(), t(activity, "sort_song_name"));
        assertEquals("Alpha", activity.songs.get(0).title);
        assertEquals("Morning", activity.songs.get(2).title);
        byDescription(root(activity), t(activity, "back")).performClick();
        idle();
        // Reopening the folder must restore title order from the mode saved on the folder.
        click(root(activity), "Road Trip");
        waitFor("songs", () -> shows(root(activity), "Evening"));
        assertEquals("Alpha", activity.songs.get(0).title);
        assertEquals(SortMode.TITLE, activity.localFolders.get(0).sortMode);
    }

    @Test
    public void theFolderListSortsByNameOrBySongCount() throws Exception {
        // With a lower-case name and one song, b-sides comes first by name because b precedes r
        // when case is ignored, whereas plain char order would put Road Trip first. By song count,
        // Road Trip's 2 beat its 1.
        File single = new File(tmp.getRoot(), "b-sides");
        writeSong(single, "Eve - Rain.wav", "Rain", "Eve", "Days", 20);
        MainActivity activity = launch();
        importFolder(activity, roadTrip());
        importFolder(activity, single);
        byDescription(root(activity), "Sort by title").performClick();
        idle();
        click(dialogRoot(), t(activity, "sort_song_name"));
        assertEquals("b-sides", activity.localFolders.get(0).name);
        byDescription(root(activity), "Sort by title").performClick();
        idle();
        click(dialogRoot(), t(activity, "sort_play_count"));
        assertEquals("Road Trip", activity.localFolders.get(0).name);
        // The first row's first TextView is the folder name, so the drawn list follows the new
        // order too.
        assertEquals("Road Trip", ((TextView) first(activity.libraryListView.getChildAt(0), TextView.class)).getText().toString());
    }
}
