/*
 * Checks that a QQ hot playlist can be added to the Playlists page, that adding it a second time
 * is refused, and that removing it records it as hidden. A later add clears that hidden mark. The
 * catalogue holds two empty hot playlists, so the hot list loads without any songs.
 */
package com.miretor.navidrome;

import static com.miretor.navidrome.AppTestSupport.*;
import static com.miretor.navidrome.PlaylistsTest.listRow;
import static com.miretor.navidrome.PlaylistsTest.tap;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A QQ hot playlist saved into Playlists, and removed (hidden) from there. */
@RunWith(RobolectricTestRunner.class)
public class SavedQQPlaylistsTest {
    @Test
    public void saveAndHideQQPlaylistInPlaylists() throws Exception {
        Files.write(new File(qqMusicDir(), "qqmusic.json").toPath(), ("{\"songs\":[],\"playlists\":["
                + "{\"id\":7001,\"name\":\"Evening Hits\",\"listen\":900,\"songs\":[]},"
                + "{\"id\":7002,\"name\":\"Quiet Hours\",\"listen\":50,\"songs\":[]}]}").getBytes(StandardCharsets.UTF_8));
        MainActivity activity = launch();
        click(root(activity), t(activity, "hot_playlists"));
        // Waits until both hot playlists have loaded before tapping a row.
        waitFor("QQ hot list", () -> activity.playlists.size() == 2);
        tap(byDescription(listRow(activity, "Evening Hits"), t(activity, "more_actions")));
        click(dialogRoot(), t(activity, "add_to_playlists"));
        assertEquals(t(activity, "added_to_playlists"), ShadowToast.getTextOfLatestToast());
        // Adding switches to the Playlists section, where Evening Hits is the first row.
        assertEquals("the Playlists page follows", MainActivity.LibrarySection.PLAYLISTS, activity.librarySection);
        assertEquals("Evening Hits", activity.playlists.get(0).name);

        activity.showHome();
        idle();
        click(root(activity), t(activity, "hot_playlists"));
        waitFor("QQ hot list", () -> activity.playlists.size() == 2);
        tap(byDescription(listRow(activity, "Evening Hits"), t(activity, "more_actions")));
        click(dialogRoot(), t(activity, "add_to_playlists"));
        // The second add of the same list is recognized and refused with a toast.
        assertEquals(t(activity, "playlist_already_saved"), ShadowToast.getTextOfLatestToast());
        tap(byDescription(listRow(activity, "Quiet Hours"), t(activity, "more_actions")));
        click(dialogRoot(), t(activity, "add_to_playlists"));
        // Quiet Hours is added, so the Playlists page now has two entries.
        assertEquals(2, activity.playlists.size());

        tap(byDescription(listRow(activity, "Evening Hits"), t(activity, "more_actions")));
        click(dialogRoot(), t(activity, "remove_from_playlists"));
        assertEquals(t(activity, "removed_from_playlists"), ShadowToast.getTextOfLatestToast());
        assertEquals("Quiet Hours", activity.playlists.get(0).name);
        assertEquals(1, activity.playlists.size());
        // Removal records Evening Hits, through its id 7001, in the set of hidden QQ playlist
        // keys.
        assertEquals("[qqmusic:hot|qqhot:7001]", activity.libraryStore().loadHiddenQQPlaylistKeys().toString());

        // Saving it again clears the hidden mark.
        activity.showHome();
        idle();
        click(root(activity), t(activity, "hot_playlists"));
        tap(byDescription(listRow(activity, "Evening Hits"), t(activity, "more_actions")));
        click(dialogRoot(), t(activity, "add_to_playlists"));
        // Evening Hits is back beside Quiet Hours, and the hidden set is empty.
        assertEquals(2, activity.playlists.size());
        assertTrue(activity.libraryStore().loadHiddenQQPlaylistKeys().isEmpty());
    }
}
