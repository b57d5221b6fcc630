/*
 * Tests the soundboard playback service through its action intents. send passes each intent to
 * onStartCommand and then idles the main looper so posted work runs, and playFor advances the
 * clock to let playback progress. Notification id 2 is checked to be present while playing and
 * gone once paused or stopped. setUp adds the station media before building the service.
 */
package com.mivorio.dev137436.app448512;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.mivorio.dev137436.app448512.AudioService.PlaybackState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private SoundboardService service;

    @Before
    public void setUp() throws IOException {
        // The station media is added before the service is built, so each test starts with it in
        // place.
        PlaybackTest.addStationMedia(RuntimeEnvironment.getApplication());
        service = Robolectric.buildService(SoundboardService.class).create().get();
    }

    private void send(String action) {
        // Each action is the soundboard action prefix plus the action name.
        send(new Intent("com.mivorio.dev137436.app448512.soundboard.action." + action));
    }

    private void send(Intent intent) {
        // Every call passes the same start id, 1.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playFor(int seconds) {
        // Idling the looper for the given number of seconds moves the clock, and the position with
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private Object notification() {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when notification id 2 is not posted.
        return shadowOf(manager).getNotification(2);
    }

    @Test
    public void urlPauseIfPlayingAndPlayIfPaused() {
        // URL carries the track as intent data and starts playing it, posting the notification.
        send(new Intent("com.mivorio.dev137436.app448512.soundboard.action.URL", Uri.parse(PlaybackTest.TRACK)));
        assertEquals(PlaybackState.Playing, service.getState());
        assertNotNull(notification());

        send("PLAY_IF_PAUSED"); // playing: nothing changes
        assertEquals(PlaybackState.Playing, service.getState());
        send("PAUSE_IF_PLAYING");
        assertEquals(PlaybackState.Paused, service.getState());
        // Pausing removes the notification.
        assertNull(notification());
        send("PAUSE_IF_PLAYING"); // paused: nothing changes
        assertEquals(PlaybackState.Paused, service.getState());
        send("PLAY_IF_PAUSED");
        assertEquals(PlaybackState.Playing, service.getState());
        send("STOP");
        send("PLAY_IF_PAUSED"); // stopped: nothing changes
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    @Test
    public void playPauseSkipRewindAndStop() {
        service.setPlaylist(PlaylistTest.stationPlaylist());
        send("PLAY");
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(PlaybackTest.LIVE, service.getCurrentItem().uri);
        playFor(5);
        // After five seconds of play the position is at least 5000 ms.
        assertTrue(service.getPosition() >= 5000);
        send("PLAY"); // the soundboard starts a playing sound again from the beginning
        assertEquals(PlaybackState.Playing, service.getState());
        // A position below 5000 ms shows the sound restarted.
        assertTrue(service.getPosition() < 5000);

        playFor(5);
        send("PAUSE");
        assertEquals(PlaybackState.Paused, service.getState());
        send("REWIND");
        // REWIND while paused sets the position to 0 and keeps the state paused until PLAY.
        assertEquals(0, service.getPosition());
        send("PLAY");
        assertEquals(PlaybackState.Playing, service.getState());

        send("SKIP");
        // SKIP moves from the live stream to PlaybackTest.TRACK and keeps playing.
        assertEquals(PlaybackTest.TRACK, service.getCurrentItem().uri);
        assertEquals(PlaybackState.Playing, service.getState());
        send("STOP");
        assertEquals(PlaybackState.Stopped, service.getState());
        // Once stopped, the position reads -1 and the notification is removed.
        assertEquals(-1, service.getPosition());
        assertNull(notification());
    }
}
