/*
 * Exercises the queue sheet and the Play next action on an activity launched with three songs,
 * Alpha, Beta and Gamma, in a temporary Music folder. Each test checks the app's queue
 * (queueTitles and currentIndex) against the player's media items (playerTitles), because every
 * edit must keep both in the same order. A fixed screen size is configured, and newProcess runs
 * both before setup and after each test.
 */
package com.miretor.navidrome;

import static com.miretor.navidrome.AppTestSupport.click;
import static com.miretor.navidrome.AppTestSupport.dialogRoot;
import static com.miretor.navidrome.AppTestSupport.idle;
import static com.miretor.navidrome.AppTestSupport.shows;
import static com.miretor.navidrome.AppTestSupport.t;
import static com.miretor.navidrome.AppTestSupport.newProcess;
import static com.miretor.navidrome.PlaybackFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The queue sheet (jump, move, remove, sort, clear) and "Play next". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class QueueTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        // Runs before launch, so setup does not start from state a previous test left.
        newProcess();
        a = launchWithFolder(threeSongs(tmp.newFolder("Music")));
    }

    @After
    public void tearDown() {
        newProcess();
    }

    /**
     * A null button means the row itself; otherwise the named button on that row is returned.
     */
    private View queueRow(String title, String button) {
        return rowIn(a.queueDialogListView, title, button);
    }

    @Test
    public void queueSheetJumpsToTheTappedSong() {
        // With nothing played yet, the sheet does not open and the status says that there is no
        // active queue.
        a.compactQueueButton.performClick();
        idle();
        assertNull(a.queueDialog);
        assertEquals(t(a, "no_active_queue"), a.statusText.getText().toString());

        tapRow(a, "Alpha");
        a.compactQueueButton.performClick();
        idle();
        // The header reads the count, the 1-based position and the current title: 3 songs, 1 of 3,
        // Alpha.
        assertTrue(shows(dialogRoot(), "3 " + t(a, "songs_unit") + " · 1/3 · Alpha"));
        queueRow("Gamma", null).performClick();
        idle();
        assertEquals("Gamma", title(a));
        assertEquals("Gamma", a.player.getCurrentMediaItem().mediaMetadata.title);
        assertTrue(a.player.isPlaying());
        // After the jump, the same header shows position 3 of 3 and Gamma.
        assertTrue(shows(dialogRoot(), "3/3 · Gamma"));
    }

    @Test
    public void aLongPressOnAQueueRowOpensItsActions() {
        tapRow(a, "Alpha");
        a.compactQueueButton.performClick();
        idle();
        AppTestSupport.longPress(queueRow("Gamma", null));
        // A long press only opens the actions; it does not jump to Gamma.
        assertEquals("Alpha", title(a));
        click(dialogRoot(), t(a, "move_up"));
        // Move up swaps Gamma with Beta, and the player's items follow.
        assertEquals(Arrays.asList("Alpha", "Gamma", "Beta"), queueTitles(a));
        assertEquals(queueTitles(a), playerTitles(a));
    }

    @Test
    public void queueSheetMovesRemovesSortsAndClears() {
        tapRow(a, "Beta");
        a.playerTabButton.performClick();
        a.playerQueueButton.performClick();
        idle();
        // Beta is the playing song, and its move-down button is disabled.
        assertFalse(queueRow("Beta", t(a, "move_down")).isEnabled());
        queueRow("Alpha", t(a, "move_down")).performClick();
        idle();
        assertEquals(Arrays.asList("Beta", "Alpha", "Gamma"), queueTitles(a));
        // Moving Alpha below Beta puts the current song at index 0. currentIndex follows it and
        // the player keeps playing Beta.
        assertEquals(0, a.currentIndex);
        assertEquals(queueTitles(a), playerTitles(a));
        assertEquals("Beta", a.player.getCurrentMediaItem().mediaMetadata.title);

        queueRow("Gamma", t(a, "remove_queue")).performClick();
        idle();
        assertEquals(Arrays.asList("Beta", "Alpha"), queueTitles(a));
        assertEquals(Arrays.asList("Beta", "Alpha"), playerTitles(a));
        assertEquals(t(a, "removed_from_queue") + "Gamma", a.statusText.getText().toString());

        View sheet = dialogRoot();
        // Opens the sort picker through the sheet's current sort label, then chooses sorting by
        // title.
        click(sheet, a.queueSortMode.label(a));
        click(dialogRoot(), SortMode.TITLE.label(a));
        assertEquals(Arrays.asList("Alpha", "Beta"), queueTitles(a));
        // Sorting by title puts Beta at index 1. currentIndex follows Beta and playback continues.
        assertEquals(1, a.currentIndex);
        assertEquals(queueTitles(a), playerTitles(a));
        assertTrue(a.player.isPlaying());

        click(sheet, t(a, "clear"));
        // Clear asks first; clickExact taps the confirm dialog's button whose text is exactly the
        // clear label.
        clickExact(dialogRoot(), t(a, "clear"));
        assertTrue(a.playbackQueue.isEmpty());
        assertNull(a.currentSong);
        assertFalse(a.player.isPlaying());
        assertEquals(0, a.player.getMediaItemCount());
        assertEquals(t(a, "queue_cleared"), a.statusText.getText().toString());
    }

    @Test
    public void playNextPutsTheSongAfterTheCurrentOne() {
        tapRow(a, "Alpha");
        rowButton(a, "Gamma", t(a, "more_actions")).performClick();
        idle();
        click(dialogRoot(), t(a, "play_next"));
        // Gamma goes straight after the playing Alpha, and Alpha stays current until next is
        // pressed.
        assertEquals(Arrays.asList("Alpha", "Gamma", "Beta"), queueTitles(a));
        assertEquals(queueTitles(a), playerTitles(a));
        assertEquals(t(a, "play_next_status") + "Gamma", a.statusText.getText().toString());
        assertEquals("Alpha", title(a));
        a.compactNextButton.performClick();
        idle();
        assertEquals("Gamma", title(a));
        assertTrue(a.player.isPlaying());
    }
}
