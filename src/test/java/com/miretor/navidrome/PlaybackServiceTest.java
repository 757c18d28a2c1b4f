/*
 * Starts PlaybackService under Robolectric, then launches the app on three local songs and taps
 * Beta, so each test begins with a three-item queue at index 1. The tests reach the service's
 * platform MediaSession and its registered callback by reflection, and its last foreground
 * notification through the Robolectric shadow. They check that these track the player and that
 * system transport calls move the app's queue. They also check that these calls still work after
 * the activity is destroyed. newProcess() is called both before and after every test.
 */
package com.miretor.navidrome;

import static com.miretor.navidrome.AppTestSupport.idle;
import static com.miretor.navidrome.AppTestSupport.newProcess;
import static com.miretor.navidrome.PlaybackFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.view.KeyEvent;
import androidx.media3.session.MediaController;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The playback service's media session, notification and transport controls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PlaybackServiceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private PlaybackService service;
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        newProcess();
        // The service is created and started, with flags 0 and start id 1, before the activity
        // launches.
        service = Robolectric.buildService(PlaybackService.class).create().startCommand(0, 1).get();
        a = launchWithFolder(threeSongs(tmp.newFolder("Music")));
        tapRow(a, "Beta");
    }

    @After
    public void tearDown() {
        newProcess();
    }

    /**
     * legacyBluetoothSession is a private field of the service, so this read depends on that field
     * name.
     */
    private MediaSession legacySession() {
        return ReflectionHelpers.getField(service, "legacyBluetoothSession");
    }

    private int legacyState() {
        // mPlaybackState is a private field of the framework MediaSession and holds the last state
        // the service set on it.
        PlaybackState state = ReflectionHelpers.getField(legacySession(), "mPlaybackState");
        return state.getState();
    }

    /** The callback the service registered on its platform session, as the system calls it. */
    private MediaSession.Callback transport() {
        // The session keeps its callback inside a handler object; the inner mCallback is the
        // service's own callback, called here as the system would.
        Object handler = ReflectionHelpers.getField(legacySession(), "mCallback");
        return ReflectionHelpers.getField(handler, "mCallback");
    }

    private String notificationTitle() {
        Notification n = shadowOf(service).getLastForegroundNotification();
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /**
     * Beta is at index 1 of three, with artist Bob. Pausing from the compact bar must pause the
     * controller, set the platform state to paused and take the service out of the foreground.
     */
    @Test
    public void sessionNotificationAndControllerFollowThePlayer() {
        MediaController controller = a.playbackSessionController;
        assertEquals("Beta", String.valueOf(controller.getCurrentMediaItem().mediaMetadata.title));
        assertEquals("Bob", String.valueOf(controller.getCurrentMediaItem().mediaMetadata.artist));
        assertEquals(1, controller.getCurrentMediaItemIndex());
        assertEquals(3, controller.getMediaItemCount());
        assertTrue(controller.isPlaying());
        assertEquals("Beta", notificationTitle());
        assertEquals(PlaybackState.STATE_PLAYING, legacyState());

        a.compactPlayButton.performClick();
        idle();
        assertFalse(controller.isPlaying());
        assertEquals(PlaybackState.STATE_PAUSED, legacyState());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void transportCallbacksGoThroughTheAppsQueue() {
        transport().onSkipToNext();
        idle();
        assertEquals("Gamma", title(a));
        assertEquals("Gamma", a.compactTitleText.getText().toString());
        assertEquals("Gamma", notificationTitle());

        KeyEvent previous = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        // A previous-track key-down sent as a media-button intent must be reported as handled, and
        // moves back from Gamma to Beta.
        assertTrue(transport().onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, previous)));
        idle();
        assertEquals("Beta", title(a));

        transport().onPause();
        idle();
        assertFalse(a.player.isPlaying());
        assertEquals("Play", a.compactPlayButton.getContentDescription());
        transport().onPlay();
        idle();
        assertTrue(a.player.isPlaying());
    }

    @Test
    public void withTheActivityGoneSkipsMoveThePlayerItself() {
        // Destroys the activity through the fixture's controller. With instance null, the skip
        // must be handled by the service alone, moving the player from index 1 to 2 while it keeps
        // playing. The relaunched activity then takes Gamma and the Pause state from the running
        // player.
        controller.pause().stop().destroy();
        assertNull(MainActivity.instance);
        transport().onSkipToNext();
        idle();
        assertEquals(2, a.player.getCurrentMediaItemIndex());
        assertTrue(a.player.isPlaying());
        assertEquals("Gamma", notificationTitle());
        assertEquals(PlaybackState.STATE_PLAYING, legacyState());

        MainActivity b = launch();
        assertEquals("Gamma", title(b));
        assertEquals("Gamma", b.compactTitleText.getText().toString());
        assertTrue(b.player.isPlaying());
        assertEquals("Pause", b.compactPlayButton.getContentDescription());
    }
}
