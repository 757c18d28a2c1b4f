package com.miretor.navidrome;

import static com.miretor.navidrome.AppTestSupport.dialogRoot;
import static com.miretor.navidrome.AppTestSupport.idle;
import static com.miretor.navidrome.AppTestSupport.t;
import static com.miretor.navidrome.AppTestSupport.texts;
import static com.miretor.navidrome.AppTestSupport.waitFor;
import static com.miretor.navidrome.AppTestSupport.writeSong;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import standin.MusicServer;

/** Playback tests' set-up: songs in a local folder or on the stand-in server, played as a user does. */
final class PlaybackFixture {
    static ActivityController<MainActivity> controller;

    static {
        // Starts the shared stand-ins, whose URL properties must be set before app classes read them.
        AppTestSupport.qqMusicDir();
    }

    private PlaybackFixture() {
    }

    /** Three 5-second songs, named "Artist - Title" as the folder scanner reads them. */
    static File threeSongs(File dir) throws Exception {
        writeSong(dir, "Ann - Alpha.wav", "Alpha", "Ann", "First", 5);
        writeSong(dir, "Bob - Beta.wav", "Beta", "Bob", "First", 5);
        writeSong(dir, "Cy - Gamma.wav", "Gamma", "Cy", "Second", 5);
        return dir;
    }

    /**
     * Launches the app; lyrics come from the songs themselves (no lyrics API is asked). Animations
     * run at scale 0: Robolectric plays the background particles' endless 2-minute animation
     * through two rounds when the window shows, which would move the clock (and a playing song)
     * on by 4 minutes.
     */
    static MainActivity launch() {
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale",
                ReflectionHelpers.ClassParameter.from(float.class, 0f));
        RuntimeEnvironment.getApplication().getSharedPreferences("navidrome", 0).edit()
                .putString("lyrics_source_mode", LyricsSourceMode.EMBEDDED.name()).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Launches, imports the folder through the folder picker and opens it. */
    static MainActivity launchWithFolder(File dir) {
        MainActivity a = launch();
        AppTestSupport.click(AppTestSupport.root(a), t(a, "local_music"));
        a.libraryImportButton.performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dir)));
        waitFor("folder import", () -> a.localFolders.size() == 1 && a.localFolders.get(0).songCount > 0);
        a.libraryListView.performItemClick(null, 0, 0);
        waitFor("folder songs", () -> a.currentSongViewContext == MainActivity.SongViewContext.LOCAL_FOLDER && !a.songs.isEmpty());
        return a;
    }

    /** Ticks "allow mobile data", adds the server in the editor and waits for its library. */
    static void addServer(MainActivity a, MusicServer server, String user, String password) {
        a.systemTabButton.performClick();
        idle();
        if (!a.allowNonWifiCachingBox.isChecked()) a.allowNonWifiCachingBox.performClick();
        clickExact(AppTestSupport.root(a), t(a, "add_server"));
        View editor = dialogRoot();
        input(editor, t(a, "server_url")).setText(server.baseUrl());
        input(editor, t(a, "username")).setText(user);
        input(editor, t(a, "password")).setText(password);
        clickExact(editor, t(a, "save"));
        waitFor("library sync", () -> a.loggedIn && !a.songsRefreshInProgress && !a.serverSongCounts.isEmpty());
    }

    private static EditText input(View root, String hint) {
        if (root instanceof EditText && hint.contentEquals(((EditText) root).getHint())) return (EditText) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText found = input(((ViewGroup) root).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the library row showing this text. */
    static void tapRow(MainActivity a, String text) {
        rowButton(a, text, null).performClick();
        idle();
    }

    /** The row of the library list showing text, or the icon button in it with this description. */
    static View rowButton(MainActivity a, String text, String description) {
        return rowIn(a.libraryListView, text, description);
    }

    static View rowIn(View list, String text, String description) {
        List<TextView> found = texts(list, text);
        if (found.isEmpty()) fail("no row shows \"" + text + "\"");
        View row = found.get(0);
        while (row.getParent() != list) row = (View) row.getParent();
        return description == null ? row : AppTestSupport.byDescription(row, description);
    }

    /** Clicks the visible view whose text is exactly this (sheets repeat words in titles). */
    static void clickExact(View root, String text) {
        for (TextView view : texts(root, text)) {
            if (view.getText().toString().equals(text)) {
                View target = view;
                while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
                target.performClick();
                idle();
                return;
            }
        }
        fail("no visible view shows exactly \"" + text + "\"");
    }

    /** Lets time pass on the main looper (the player's clock follows it). */
    static void pass(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Touches the seek bar at this fraction of its track and lets go, as a finger does. */
    static void drag(SeekBar bar, float fraction) {
        int x = Math.round(bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()));
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0);
        bar.dispatchTouchEvent(down);
        bar.dispatchTouchEvent(up);
        idle();
    }

    static String title(MainActivity a) {
        return a.currentSong == null ? null : a.currentSong.title;
    }

    static List<String> queueTitles(MainActivity a) {
        List<String> out = new ArrayList<>();
        for (Song song : a.playbackQueue) out.add(song.title);
        return out;
    }

    /** The titles of the player's media items, in its order. */
    static List<String> playerTitles(MainActivity a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.player.getMediaItemCount(); i++) {
            out.add(String.valueOf(a.player.getMediaItemAt(i).mediaMetadata.title));
        }
        return out;
    }

    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
