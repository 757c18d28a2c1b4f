package com.miretor.navidrome;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.media3.exoplayer.ExoPlayer;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Drives the app as a user does: launches MainActivity, finds views by their text, clicks, waits. */
final class AppTestSupport {
    // jaudiotagger logs each tag it writes at SEVERE; the tests write many.
    private static final java.util.logging.Logger TAGGER_LOG = java.util.logging.Logger.getLogger("org.jaudiotagger");

    private AppTestSupport() {
    }

    /**
     * Launches the app as a new process does. Animations run at scale 0: Robolectric plays the
     * background particles' endless 2-minute animation through two rounds when the window shows,
     * which would move the clock (and a playing song) on by 4 minutes.
     */
    static MainActivity launch() {
        newProcess();
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale",
                ReflectionHelpers.ClassParameter.from(float.class, 0f));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** As in a new process: the shared player of an earlier test is gone. */
    static void newProcess() {
        ExoPlayer player = PlayerHolder.current();
        if (player != null) player.release();
        ReflectionHelpers.setStaticField(PlayerHolder.class, "player", null);
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper (and its clock) until the condition holds, while background threads work. */
    static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        fail("timed out waiting for " + what);
    }

    static View root(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The window of the dialog shown last (sheets are Dialogs). */
    static View dialogRoot() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        return dialog.getWindow().getDecorView();
    }

    static List<TextView> texts(View root, String text) {
        List<TextView> out = new ArrayList<>();
        collect(root, text, out);
        return out;
    }

    private static void collect(View view, String text, List<TextView> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            out.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text, out);
            }
        }
    }

    static boolean shows(View root, String text) {
        return !texts(root, text).isEmpty();
    }

    /** Clicks the first visible view showing the text, or its nearest clickable ancestor. */
    static void click(View root, String text) {
        List<TextView> found = texts(root, text);
        if (found.isEmpty()) {
            fail("no visible view shows \"" + text + "\"");
        }
        View target = found.get(0);
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
        idle();
    }

    /** The first view with this content description (icon buttons carry their label there). */
    static View byDescription(View root, String description) {
        if (description.contentEquals(root.getContentDescription() == null ? "" : root.getContentDescription())
                && root.getVisibility() == View.VISIBLE) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = byDescription(group.getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger held on the view past the long-press timeout, then lifted. */
    static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
    }

    /** Makes the lyrics API at baseUrl (a LyricsServer's) the active lyrics profile. */
    static void useLyricsApi(String baseUrl) {
        RuntimeEnvironment.getApplication().getSharedPreferences("navidrome", Context.MODE_PRIVATE).edit()
                .putString("lyricsApiProfilesJson", "[{\"id\":\"standin\",\"name\":\"Stand-in\",\"provider\":\"vkeys\","
                        + "\"baseUrl\":\"" + baseUrl + "/vkeys\"}]")
                .putString("activeLyricsApiProfileId", "standin")
                .commit();
    }

    static String t(MainActivity activity, String key) {
        return AppStrings.t(activity, key);
    }

    /** Writes a short silent WAV file and tags it, as a user's music file would be. */
    static File writeSong(File dir, String fileName, String title, String artist, String album, int seconds)
            throws Exception {
        dir.mkdirs();
        File file = new File(dir, fileName);
        AudioFormat format = new AudioFormat(8000f, 8, 1, true, false);
        byte[] pcm = new byte[8000 * seconds];
        try (AudioInputStream in = new AudioInputStream(new java.io.ByteArrayInputStream(pcm), format, pcm.length)) {
            AudioSystem.write(in, AudioFileFormat.Type.WAVE, file);
        }
        if (title != null) {
            TAGGER_LOG.setLevel(java.util.logging.Level.OFF);
            AudioFile audio = AudioFileIO.read(file);
            Tag tag = audio.getTagOrCreateAndSetDefault();
            tag.setField(FieldKey.TITLE, title);
            tag.setField(FieldKey.ARTIST, artist);
            tag.setField(FieldKey.ALBUM, album);
            audio.commit();
        }
        return file;
    }

    // The QQ music and update stand-ins: one of each per sandbox, started when this class is first
    // used, so that the URL properties are set before any app class reads them (they are static
    // finals). The update server answers 404 (nothing published) unless a test publishes a version.
    private static File qqMusicDir;
    private static standin.UpdateServer updateServer;

    static {
        try {
            qqMusicDir = java.nio.file.Files.createTempDirectory("qqmusic").toFile();
            String qq = "http://127.0.0.1:" + new standin.QQMusicServer(qqMusicDir).start(0);
            System.setProperty("qqmusic.home.url", qq + "/");
            System.setProperty("qqmusic.musicu.url", qq + "/cgi-bin/musicu.fcg");
            System.setProperty("qqmusic.api.base", qq);
            System.setProperty("qqmusic.lyric.url", qq + "/lyric/fcgi-bin/fcg_query_lyric_new.fcg");
            updateServer = new standin.UpdateServer("", "", "");
            System.setProperty("update.url", "http://127.0.0.1:" + updateServer.start(0) + "/api/update");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The QQ stand-in's data folder: put qqmusic.json and the audio files it names here. */
    static File qqMusicDir() {
        return qqMusicDir;
    }

    /** The update stand-in: publish(version, notes, link) sets its answer, "" a 404. */
    static standin.UpdateServer updateServer() {
        return updateServer;
    }
}
