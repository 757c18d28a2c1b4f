/*
 * Checks the rules beneath local folders by calling the static helpers directly: SongNameParser
 * splits names, SongDisplayUtils builds fingerprints, LocalMusicScanner reads a real temporary
 * tree, LocalFolderManager merges stored songs and SortCoordinator orders songs. Each test builds
 * its own Song objects or files and shares nothing except the temporary folder rule.
 */
package com.miretor.navidrome;

import static org.junit.Assert.*;

import android.net.Uri;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under local folders: file names read as artist and title, and song sort modes. */
@RunWith(RobolectricTestRunner.class)
public class LocalMusicRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void combinedNamesSplitOnTheFirstSpacedDash() {
        // The split is on the first spaced dash after trimming, so '  A - B - C ' gives A and 'B -
        // C'. A dash without spaces leaves no artist. 'Alice - ' trims to 'Alice -', which has no
        // space after the dash, so it stays whole. null gives two empty strings.
        assertParsed("Alice", "Morning", "Alice - Morning");
        assertParsed("A", "B - C", "  A - B - C ");
        assertParsed("", "Alice-Morning", "Alice-Morning");
        assertParsed("", "Alice -", "Alice - ");
        assertParsed("", "", null);
    }

    /**
     * Parses raw and compares both fields; the expected artist comes first and the raw input last.
     */
    private static void assertParsed(String artist, String title, String raw) {
        SongNameParser.ParsedSongName parsed = SongNameParser.parseCombinedName(raw);
        assertEquals(artist, parsed.artist);
        assertEquals(title, parsed.title);
    }

    @Test
    public void untaggedSongsFallBackToTheirFileNameForTheirFingerprint() {
        // Without title or artist, the fingerprint must still differ per song, here through
        // Track01.wav and Track02.wav.
        Song first = new Song("1", "", "", "", "wav", "", "file:///m/1.wav", "file:///m", "", "Track01.wav", 0, 0);
        Song second = new Song("2", "", "", "", "wav", "", "file:///m/2.wav", "file:///m", "", "Track02.wav", 0, 0);
        assertNotEquals(SongDisplayUtils.visibleSongFingerprint(first), SongDisplayUtils.visibleSongFingerprint(second));
        Song tagged = new Song("3", "Morning", "Alice", "", "wav", "", "file:///m/3.wav", "file:///m", "", "x.wav", 0, 0);
        // A tagged song's fingerprint is its lowercased artist and title joined by bars after an
        // empty leading segment, and the file name x.wav plays no part.
        assertEquals("|alice|morning", SongDisplayUtils.visibleSongFingerprint(tagged));
    }

    @Test
    public void scanReadsArtistAndTitleFromFileNames() throws Exception {
        File dir = tmp.newFolder("Mixed");
        // The tags inside this file are overruled by its name, which reads as artist Alice and
        // title Morning.
        AppTestSupport.writeSong(dir, "Alice - Morning.wav", "Tagged Title", "Tagged Artist", "Days", 1);
        AppTestSupport.writeSong(new File(dir, "sub"), "Interlude.wav", null, null, null, 1);
        // Empty files with audio extensions still count, named from their file names, while
        // cover.jpg is skipped, so five files give four songs.
        new File(dir, "A - B - C.mp3").createNewFile();
        new File(dir, "Zed - Song.FLAC").createNewFile();
        new File(dir, "cover.jpg").createNewFile();
        Uri tree = Uri.fromFile(dir);
        List<Song> songs = LocalMusicScanner.scan(RuntimeEnvironment.getApplication(), tree);
        assertEquals(4, songs.size());
        // The expected order matches the titles alphabetically: B - C, Interlude, Morning, Song.
        // The nested Interlude, with no dash and no tags, gets Unknown Artist.
        assertSong(songs.get(0), "B - C", "A", "mp3");
        assertSong(songs.get(1), "Interlude", "Unknown Artist", "wav");
        assertSong(songs.get(2), "Morning", "Alice", "wav");
        // The suffix is lowercased: FLAC becomes flac.
        assertSong(songs.get(3), "Song", "Zed", "flac");
        assertEquals(Uri.fromFile(new File(dir, "sub/Interlude.wav")).toString(), songs.get(1).sourceUri);
        assertEquals(tree.toString(), songs.get(1).localFolderUri);
        // The id is the source URI prefixed with local:, and localFolderUri is the imported tree,
        // not the sub folder.
        assertEquals("local:" + songs.get(1).sourceUri, songs.get(1).id);
    }

    private static void assertSong(Song song, String title, String artist, String suffix) {
        assertEquals(title, song.title);
        assertEquals(artist, song.artist);
        assertEquals(suffix, song.suffix);
    }

    @Test
    public void storedSongsAreNormalisedWhenMergedIntoTheirFolder() {
        // The title carries the artist while the artist is the placeholder, so merging splits it
        // into Alice and Morning.
        Song unknownArtist = new Song("1", "Alice - Morning", "Unknown Artist", "", "wav", "", "file:///m/1.wav", "",
                "", "", 0, 3);
        Song knownArtist = new Song("2", "Alice - Evening", "Bob", "", "wav", "", "file:///m/2.wav", "");
        Song fromFileName = new Song("3", "Night", "", "", "wav", "", "file:///m/3.wav", "", "", "Carol - Night.wav",
                50, 0);
        // The null element is dropped: four in, three out.
        List<Song> merged = LocalFolderManager.mergeLocalFolderSongs("file:///m",
                Arrays.asList(unknownArtist, null, knownArtist, fromFileName));
        assertEquals(3, merged.size());
        assertEquals("Alice", merged.get(0).artist);
        assertEquals("Morning", merged.get(0).title);
        // The play count survives, and an addedAt of 0 is replaced by a positive time, whereas 50
        // is kept below.
        assertEquals(3, merged.get(0).playCount);
        assertTrue(merged.get(0).addedAt > 0);
        // A real artist is kept, yet the title's Alice - prefix is still cut.
        assertEquals("Bob", merged.get(1).artist);
        assertEquals("Evening", merged.get(1).title);
        // An empty artist is filled from the file name Carol - Night.wav.
        assertEquals("Carol", merged.get(2).artist);
        assertEquals(50, merged.get(2).addedAt);
        for (Song song : merged) {
            // Every merged song is stamped with the folder URI passed in.
            assertEquals("file:///m", song.localFolderUri);
        }
    }

    @Test
    public void fileNamesWithoutAnArtistOnlyFillAMissingTitle() {
        // 01 Hello.flac has no spaced dash, so it names no artist and leaves an existing title
        // alone.
        Song titled = new Song("1", "Hello World", "Bob", "", "flac", "", "file:///m/1.flac", "", "", "01 Hello.flac",
                0, 0);
        assertEquals("Hello World", SongNameParser.normalizeSongFields(titled).title);
        Song untitled = new Song("2", "", "Bob", "", "flac", "", "file:///m/2.flac", "", "", "01 Hello.flac", 0, 0);
        // An empty title takes the file name without its extension.
        assertEquals("01 Hello", SongNameParser.normalizeSongFields(untitled).title);
    }

    @Test
    public void songSortModes() {
        // The data is built around ties, case and a missing name: a and c share 2 plays, b and c
        // share an artist up to case, and d has no file name.
        Song a = song("a", "beta", "Zed", "01 beta.wav", 300, 2);
        Song b = song("b", "Alpha", "amy", "03 alpha.wav", 100, 0);
        Song c = song("c", "gamma", "Amy", "02 gamma.wav", 200, 2);
        Song d = song("d", "Delta", "Bob", null, 400, 5);
        // By play count, descending: 5, 2, 2, 0, with the tie keeping a before c.
        assertOrder(SortMode.PLAY_COUNT, "dacb", a, b, c, d);
        // By artist, ignoring case: amy, Amy, Bob, Zed, with the tie keeping b before c.
        assertOrder(SortMode.ARTIST, "bcda", a, b, c, d);
        // By file name, ascending by the number prefix, with the missing name last.
        assertOrder(SortMode.FILE_NAME, "acbd", a, b, c, d);
        // By title, ignoring case: Alpha, beta, Delta, gamma.
        assertOrder(SortMode.TITLE, "badc", a, b, c, d);
        // Added time and random are no song modes: such lists sort by title.
        assertOrder(SortMode.ADDED_TIME, "badc", a, b, c, d);
    }

    private static Song song(String id, String title, String artist, String fileName, long addedAt, int playCount) {
        return new Song(id, title, artist, "", "wav", "", "", "file:///m", "", fileName, addedAt, playCount);
    }

    /**
     * Sorts a mutable copy in place and compares the resulting id sequence, using the mode's name
     * as the failure message.
     */
    private static void assertOrder(SortMode mode, String ids, Song... songs) {
        List<Song> list = new ArrayList<>(Arrays.asList(songs));
        SortCoordinator.sortSongsByMode(list, mode);
        StringBuilder order = new StringBuilder();
        for (Song song : list) {
            order.append(song.id);
        }
        assertEquals(mode.name(), ids, order.toString());
    }
}
