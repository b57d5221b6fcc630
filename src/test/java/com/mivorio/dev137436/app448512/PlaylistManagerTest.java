/*
 * Tests the playlist manager service, which loads, expands, saves and cancels the page's stored
 * playlist and records a PlaylistStatus. Each test calls onHandleIntent directly, so work runs on
 * the test thread, and then reads the result with getStatus. The runManager helper handles the
 * intents the page starts and idles the main looper between them, so each broadcast reaches the
 * page before it starts the next step. The current playlist is static and shared between tests, so
 * setUp clears it before building the service.
 */
package com.mivorio.dev137436.app448512;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and extra names are these prefixes plus a suffix such as LOAD or FILENAME. The action
     * prefix contains the Radio88684 segment and the extra prefix does not.
     */
    private static final String ACTION = "com.mivorio.dev137436.app448512.Radio88684.PlaylistManager.action.";
    private static final String EXTRA = "com.mivorio.dev137436.app448512.PlaylistManager.extra.";
    /**
     * The page's saved playlist file, written in the app's private files.
     */
    private static final String FILE = "Radio88684_playlist.json";

    private Application app;
    private Radio88684_PlaylistManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Because the current playlist is static, clearing it stops one test's playlist from
        // carrying into the next.
        Radio88684_PlaylistManager.setCurrentPlaylist(null);
        // Only create() runs, so no intent reaches the service unless a test hands it over.
        manager = Robolectric.buildService(Radio88684_PlaylistManager.class).create().get();
    }

    // Runs the manager intents the page starts, as the service's worker would, with their broadcasts.
    private void runManager() {
        Intent intent;
        // getNextStartedService removes the intent it returns, and handling one intent can lead
        // the page to start another, so the queue is read again on every turn until it is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents started for any other service are taken off the queue but not run.
            if (Radio88684_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                manager.onHandleIntent(intent);
            }
            // Idling delivers the manager's broadcast to the page, which can then start the next
            // manager intent for the loop to pick up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void assertListsStation(Radio88684 page) {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        // The list is measured and laid out at 480 by 800 so the RecyclerView creates its row
        // views; getChildAt depends on those rows existing.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // The station arrays give three tracks: row 0 is the live stream and row 2 is the tone.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Live stream", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Tone", ((TextView) list.getChildAt(2).findViewById(android.R.id.text1)).getText().toString());
    }

    /**
     * Builds one intent carrying the file name and age limit, handles it synchronously and returns
     * the status the manager recorded.
     */
    private PlaylistStatus handle(String action, String file, long maxAge) {
        Intent intent = new Intent(ACTION + action).putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        manager.onHandleIntent(intent);
        return Radio88684_PlaylistManager.getStatus(app);
    }

    @Test
    public void pageListsStationTracksAndKeepsThemInTheManagerFile() {
        ActivityController<Radio88684> first = Robolectric.buildActivity(Radio88684.class).setup();
        runManager(); // no file yet: NOT_FOUND, so the page expands from the arrays and saves
        assertEquals(PlaylistStatus.SAVED, Radio88684_PlaylistManager.getStatus(app));
        assertListsStation(first.get());

        // The file is checked only after the page has paused and stopped and every intent it
        // started has run.
        first.pause().stop();
        runManager();
        assertTrue(app.getFileStreamPath(FILE).exists());
        first.destroy();

        ActivityController<Radio88684> second = Robolectric.buildActivity(Radio88684.class).setup();
        // peek reads the first queued intent without removing it, and the next line takes that
        // same intent to run it.
        Intent load = shadowOf(app).peekNextStartedService();
        manager.onHandleIntent(shadowOf(app).getNextStartedService());
        assertEquals(ACTION + "LOAD", load.getAction());
        assertEquals(PlaylistStatus.FRESH, Radio88684_PlaylistManager.getStatus(app));
        // The page sees the FRESH load only once the main looper delivers the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertListsStation(second.get());

        shadowOf(second.get()).clickMenuItem(R.id.refresh);
        runManager(); // the refresh action expands from the arrays again and saves
        assertEquals(PlaylistStatus.SAVED, Radio88684_PlaylistManager.getStatus(app));
        assertListsStation(second.get());

        // A tap plays the row's track; a long press opens its menu, and the page gets the choice.
        RecyclerView list = (RecyclerView) second.get().findViewById(R.id.recycler);
        // Clicking row 2 makes index 2 current in the adapter's playlist.
        list.getChildAt(2).performClick();
        assertTrue(((PlaylistAdapter) list.getAdapter()).playlist.isCurrentIndex(2));
        assertTrue(list.getChildAt(0).performLongClick());
        // The long press opens an AlertDialog list. Item 1 is Share, which starts an activity
        // whose text includes the row's title.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Share", menu.getAdapter().getItem(1).toString());
        shadowOf(menu).performItemClick(1);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Live stream"));
    }

    @Test
    public void loadFollowsTheAgeRule() throws IOException {
        // 86400000 ms is one day.
        assertEquals(PlaylistStatus.NOT_FOUND, handle("LOAD", FILE, 86400000L));
        // An empty file name gives ERROR_LOADING, not NOT_FOUND.
        assertEquals(PlaylistStatus.ERROR_LOADING, handle("LOAD", "", 86400000L));

        Playlist old = PlaylistTest.stationPlaylist();
        // 90000000 ms is 25 hours, one hour past the one-day limit, so the next load reports
        // STALE.
        old.createdTime = System.currentTimeMillis() - 90000000L;
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, Context.MODE_PRIVATE))) {
            new Playlist.Storage(old).write(out);
        }
        assertEquals(PlaylistStatus.STALE, handle("LOAD", FILE, 86400000L));
        // A stale file is not made current. The last broadcast carries the status name as a string
        // extra.
        assertNull(Radio88684_PlaylistManager.getCurrentPlaylist());
        Intent notLoaded = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));

        // The same 25-hour-old file then loads and becomes current with its stored items.
        assertEquals(PlaylistStatus.FRESH, handle("LOAD", FILE, 0L)); // no age limit
        assertEquals(old.items, Radio88684_PlaylistManager.getCurrentPlaylist().items);
    }

    @Test
    public void expandAndSaveReportTheirErrors() {
        assertEquals(PlaylistStatus.ERROR_EXPANDING, handle("EXPAND", FILE, 0L)); // nothing to expand
        assertEquals(PlaylistStatus.ERROR_SAVING, handle("SAVE", FILE, 0L)); // nothing to save
    }

    @Test
    public void expandBuildsFromTheArraysAndCancelStopsLoadAndExpand() throws IOException {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
        // Because the builder is cancelled before addTracks, it keeps no tracks and its
        // createdTime stays zero.
        builder.cancel();
        builder.addTracks(new String[] {"a"}, new String[] {"A"}, new String[] {""}, new String[] {"FILE"});
        assertTrue(builder.isCancelled() && builder.createdTime == 0);

        builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Radio88684/radio_playlist_448512_137436_88684";
        Radio88684_PlaylistManager.setCurrentPlaylist(builder.build());
        // EXPAND takes the resource ids of four string arrays and fills the current playlist,
        // which must already be set.
        manager.onHandleIntent(new Intent(ACTION + "EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Radio88684_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio88684_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio88684_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio88684_track_types));
        assertEquals(PlaylistStatus.EXPANDED, Radio88684_PlaylistManager.getStatus(app));
        Playlist expanded = Radio88684_PlaylistManager.getCurrentPlaylist();
        assertEquals("Radio88684", expanded.folder);
        assertEquals(PlaylistTest.stationPlaylist().items, expanded.items);
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, Context.MODE_PRIVATE))) {
            new Playlist.Storage(expanded).write(out);
        }

        // CANCEL goes through onStartCommand, not onHandleIntent. After it, LOAD and EXPAND report
        // cancelled states and leave the expanded playlist current, even though the file was just
        // written.
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, handle("LOAD", FILE, 0L));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, handle("EXPAND", FILE, 0L));
        assertEquals(expanded, Radio88684_PlaylistManager.getCurrentPlaylist());
    }
}
