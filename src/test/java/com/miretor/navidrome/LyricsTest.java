/*
 * Drives MainActivity under Robolectric against a local LyricsServer that serves .lrc and .yrc
 * files from a temporary folder. The tests check where lyrics come from (the API, its on-disk
 * cache, an .lrc beside the song, embedded tags) and how the line and word at the play position
 * are highlighted. They also cover API profiles, lyrics search, the timing offset and the text
 * size. Each test writes lyrics and a WAV song into temp folders, launches the app, then imports
 * and plays the folder through play(). It reaches settings through lyricsSetting() and polls the
 * UI with waitFor until the expected text appears. setUp starts the server before any launch
 * because launchWithProfile hands its baseUrl to the app.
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
import static com.miretor.navidrome.AppTestSupport.writeSong;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import standin.LyricsServer;

/** Lyrics for a song played from a local folder, with the lyrics API on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LyricsTest {
    /**
     * Kept in a static field so the logger whose level setUp turns off stays referenced;
     * java.util.logging holds loggers only weakly, and a collected logger would lose the OFF
     * level.
     */
    private static final Logger TAG_LOG = Logger.getLogger("org.jaudiotagger");

    /**
     * A fresh folder for each test, deleted afterwards; it holds both the server's lyric files and
     * the music folder the app imports.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private LyricsServer server;
    private File lrcDir;
    private File musicDir;
    private String baseUrl;

    @Before
    public void setUp() throws Exception {
        // Silences jaudiotagger logging, which reading and committing song tags would otherwise
        // print.
        TAG_LOG.setLevel(Level.OFF);
        lrcDir = tmp.newFolder("lrc");
        musicDir = tmp.newFolder("music");
        // The server answers from files in lrcDir, so a file named "Artist - Title.lrc" there is
        // what the API returns for a song with those tags.
        server = new LyricsServer(lrcDir);
        // The value start(0) returns is appended as the port, so no test hard-codes a port.
        baseUrl = "http://127.0.0.1:" + server.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Checks the fallback order. The first fetch comes from the API and lands in lyrics_cache.
     * With the server stopped, a reload still shows the server text even though an .lrc now sits
     * beside the song, so the cache wins over the local file. Once the cache entry is deleted, the
     * reload falls through to the local .lrc.
     */
    @Test
    public void lyricsComeFromTheApiThenItsCacheThenAnLrcBesideTheFile() throws Exception {
        write(new File(lrcDir, "Ann - Song.lrc"), "[00:00.50]from the server\n");
        writeSong(musicDir, "Ann - Song.wav", "Song", "Ann", "Alb", 20);
        MainActivity a = launchWithProfile();
        play(a);
        waitFor("server lyrics", () -> lyricsShow(a, "from the server"));
        assertEquals("Stand-in", a.playerLyricsStatusText.getText().toString());

        server.stop();
        write(new File(musicDir, "Ann - Song.lrc"), "[00:00.50]beside the file\n");
        lyricsSetting(a, "reload_lyrics");
        waitFor("cached lyrics", () -> lyricsShow(a, "from the server"));

        // Indexing [0] relies on exactly one cached entry, the one written by the first fetch;
        // removing it forces the next reload past the cache.
        new File(a.getFilesDir(), "lyrics_cache").listFiles()[0].delete();
        lyricsSetting(a, "reload_lyrics");
        waitFor("lrc beside the file", () -> lyricsShow(a, "beside the file"));
        assertEquals("Local LRC", a.playerLyricsStatusText.getText().toString());
    }

    @Test
    public void theLineAndWordAtThePlayPositionAreHighlighted() throws Exception {
        write(new File(lrcDir, "Ann - Song.lrc"), "[00:01.00]one two\n[00:03.00]three\n");
        write(new File(lrcDir, "Ann - Song.yrc"), "[1000,1000](1000,500)one (1500,500)two\n[3000,1000](3000,1000)three\n");
        writeSong(musicDir, "Ann - Song.wav", "Song", "Ann", "Alb", 20);
        MainActivity a = launchWithProfile();
        play(a);
        waitFor("word lyrics", () -> lyricsShow(a, "three") && a.currentLyricsDocument.wordMode);

        a.player.seekTo(1600);
        // Advances the main looper so the UI updates the app schedules after a seek run before any
        // colour is read.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(0xFF2563EB, row(a, 0).getCurrentTextColor());
        Spanned line = (Spanned) row(a, 0).getText();
        // Takes the first colour span on the active line; the test expects the word being sung to
        // be the first coloured span.
        ForegroundColorSpan word = line.getSpans(0, line.length(), ForegroundColorSpan.class)[0];
        assertEquals("two", line.subSequence(line.getSpanStart(word), line.getSpanEnd(word)).toString());

        a.player.seekTo(3100);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // Row 0 returning to the other colour shows that the highlight moves rather than
        // accumulates.
        assertEquals(0xFF334155, row(a, 0).getCurrentTextColor());
        assertEquals(0xFF2563EB, row(a, 1).getCurrentTextColor());
    }

    /**
     * Embedded lyrics differ from the server's, so each source's text identifies which one is
     * showing.
     */
    @Test
    public void localOnlyShowsEmbeddedLyricsAndChoosingTheProfileGoesBackToTheApi() throws Exception {
        write(new File(lrcDir, "Ann - Song.lrc"), "[00:00.50]from the server\n");
        File song = writeSong(musicDir, "Ann - Song.wav", "Song", "Ann", "Alb", 20);
        AudioFile audio = AudioFileIO.read(song);
        // Writes the lyrics into the WAV's tag with jaudiotagger; commit() saves them to the file
        // before the app imports it.
        audio.getTag().setField(FieldKey.LYRICS, "[00:00.50]embedded words");
        audio.commit();
        MainActivity a = launchWithProfile();
        play(a);
        waitFor("server lyrics", () -> lyricsShow(a, "from the server"));

        // Picking local stores EMBEDDED in lyrics_source_mode and reloads from the tag. Picking
        // the profile's row afterwards stores API again and brings back the server text.
        lyricsSetting(a, "lyrics_source");
        click(dialogRoot(), t(a, "local"));
        waitFor("embedded lyrics", () -> lyricsShow(a, "embedded words"));
        assertEquals(t(a, "local"), a.playerLyricsStatusText.getText().toString());
        assertEquals("EMBEDDED", prefs().getString("lyrics_source_mode", ""));

        lyricsSetting(a, "lyrics_source");
        click(dialogRoot(), "Stand-in (VKeys)");
        waitFor("server lyrics again", () -> lyricsShow(a, "from the server"));
        assertEquals("API", prefs().getString("lyrics_source_mode", ""));
    }

    /**
     * Goes through the API profile list from System settings. Two profiles exist before the new
     * one, so the new one sits at index 2, and deleting it leaves two.
     */
    @Test
    public void lyricsApiProfilesAreAddedEditedMadeDefaultAndDeleted() {
        MainActivity a = launch();
        byDescription(root(a), t(a, "system")).performClick();
        idle();
        click(root(a), "VKeys (api.vkeys.cn)");
        click(dialogRoot(), t(a, "add"));
        View editor = dialogRoot();
        List<EditText> inputs = inputs(editor);
        // Choosing the preset fills the base URL field with its default. Clearing that field then
        // shows that save refuses an empty base URL with a toast and keeps the dialog open.
        click(editor, "OIAPI");
        assertEquals(LyricsApiProfile.DEFAULT_OIAPI_BASE, inputs.get(1).getText().toString());
        inputs.get(1).setText("");
        click(editor, t(a, "save"));
        assertEquals(t(a, "base_url_required"), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        inputs.get(0).setText("Mine");
        // Given with a trailing slash; the stored baseUrl comes back without it, and the newly
        // saved profile becomes the active one.
        inputs.get(1).setText(baseUrl + "/oiapi/");
        click(editor, t(a, "save"));
        assertEquals("Saved lyrics API: Mine", ShadowToast.getTextOfLatestToast());
        assertEquals(baseUrl + "/oiapi", a.findActiveLyricsApiProfile().baseUrl);

        // Profile rows are labelled with the name and the host of the base URL.
        click(root(a), "Mine (127.0.0.1)");
        click(dialogRoot(), t(a, "edit"));
        inputs(dialogRoot()).get(0).setText("Yours");
        click(dialogRoot(), t(a, "save"));
        assertEquals(3, a.lyricsApiProfiles.size());
        assertEquals("Yours", a.lyricsApiProfiles.get(2).name);

        click(root(a), "Yours (127.0.0.1)");
        // Item clicks on this list choose what the default and delete buttons act on. Position 1
        // is the built-in whose id builtin_vkeys becomes the default, and position 2 is the edited
        // profile.
        ListView list = (ListView) find(dialogRoot(), ListView.class);
        list.performItemClick(null, 1, 1);
        click(dialogRoot(), t(a, "default"));
        assertEquals("builtin_vkeys", prefs().getString("activeLyricsApiProfileId", ""));
        list.performItemClick(null, 2, 2);
        click(dialogRoot(), t(a, "delete"));
        // Delete asks for confirmation first; the toast appears only after the positive button is
        // pressed and the looper runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Deleted lyrics API: Yours", ShadowToast.getTextOfLatestToast());
        // Reloads from storage rather than reading the in-memory list, so the deletion must have
        // been persisted.
        assertEquals(2, a.loadLyricsApiProfilesWithMigration().size());
    }

    /**
     * The song's tags match no server file, so playback shows the no-lyrics text. The search
     * dialog starts with the song's title, and a search with both title and artist empty is
     * refused with a toast.
     */
    @Test
    public void aSearchResultIsAppliedAndCachedForTheSong() throws Exception {
        write(new File(lrcDir, "Carol - Loud.lrc"), "[00:00.50]loud words\n");
        writeSong(musicDir, "Nobody - Quiet.wav", "Quiet", "Nobody", "Alb", 20);
        MainActivity a = launchWithProfile();
        play(a);
        waitFor("no lyrics", () -> lyricsShow(a, t(a, "no_lyrics_found")));

        lyricsSetting(a, "search_lyrics");
        View search = dialogRoot();
        List<EditText> inputs = inputs(search);
        assertEquals("Quiet", inputs.get(0).getText().toString());
        inputs.get(0).setText("");
        inputs.get(1).setText("");
        button(search, t(a, "search")).performClick();
        assertEquals(t(a, "enter_title_artist"), ShadowToast.getTextOfLatestToast());

        // Only the title is filled. The result for the server's "Carol - Loud" file is applied and
        // cached under the playing song, so the reload after the server stops still shows it.
        inputs.get(0).setText("Loud");
        button(search, t(a, "search")).performClick();
        waitFor("a result", () -> shows(search, "Carol"));
        click(search, "Carol");
        waitFor("applied lyrics", () -> lyricsShow(a, "loud words"));
        assertEquals(t(a, "lyrics_applied") + "Loud", ShadowToast.getTextOfLatestToast());

        server.stop();
        lyricsSetting(a, "reload_lyrics");
        waitFor("the applied lyrics from the cache", () -> lyricsShow(a, "loud words"));
    }

    @Test
    public void longPressDragOnTheLyricsSavesTheOffsetAndTheWheelChangesIt() throws Exception {
        write(new File(lrcDir, "Ann - Song.lrc"), "[00:01.00]first\n[00:03.00]second\n");
        writeSong(musicDir, "Ann - Song.wav", "Song", "Ann", "Alb", 20);
        MainActivity a = launchWithProfile();
        play(a);
        waitFor("lyrics", () -> lyricsShow(a, "second"));
        byDescription(root(a), t(a, "player")).performClick();
        idle();

        // This point is three quarters across the card, not its true centre (see centre()).
        float[] at = centre(a.lyricsCardView);
        touch(a, MotionEvent.ACTION_DOWN, at[0], at[1]);
        // Holding past the platform long-press timeout opens the adjustment overlay; the extra 50
        // ms lets the delayed long-press check fire.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 50, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, a.lyricsAdjustmentOverlay.getVisibility());
        touch(a, MotionEvent.ACTION_MOVE, at[0], at[1] - 50);
        touch(a, MotionEvent.ACTION_MOVE, at[0], at[1] - 100);
        touch(a, MotionEvent.ACTION_UP, at[0], at[1] - 100);
        assertEquals(View.GONE, a.lyricsAdjustmentOverlay.getVisibility());
        assertEquals(1500L, prefs().getLong("lyrics_offset_" + a.currentSong.id, 0));
        assertEquals("+1.50s", a.playerOffsetStatusText.getText().toString());
        a.player.seekTo(3200);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(0, a.currentLyricIndex);

        // Opening the offset setting and closing its dialog leaves the overlay up, ready for the
        // wheel.
        lyricsSetting(a, "lyrics_offset");
        click(dialogRoot(), t(a, "close"));
        assertEquals(View.VISIBLE, a.lyricsAdjustmentOverlay.getVisibility());
        float[] wheel = centre(a.lyricsOffsetWheelView);
        // Two seconds of wheel travel is 2 × 12 dp converted to pixels by the screen density.
        // Dragging down that far takes the saved +1.50 s to -0.50 s. The label changes during the
        // move, and the stored value and closed overlay are checked after lifting.
        float twoSeconds = 2 * 12 * a.getResources().getDisplayMetrics().density;
        touch(a, MotionEvent.ACTION_DOWN, wheel[0], wheel[1]);
        touch(a, MotionEvent.ACTION_MOVE, wheel[0], wheel[1] + twoSeconds);
        assertEquals("-0.50s", a.playerOffsetStatusText.getText().toString());
        touch(a, MotionEvent.ACTION_UP, wheel[0], wheel[1] + twoSeconds);
        assertEquals(-500L, prefs().getLong("lyrics_offset_" + a.currentSong.id, 0));
        assertEquals(View.GONE, a.lyricsAdjustmentOverlay.getVisibility());
    }

    @Test
    public void theLyricsSizeIsSavedAndTheLinesRedrawn() throws Exception {
        write(new File(lrcDir, "Ann - Song.lrc"), "[00:00.50]first\n[00:15.00]later\n");
        writeSong(musicDir, "Ann - Song.wav", "Song", "Ann", "Alb", 20);
        MainActivity a = launchWithProfile();
        play(a);
        waitFor("lyrics", () -> lyricsShow(a, "later"));
        a.player.seekTo(1000);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(0xFF2563EB, row(a, 0).getCurrentTextColor());
        float before = row(a, 1).getTextSize();

        lyricsSetting(a, "lyrics_size");
        click(dialogRoot(), t(a, "larger"));
        assertEquals(before * 1.16f, row(a, 1).getTextSize(), 0.5f);
        assertEquals(0xFF2563EB, row(a, 0).getCurrentTextColor());
        assertEquals(1.16f, prefs().getFloat(MainActivity.PREF_LYRICS_TEXT_SCALE, 0f), 0.001f);
    }

    // ---- helpers ----

    private static SharedPreferences prefs() {
        // Reads the preferences file the app writes, in private mode 0, through the application so
        // no activity is needed.
        return RuntimeEnvironment.getApplication().getSharedPreferences("navidrome", 0);
    }

    /** A returning user whose one lyrics API profile (VKeys) is the stand-in server. */
    private MainActivity launchWithProfile() {
        // Stores the profile before launch so the activity starts with it.
        AppTestSupport.useLyricsApi(baseUrl);
        return launch();
    }

    /** Imports the music folder through the folder picker, opens it and plays its first song. */
    private void play(MainActivity a) {
        click(root(a), t(a, "local_music"));
        byDescription(root(a), t(a, "import_local_folder")).performClick();
        idle();
        // The picker never really opens; its pending start-for-result intent is answered directly
        // with RESULT_OK and the music folder's file URI.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(musicDir)));
        waitFor("the folder", () -> shows(root(a), "music"));
        // The first tap opens the imported folder. The second tap, after the list has switched to
        // songs, plays its first song. The wait between them matters because the list is refilled.
        a.libraryListView.performItemClick(null, 0, 0);
        waitFor("its songs", () -> a.librarySection == MainActivity.LibrarySection.SONGS && a.libraryListView.getCount() > 0);
        a.libraryListView.performItemClick(null, 0, 0);
        waitFor("playing", () -> a.currentSong != null && a.player != null && a.player.isPlaying());
    }

    /** Opens Playback settings, its Lyrics page, and taps the row with this text. */
    private static void lyricsSetting(MainActivity a, String key) {
        // Starts from the main screen's More button each time, so it can be called repeatedly in
        // one test.
        byDescription(root(a), t(a, "more")).performClick();
        idle();
        click(dialogRoot(), t(a, "lyrics"));
        click(dialogRoot(), t(a, key));
    }

    private static boolean lyricsShow(MainActivity a, String text) {
        // Any TextView under the container with this text counts as shown.
        return !texts(a.lyricsContainer, text).isEmpty();
    }

    private static TextView row(MainActivity a, int index) {
        // Rows are direct children of lyricsContainer in line order, so index n is lyric line n,
        // and each is cast to TextView.
        return (TextView) a.lyricsContainer.getChildAt(index);
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static List<EditText> inputs(View root) {
        List<EditText> out = new ArrayList<>();
        // Keeps only the EditTexts, in the order texts returns them; tests index them as title 0
        // and artist 1, or name 0 and base URL 1.
        for (TextView view : texts(root, "")) {
            if (view instanceof EditText) out.add((EditText) view);
        }
        return out;
    }

    private static View button(View root, String text) {
        for (TextView view : texts(root, text)) {
            // Needs an exact, clickable match, so a longer text or a label containing the word is
            // skipped.
            if (view.getText().toString().equals(text) && view.isClickable()) return view;
        }
        throw new AssertionError("no button " + text);
    }

    private static View find(View view, Class<?> type) {
        // Depth-first, the root included; returns the first view of the type, or null if none.
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static float[] centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // x is three quarters of the width from the left edge and y the vertical middle, both in
        // window coordinates to suit dispatch through the activity.
        return new float[] {at[0] + view.getWidth() * 0.75f, at[1] + view.getHeight() / 2f};
    }

    private static void touch(MainActivity a, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time equals event time and metaState is 0; dispatching through the activity lets
        // the whole view tree see it as a real touch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        a.dispatchTouchEvent(event);
        // Recycled after dispatch, as obtain() requires; idle then runs whatever the event posted.
        event.recycle();
        idle();
    }
}
