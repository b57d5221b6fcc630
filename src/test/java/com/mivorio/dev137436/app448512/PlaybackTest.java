/*
 * Drives AudioService and the radio page together under Robolectric. The player's media are faked
 * through ShadowMediaPlayer, both services' binders are registered before the page starts, and a
 * receiver records every state broadcast in order. Robolectric only queues started services, so
 * runServices runs them by hand after each page action: it drains the looper, feeds each queued
 * intent to its service, and drains again. Timed events such as track completion happen by
 * advancing the main looper's clock. Some tests use the page end to end; others call the service
 * directly with the station playlist.
 */
package com.mivorio.dev137436.app448512;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev137436.app448512.AudioService.PlaybackState;
import com.mivorio.dev137436.app448512.Playlist.RepeatMode;
import com.mivorio.dev137436.app448512.Playlist.ShuffleMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    static final String LIVE = "http://localhost:18088/live";
    static final String TRACK = "http://localhost:18088/track.mp3";
    private Application app;
    private AudioService service;
    private Radio88684 page;
    /**
     * The receiver fills this in broadcast order, and tests compare its toString against the
     * expected sequence.
     */
    private final List<String> states = new ArrayList<>();

    // The station's sources as the device's decoder would know them, each 60 s long.
    static void addStationMedia(Context context) throws IOException {
        // MediaInfo(60000, 0) means a 60000 ms duration and no preparation delay, so a track
        // completes after 60 s of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new MediaInfo(60000, 0));
        // The asset is registered by its file descriptor, and this info applies only when the
        // asset is set as a data source in the same way.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context.getAssets().openFd("Radio88684/tone.wav")), new MediaInfo(60000, 0));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        addStationMedia(app);
        // The same service instance is bound and receives start commands, so page actions and
        // direct calls act on one player.
        service = Robolectric.buildService(AudioService.class).create().get();
        bind(new Intent("com.mivorio.dev137436.app448512.audio.action.START", null, app, AudioService.class), service);
        bind(new Intent(app, AudioCacheService.class), Robolectric.buildService(AudioCacheService.class).create().get());
        // Registered in setUp, so states also records broadcasts from direct service calls in
        // tests that never open the page.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.mivorio.dev137436.app448512.extra.STATE"));
            }
        }, new IntentFilter("com.mivorio.dev137436.app448512.broadcast.STATE_CHANGED"));
    }

    private void bind(Intent intent, Service boundService) {
        // The component is built from the service's class, not taken from the intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, boundService.getClass()), boundService.onBind(intent));
    }

    // Runs the services the page started, as the system would.
    private void runServices() {
        idle();
        Intent intent;
        // Handling one service can start another, so the queue is read again until it is empty,
        // idling after each one.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(Radio88684_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Radio88684_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            }
            idle();
        }
    }

    private void openPage() {
        // setup takes the activity through create, start and resume, and the services it started
        // are run afterwards.
        page = Robolectric.buildActivity(Radio88684.class).setup().get();
        runServices();
    }

    private void click(int id) {
        page.findViewById(id).performClick();
        runServices();
    }

    private String title() {
        return ((TextView) page.findViewById(R.id.track_title)).getText().toString();
    }

    /**
     * Looks up notification id 1 through the shadow NotificationManager; null means none is
     * posted.
     */
    private boolean notificationShown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1) != null;
    }

    @Test
    public void playPauseAndStopFromThePage() {
        openPage();
        click(R.id.play);
        // Playing from a stopped player broadcasts Preparing and then Playing once the media has
        // prepared.
        assertEquals("[Preparing, Playing]", states.toString());
        assertEquals("Live stream", title());
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        // The notification is posted while playing and removed on pause, as the next check shows.
        assertTrue(notificationShown());

        click(R.id.pause);
        assertEquals(PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        assertFalse(notificationShown());
        // Half a second after pausing, the current time is hidden, which is one phase of its
        // blink.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.time_current).getVisibility()); // the time blinks

        click(R.id.stop);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, page.findViewById(R.id.time_current).getVisibility());
        assertEquals("0:00", ((TextView) page.findViewById(R.id.time_current)).getText().toString());
        // Stopping resets the position to -1, while the page shows 0:00.
        assertEquals(-1, service.getPosition());

        click(R.id.next); // stopped: the move still reaches the list
        // The row at position 1 is activated, so the list follows the playlist index even while
        // the player is stopped.
        assertTrue(((RecyclerView) page.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.isActivated());
        click(R.id.prev);
        click(R.id.play); // repeat off: the end of the track stops the player
        // 61 s of looper time runs past the 60 s track length, so completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void nextPreviousAndATappedTrackPlay() {
        openPage();
        click(R.id.play);
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Station track", title());
        assertTrue(service.isPlaying());
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isStreaming());

        // onTrackClick is called directly, so runServices must follow to run what it started.
        page.onTrackClick(2);
        runServices();
        assertEquals("Tone", title());
        assertEquals(8, states.size()); // the player left the stream: the tone prepared and plays
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    @Test
    public void aSourceThatCannotPlayEndsInAnErrorThePageShows() {
        // Setting this track as a data source now throws, so the player can never prepare it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TRACK), new IOException("unreachable"));
        openPage();
        page.onTrackClick(1);
        runServices();
        assertEquals("Cannot play Station track", title());
        assertEquals(PlaybackState.Stopped, service.getState());
        assertFalse(notificationShown());
        // The service itself is the audio focus listener, and it gave focus back after the error.
        assertEquals(service, shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void shuffleAndRepeatAreSetSavedAndReachTheService() {
        openPage();
        SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev137436.app448512.AudioActivity", Context.MODE_PRIVATE);
        // The menu click goes through the page's options handling, which both saves the mode and
        // passes it to the service.
        shadowOf(page).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // The indicator switches shuffle back to sequential.
        click(R.id.indicator_shuffle);
        assertEquals(ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        shadowOf(page).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        // The indicator steps OFF, ONE_TRACK, ALL_TRACKS and round.
        click(R.id.indicator_repeat);
        // From ALL_TRACKS, one click wraps round to OFF.
        assertEquals(RepeatMode.OFF, service.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void shareSendsTheListeningToText() {
        openPage();
        RoboMenuItem share = new RoboMenuItem(1);
        // The group id, not the item id, marks this item as the context menu's Share.
        share.setGroupId(4); // the context menu's Share
        page.onContextItemSelected(share);
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Station track " + TRACK, sent.getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.play);
        page.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // Once the page is playing, the shared text names the live stream instead.
        assertEquals("Listening to Live stream " + LIVE, shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playerStateRules() {
        // No page is opened here; the service gets its playlist directly, and the receiver still
        // records each state.
        service.setPlaylist(PlaylistTest.stationPlaylist());
        Intent play = new Intent(service.getPlayAction());
        service.pause(true); // stopped: pause does nothing
        service.skip(); // stopped: next moves without playing
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        service.play(play); // stopped: play prepares
        service.pause(true); // preparing: pause stops
        service.play(play);
        idle(); // prepared: playing
        service.play(play); // playing: the same track goes on
        service.pause(true);
        service.play(play); // paused: play resumes
        service.pause(true);
        service.skip(); // paused: next leaves the player stopped on the next track
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        service.skip(); // at the end nothing moves
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        // Idling delivers any broadcasts still pending before the whole sequence is compared.
        idle();
        assertEquals("[Stopped, Preparing, Stopped, Preparing, Playing, Paused, Playing, Paused, Stopped]", states.toString());
    }

    @Test
    public void completionFollowsAutoAdvanceAndRepeat() {
        service.setPlaylist(PlaylistTest.stationPlaylist());
        service.play(new Intent(service.getPlayAction()));
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // With repeat off and no auto-advance, reaching the end stops the player.
        assertEquals(PlaybackState.Stopped, service.getState()); // no auto-advance, repeat off

        service.setRepeatMode(RepeatMode.ONE_TRACK);
        service.play(new Intent(service.getPlayAction()));
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // ONE_TRACK replays the same track after completion, so the index stays 0 and the state is
        // Playing again.
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(PlaybackState.Playing, service.getState());

        service.setRepeatMode(RepeatMode.OFF);
        // The replay is still running, so after the next completion auto-advance with repeat off
        // moves to index 1 and keeps playing.
        service.setAutoAdvance(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(PlaybackState.Playing, service.getState());
    }
}
