/*
 * Drives MainActivity through its QQ Music features under Robolectric, using a song folder and a
 * qqmusic.json catalogue that writeQQData rewrites before every test. Some tests also call
 * QQMusicApiClient directly to check cookie parsing, song parsing and error messages. UI tests
 * launch the activity, tap tiles and rows by their localized text, and poll with waitFor until
 * lists, toasts or playback catch up. saveCookie must run before launch so that the activity
 * starts with a stored cookie. The client tests get their HTTP answers from cannedServer and read
 * the thrown messages through failure.
 */
package com.miretor.navidrome;

import static com.miretor.navidrome.AppTestSupport.byDescription;
import static com.miretor.navidrome.AppTestSupport.click;
import static com.miretor.navidrome.AppTestSupport.dialogRoot;
import static com.miretor.navidrome.AppTestSupport.launch;
import static com.miretor.navidrome.AppTestSupport.root;
import static com.miretor.navidrome.AppTestSupport.shows;
import static com.miretor.navidrome.AppTestSupport.t;
import static com.miretor.navidrome.AppTestSupport.texts;
import static com.miretor.navidrome.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.MusicServer;

/** QQ settings, hot/charts/radio, opening and playing, own playlists, QQ search and lyrics. */
@RunWith(RobolectricTestRunner.class)
public class QQMusicTest {
    /**
     * A single uin pair, 12345, which matches the uin of My Mix in the catalogue and the
     * qqMusicUin that saveCookie stores.
     */
    private static final String COOKIE = "uin=12345; qqmusic_key=abc";

    @Before
    public void writeQQData() throws Exception {
        // The song files, lyrics and qqmusic.json all go into qqMusicDir. Each test therefore
        // starts from this catalogue, even if an earlier test edited it.
        File dir = AppTestSupport.qqMusicDir();
        AppTestSupport.writeSong(dir, "s1.wav", "Morning Light", "Ann Lee", "Dawn", 3);
        AppTestSupport.writeSong(dir, "s2.wav", "Night Drive", "Bo Chan", "Dusk", 3);
        // Every song has its lyric, so no lyrics API beyond the QQ stand-in is asked.
        write(new File(dir, "s1.lrc"), "[00:00.00]First line of light\n[00:01.50]Second line of light\n");
        // Each lyric file matches its song by file name; s1 has lines at 0 and 1.5 seconds, and s2
        // has one line.
        write(new File(dir, "s2.lrc"), "[00:00.00]Night falls\n");
        // The counts in the tests below come from this catalogue: Evening Hits (listen 900) and
        // Quiet Hours (listen 50) have no uin, My Mix belongs to uin 12345, Pop Chart is the one
        // chart, and the two radio stations sit in the groups 热门 and Genre.
        write(new File(dir, "qqmusic.json"), "{\"songs\":["
                + "{\"mid\":\"s1\",\"title\":\"Morning Light\",\"artist\":\"Ann Lee\",\"album\":\"Dawn\",\"albummid\":\"a1\",\"file\":\"s1.wav\"},"
                + "{\"mid\":\"s2\",\"title\":\"Night Drive\",\"artist\":\"Bo Chan\",\"album\":\"Dusk\",\"albummid\":\"a2\",\"file\":\"s2.wav\"}],"
                + "\"playlists\":[{\"id\":7001,\"name\":\"Evening Hits\",\"listen\":900,\"songs\":[\"s1\",\"s2\"]},"
                + "{\"id\":7002,\"name\":\"Quiet Hours\",\"listen\":50,\"songs\":[\"s2\"]},"
                + "{\"id\":8001,\"name\":\"My Mix\",\"uin\":\"12345\",\"songs\":[\"s1\"]}],"
                + "\"toplists\":[{\"id\":4,\"name\":\"Pop Chart\",\"group\":\"Charts\",\"listen\":500,\"songs\":[\"s2\",\"s1\"]}],"
                + "\"radio\":[{\"id\":\"101\",\"title\":\"Morning Radio\",\"group\":\"热门\",\"songs\":[\"s1\"]},"
                + "{\"id\":\"102\",\"title\":\"Jazz\",\"group\":\"Genre\",\"songs\":[\"s2\"]}]}");
    }

    @Test
    public void settingsSheetRefusesMissingCookieTestsAndSaves() {
        MainActivity activity = launch();
        byDescription(root(activity), t(activity, "system")).performClick();
        click(root(activity), t(activity, "qq_music_config"));
        // Index 0 is the QQ number field and index 1 the cookie field, in the sheet's view order.
        List<EditText> inputs = inputs(dialogRoot());
        inputs.get(0).setText("12345");
        // This text holds no name=value pair, so it normalizes to empty and Test fails with the
        // cookie-required message.
        inputs.get(1).setText("Cookie: no pairs here");
        click(dialogRoot(), "测试");
        // Waits for the prefix first, so the exact text is checked only once the test has
        // reported.
        waitFor("test toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("QQ Music 测试"));
        assertEquals("QQ Music 测试失败：QQ Music cookie is required", ShadowToast.getTextOfLatestToast());

        // A blank QQ number takes the uin of the cookie, here pasted as JSON.
        inputs.get(0).setText("");
        inputs.get(1).setText("{\"_cookie_full\": \"" + COOKIE + "\"}");
        click(dialogRoot(), "测试");
        waitFor("test toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("可用"));
        // Two hot playlists are Evening Hits and Quiet Hours; the one personal playlist is My Mix,
        // owned by uin 12345, the uin taken from the cookie.
        assertEquals("QQ Music 可用：2 个热门歌单，1 个个人歌单", ShadowToast.getTextOfLatestToast());
        click(dialogRoot(), "保存");
        assertEquals("QQ Music 已保存", ShadowToast.getTextOfLatestToast());
        // The saved value is the bare pair text, not the JSON wrapper that was pasted.
        assertEquals(COOKIE, activity.qqMusicCookie());
    }

    @Test
    public void homeTilesShowHotChartsAndRadioAndRefuseAPlaylistWithoutCookie() {
        MainActivity activity = launch();
        click(root(activity), t(activity, "qq_hot"));
        waitFor("hot playlists", () -> shows(activity.libraryListView, "Evening Hits"));
        // The subtitle carries the listen count 900 of Evening Hits.
        assertTrue(shows(activity.libraryListView, "QQ Hot · 900 plays"));
        assertTrue(shows(activity.libraryListView, "Quiet Hours"));
        click(activity.libraryListView, "Evening Hits");
        assertEquals(t(activity, "qq_cookie_required"), ShadowToast.getTextOfLatestToast());
        assertTrue("the QQ settings sheet opens", shows(dialogRoot(), "测试"));
        // Closes the settings sheet before the next taps on the activity root.
        ShadowDialog.getLatestDialog().dismiss();

        byDescription(root(activity), t(activity, "back")).performClick();
        click(root(activity), t(activity, "qq_charts"));
        waitFor("charts", () -> shows(activity.libraryListView, "Pop Chart"));
        byDescription(root(activity), t(activity, "back")).performClick();
        click(root(activity), t(activity, "qq_radio"));
        // The station Jazz is shown after its group name, Genre.
        waitFor("radio stations", () -> shows(activity.libraryListView, "Genre · Jazz"));
        assertTrue(shows(activity.libraryListView, "Morning Radio"));
    }

    @Test
    public void openHotPlaylistAndPlayASong() {
        // A saved cookie lets the playlist open, unlike the tile test above.
        saveCookie();
        MainActivity activity = launch();
        click(root(activity), t(activity, "qq_hot"));
        waitFor("hot playlists", () -> shows(activity.libraryListView, "Evening Hits"));
        click(activity.libraryListView, "Evening Hits");
        waitFor("playlist songs", () -> shows(activity.libraryListView, "Night Drive"));
        assertTrue(shows(activity.libraryListView, "Morning Light"));
        click(activity.libraryListView, "Night Drive");
        // Polls until a current song exists and the player reports that it is playing.
        waitFor("playback", () -> activity.currentSong != null && activity.player != null && activity.player.isPlaying());
        assertEquals("Night Drive", activity.currentSong.title);
        // Both songs of Evening Hits are queued, not only the tapped one.
        assertEquals(2, activity.playbackQueue.size());
        byDescription(root(activity), t(activity, "back")).performClick();
        waitFor("back to hot list", () -> shows(activity.libraryListView, "Quiet Hours"));
    }

    @Test
    public void ownQQPlaylistsSyncIntoPlaylists() throws Exception {
        saveCookie();
        MainActivity activity = launch();
        byDescription(root(activity), t(activity, "system")).performClick();
        click(root(activity), t(activity, "qq_music_config"));
        click(dialogRoot(), "保存");
        // Saving the sheet starts a sync. The status ends in 1 because My Mix is the only playlist
        // with uin 12345.
        waitFor("sync on save", () -> String.valueOf(activity.statusText.getText()).equals(t(activity, "qq_playlists_synced") + "1"));

        File json = new File(AppTestSupport.qqMusicDir(), "qqmusic.json");
        // Prepends Road Trip, also owned by uin 12345, to the playlists array after the first
        // sync. The Playlists page must then show it next to My Mix.
        write(json, new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8).replace("\"playlists\":[",
                "\"playlists\":[{\"id\":8002,\"name\":\"Road Trip\",\"uin\":\"12345\",\"songs\":[\"s1\",\"s2\"]},"));
        byDescription(root(activity), t(activity, "songs")).performClick();
        click(root(activity), t(activity, "playlists"));
        waitFor("synced playlists", () -> shows(activity.libraryListView, "Road Trip"));
        assertTrue(shows(activity.libraryListView, "My Mix"));
        // Only Road Trip has two songs (s1 and s2), since My Mix has one, so this subtitle belongs
        // to Road Trip.
        assertTrue(shows(activity.libraryListView, "QQ Music · 2 " + t(activity, "songs_unit")));
    }

    @Test
    public void searchFindsQQSongs() throws Exception {
        saveCookie();
        // The Subsonic server serves an empty temp folder, so no server song can match the query.
        MusicServer server = new MusicServer(Files.createTempDirectory("qq-empty").toFile(), "alice", "secret");
        server.start(0);
        try {
            // The profile and the active profile id are written before launch, so Login on the
            // system page uses this server.
            RuntimeEnvironment.getApplication().getSharedPreferences("navidrome", Context.MODE_PRIVATE).edit()
                    .putString("serverProfilesJson", "[{\"id\":\"p1\",\"name\":\"Stand-in\",\"serverBase\":\""
                            + server.baseUrl() + "\",\"username\":\"alice\",\"password\":\"secret\",\"backendType\":\"SUBSONIC\"}]")
                    .putString("activeServerProfileId", "p1").commit();
            MainActivity activity = launch();
            byDescription(root(activity), t(activity, "system")).performClick();
            click(root(activity), "Login");
            waitFor("login", () -> activity.loggedIn);
            byDescription(root(activity), t(activity, "songs")).performClick();
            byDescription(root(activity), t(activity, "search")).performClick();
            View sheet = dialogRoot();
            inputs(sheet).get(0).setText("night");
            ((CheckBox) texts(sheet, t(activity, "servers")).get(0)).setChecked(false);
            ((CheckBox) texts(sheet, "QQ Music").get(0)).setChecked(true);
            ServerTestSupport.tap(sheet, t(activity, "search"));
            waitFor("QQ results", () -> shows(activity.libraryListView, "Night Drive"));
            assertTrue(shows(root(activity), t(activity, "qq_search_prefix") + "night"));
            // Of the two catalogue songs only Night Drive matches night, which gives exactly one
            // result.
            assertEquals(1, activity.songs.size());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void radioSongPlaysWithItsQQLyrics() {
        saveCookie();
        MainActivity activity = launch();
        click(root(activity), t(activity, "qq_radio"));
        waitFor("radio stations", () -> shows(activity.libraryListView, "Morning Radio"));
        // Morning Radio holds only s1, so its lyrics come from s1.lrc.
        click(activity.libraryListView, "Morning Radio");
        waitFor("radio songs", () -> shows(activity.libraryListView, "Morning Light"));
        click(activity.libraryListView, "Morning Light");
        byDescription(root(activity), t(activity, "player")).performClick();
        // Waits for the second line, at 1.5 seconds, then checks that the first line is shown too.
        waitFor("QQ lyrics", () -> shows(root(activity), "Second line of light"));
        assertTrue(shows(root(activity), "First line of light"));
    }

    @Test
    public void cookieTextIsNormalisedToNameValuePairs() {
        // A Cookie: prefix is dropped, and so are the double or single quotes around a pair or a
        // value.
        assertEquals("uin=123; skey=abc", QQMusicApiClient.normalizeCookieText("Cookie: \"uin=123\"; skey='abc'"));
        // Line breaks split pairs just as semicolons do, and a value may itself contain =. A pair
        // with an empty name (=x) or with no = at all (junk) is dropped.
        assertEquals("uin=1; k=a=b", QQMusicApiClient.normalizeCookieText("cookie:uin=1\r\nk=a=b\n; =x; junk"));
        // In a JSON object the cookie field is read; the next line shows that a JSON object
        // without one gives an empty string.
        assertEquals("uin=9; a=1", QQMusicApiClient.normalizeCookieText("{\"cookie\": \"uin=9; a=1\"}"));
        assertEquals("", QQMusicApiClient.normalizeCookieText("{\"other\": 1}"));
        // Only the exact name uin counts, not myuin, and only its leading digits are kept: 12345x
        // gives 12345.
        assertEquals("12345", QQMusicApiClient.uinFromCookie("a=1; myuin=5; uin=12345x"));
        assertEquals("", QQMusicApiClient.uinFromCookie("myuin=5"));
        // When normalizing leaves no pair, hasCookie is false.
        assertFalse(new QQMusicApiClient("", "Cookie: nothing").hasCookie());
    }

    @Test
    public void songsAreParsedFromEachItemShape() throws Exception {
        // One response holds four item shapes. The last one has no mid under any key and is
        // dropped, which leaves three songs.
        HttpServer radio = cannedServer(200, "{\"code\":0,\"data\":{\"songs\":["
                + "{\"songmid\":\"m1\",\"songname\":\"T1\",\"singer\":[{\"name\":\"A\"},{\"name\":\"\"},\"B\"],\"albumname\":\"Al\",\"suffix\":\"FLAC\"},"
                + "{\"mid\":\"m2\",\"title\":\" \",\"singer\":{\"name\":\"Solo\"},\"album\":{\"name\":\"Obj\",\"mid\":\"am2\"}},"
                + "{\"song_mid\":\"m3\",\"name\":\"T3\",\"singer_str\":\"Str\",\"singer\":[\"x\"],\"format\":\"mp3\",\"listen_count\":7},"
                + "{\"songname\":\"no mid\"}]}}");
        try {
            // Points the client at the canned server with an empty cookie; radioSongs still
            // answers without one.
            QQMusicApiClient client = new QQMusicApiClient("http://127.0.0.1:" + radio.getAddress().getPort(), "");
            List<Song> songs = client.radioSongs("5", "qqradio:5");
            assertEquals(3, songs.size());
            Song first = songs.get(0);
            // songmid gives the id with a qq: prefix and songname the title. Singers are joined
            // with ", " after skipping the empty name and accepting a bare string. FLAC is
            // lowercased, and the second argument becomes playlistId.
            assertEquals("qq:m1 T1 A, B Al flac qqmusic qqradio:5", first.id + " " + first.title + " " + first.artist
                    + " " + first.album + " " + first.suffix + " " + first.backendSource + " " + first.playlistId);
            Song second = songs.get(1);
            // The blank title falls back to the mid m2. A singer object and an album object are
            // both read, the album mid becomes coverArt, and with no suffix given the suffix
            // defaults to m4a.
            assertEquals("m2 Solo Obj am2 m4a", second.title + " " + second.artist + " " + second.album + " "
                    + second.coverArt + " " + second.suffix);
            // singer_str wins over the singer array, format sets the suffix, and listen_count sets
            // playCount to 7.
            assertEquals("Str mp3 7", songs.get(2).artist + " " + songs.get(2).suffix + " " + songs.get(2).playCount);
            // A blank station id yields an empty list.
            assertTrue(client.radioSongs(" ", "qqradio:5").isEmpty());
        } finally {
            radio.stop(0);
        }
    }

    @Test
    public void musicuAndApiErrorsBecomeMessages() throws Exception {
        QQMusicApiClient client = new QQMusicApiClient("", COOKIE);
        // The ids 999 and 9999 match no chart (id 4) and no playlist (7001, 7002, 8001) in the
        // catalogue.
        assertEquals("QQ API error: 404", failure(() -> client.topListSongs("999", "")));
        assertEquals("QQ playlist API error: 404", failure(() -> client.playlistSongs("9999", "")));
        assertEquals("QQ Music cookie is required", failure(() -> new QQMusicApiClient("", "").search("night", 1, 10)));
        // Each row gives the HTTP status, the body and the expected message. A code of 500 with an
        // error field gives that text even under HTTP 200. HTTP 503 wins over code 0. An HTML body
        // gets one message under 404 and another under 200.
        String[][] answers = {{"200", "{\"code\":500,\"error\":\"boom\"}", "boom"}, {"503", "{\"code\":0}", "HTTP 503"},
                {"404", "<html>gone</html>", "API endpoint not found"}, {"200", "<html>", "API returned non-JSON response"}};
        for (String[] answer : answers) {
            HttpServer radio = cannedServer(Integer.parseInt(answer[0]), answer[1]);
            try {
                QQMusicApiClient radioClient = new QQMusicApiClient("http://127.0.0.1:" + radio.getAddress().getPort(), "");
                assertEquals(answer[2], failure(radioClient::radioStations));
            } finally {
                radio.stop(0);
            }
        }
    }

    /**
     * Lets a lambda or a method reference that throws checked exceptions be passed to failure.
     */
    private interface Call {
        Object run() throws Exception;
    }

    /**
     * Returns the message of whatever the call throws. A call that returns normally fails the test
     * with "no failure".
     */
    private static String failure(Call call) {
        try {
            call.run();
        } catch (Exception e) {
            return e.getMessage();
        }
        // Thrown outside the try, so the catch cannot swallow it.
        throw new AssertionError("no failure");
    }

    /** A server that answers every request with this status and body (the radio service's place). */
    private static HttpServer cannedServer(int status, String body) throws Exception {
        // Port 0 picks a free port, which callers read back through getAddress; a backlog of 0
        // leaves the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, so any endpoint the client asks for gets the same
        // answer.
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Sending the byte length up front gives a fixed-length response that ends when the
            // stream is closed.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    /**
     * Collects EditTexts depth-first in child order, so the indexes follow the layout.
     */
    private static List<EditText> inputs(View root) {
        List<EditText> out = new ArrayList<>();
        collectInputs(root, out);
        return out;
    }

    private static void collectInputs(View view, List<EditText> out) {
        if (view instanceof EditText) {
            out.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectInputs(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Writes the cookie and the QQ number to the preferences the activity reads at launch; commit
     * writes them before returning.
     */
    private static void saveCookie() {
        RuntimeEnvironment.getApplication().getSharedPreferences("navidrome", Context.MODE_PRIVATE).edit()
                .putString("qqMusicCookie", COOKIE).putString("qqMusicUin", "12345").commit();
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
