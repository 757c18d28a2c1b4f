/*
 * Checks that the hearts of the full player, the compact player, the mini bar and the song rows,
 * and the favorite actions of the song sheet, all change one favorite state, seen both in
 * favoriteSongIds and in the songs stored under the __favorites__ playlist id. Each test starts a
 * server and logs in before it runs.
 */
package com.miretor.navidrome;

import static com.miretor.navidrome.AppTestSupport.*;
import static com.miretor.navidrome.PlaylistsTest.*;
import static org.junit.Assert.*;

import android.widget.ImageButton;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.MusicServer;

/** The hearts of the player, the mini bar and the song rows, and the Favorites playlist. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    private MusicServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        activity = launchLoggedIn(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void playerHeartsMarkAndUnmarkTheCurrentSong() {
        // The player heart stays disabled until a song is current.
        assertFalse("no song yet", activity.heroFavoriteButton.isEnabled());
        openSongs(activity);
        tap(listRow(activity, "Alpha Song"));
        waitFor("Alpha Song current", () -> activity.currentSong != null && "Alpha Song".equals(activity.currentSong.title));
        assertTrue(activity.heroFavoriteButton.isEnabled());

        // Each tap flips the current song's state whichever heart is pressed, and assertHearts
        // checks that all three agree afterwards.
        tap(activity.heroFavoriteButton);
        assertHearts(true);
        tap(activity.compactFavoriteButton);
        assertHearts(false);
        tap(activity.miniFavoriteButton);
        assertHearts(true);

        openPlaylists(activity);
        tap(listRow(activity, t(activity, "favorites")));
        assertEquals("[Alpha Song]", titles(activity.songs));
    }

    @Test
    public void rowHeartAndSongSheetFillTheFavoritesPlaylist() {
        openSongs(activity);
        tap(byDescription(listRow(activity, "Alpha Song"), t(activity, "add_to_favorites")));
        tap(byDescription(listRow(activity, "Beta Song"), t(activity, "more_actions")));
        click(dialogRoot(), t(activity, "add_favorite"));
        assertNotNull("the row heart is filled", byDescription(listRow(activity, "Beta Song"), t(activity, "remove_from_favorites")));
        // The newest favorite comes first: Beta, added second, leads.
        assertEquals("[Beta Song, Alpha Song]", titles(activity.libraryStore().loadPlaylistSongs("__favorites__")));

        openPlaylists(activity);
        // The Favorites row shows its song count, 2.
        assertTrue(shows(listRow(activity, t(activity, "favorites")), "2"));
        tap(listRow(activity, t(activity, "favorites")));
        tap(byDescription(listRow(activity, "Alpha Song"), t(activity, "more_actions")));
        click(dialogRoot(), t(activity, "remove_favorite"));
        assertEquals("[Beta Song]", titles(activity.libraryStore().loadPlaylistSongs("__favorites__")));
        // Only Beta is left marked after Alpha is removed from inside the Favorites playlist.
        assertEquals(1, activity.favoriteSongIds.size());
    }

    private void assertHearts(boolean favorite) {
        // All three descriptions, favoriteSongIds and the stored playlist must agree; the size is
        // 1 or 0 since one song at most is marked here.
        String label = t(activity, favorite ? "remove_from_favorites" : "add_to_favorites");
        for (ImageButton heart : new ImageButton[] {activity.heroFavoriteButton, activity.compactFavoriteButton, activity.miniFavoriteButton}) {
            assertEquals(label, String.valueOf(heart.getContentDescription()));
        }
        assertEquals(favorite, activity.favoriteSongIds.contains(activity.currentSong.id));
        assertEquals(favorite ? 1 : 0, activity.libraryStore().loadPlaylistSongs("__favorites__").size());
    }

    private static String titles(List<Song> songs) {
        List<String> out = new ArrayList<>();
        for (Song song : songs) out.add(song.title);
        return out.toString();
    }
}
