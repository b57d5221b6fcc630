/*
 * Drives the playlist page's track-info action against a local StationServer and checks the dialog
 * it fills. Before each test, openPage starts the server and binds the two audio services so the
 * activity can connect to them. It then builds the activity and runs the playlist-manager work it
 * starts, so the playlist is loaded before any track is picked. select and trackInfo fire the
 * context-menu action and wait on the returned task, and text reads fields from dialog 2.
 * stopStation shuts the server after each test, and the last test calls the status-page parser
 * directly.
 */
package com.mivorio.dev137436.app448512;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The URLs in these tests hard-code 18088, so the server's port must match them.
     */
    private final StationServer station = new StationServer(18088);
    private Radio88684 page;

    @Before
    public void openPage() throws Exception {
        station.start();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric hands back the binder only for an intent equal to the one the activity binds
        // with, so this action and component must match it.
        bind(new Intent("com.mivorio.dev137436.app448512.audio.action.START", null, app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get());
        bind(new Intent(app, AudioCacheService.class), Robolectric.buildService(AudioCacheService.class).create().get());
        page = Robolectric.buildActivity(Radio88684.class).setup().get();
        // The page loads its playlist through the playlist manager; run what it starts.
        Intent intent;
        // Robolectric does not run started services by itself, so the loop drains each started
        // intent and runs only the playlist-manager ones by hand. Idling the main looper after
        // each one delivers posted results to the page, and any service that starts as a result is
        // picked up by the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (Radio88684_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(Radio88684_PlaylistManager.class, intent).create().handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Registers the service's own binder for that intent, so a bindService call with an equal
     * intent is connected to this service instance.
     */
    private static void bind(Intent intent, Service service) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(RuntimeEnvironment.getApplication(), service.getClass()), service.onBind(intent));
    }

    @After
    public void stopStation() {
        station.stop();
    }

    /** Picks "Track info" in the track's context menu; returns the fetch it starts. */
    private TrackInfoTask select(int trackIndex) {
        RoboMenuItem item = new RoboMenuItem(trackIndex);
        item.setGroupId(6);
        page.onContextItemSelected(item);
        return page.trackInfoTask;
    }

    /** Picks "Track info" and waits for the fetch to end. */
    private void trackInfo(int trackIndex) throws Exception {
        // get waits up to 15 seconds on the background fetch, so a stuck fetch fails with a
        // timeout instead of hanging. The idle then runs the result handling that the task posted
        // to the main thread.
        select(trackIndex).get(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        TextView view = (TextView) shadowOf(page).getDialogById(2).findViewById(id);
        // Returns null for a hidden field, so asserts can tell a field that is not shown apart
        // from one with empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsTheStationStatusPage() throws Exception {
        // Opening /live and reading one byte makes the server count this connection before the
        // status page is fetched, which gives "Listeners: 1 (1 unique)" and a peak of 1. The
        // stream stays open until after trackInfo.
        InputStream listener = new URL("http://localhost:18088/live").openStream();
        listener.read();
        trackInfo(0);
        listener.close();
        assertNull(shadowOf(page).getDialogById(3));
        assertTrue(shadowOf(page).getDialogById(2).isShowing());
        // The dialog joins its lines with the platform line separator, so the expected strings are
        // built the same way.
        String n = System.getProperty("line.separator");
        assertEquals("Live stream" + n + n + "Station Tone", text(R.id.title_text));
        assertEquals("Stream online" + n + "Listeners: 1 (1 unique)" + n + "Peak listeners: 1" + n
                + "Max listeners: 32" + n + "Bitrate: 128 kbps", text(R.id.shoutcast_text));
        assertEquals("The station's live broadcast", text(R.id.description_text));
        assertNull(text(R.id.artist_text));
    }

    @Test
    public void fileAndAssetShowTheirTags() throws Exception {
        // The shadow retriever answers with metadata registered for the track's URL, so the dialog
        // shows these values rather than anything read from the file's own bytes.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:18088/track.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Station");
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:18088/track.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        trackInfo(1);
        assertEquals("Station track", text(R.id.title_text));
        assertEquals("Stand-in Station", text(R.id.artist_text));
        assertEquals("2024", text(R.id.year_text));
        // No album was registered for this URL, so the album view is hidden.
        assertNull(text(R.id.album_text));
        assertNull(text(R.id.shoutcast_text));
        assertEquals("A track to play or download", text(R.id.description_text));

        // Every asset file descriptor maps to the data-source key "asset", which lets metadata be
        // registered for track 2 without a real path.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        trackInfo(2);
        assertEquals("Tone", text(R.id.title_text));
        assertEquals("Tones", text(R.id.album_text));
        assertNull(text(R.id.artist_text));
        assertEquals("A short 440 Hz tone", text(R.id.description_text));
    }

    @Test
    public void failedFetchClosesProgressAndKeepsBadPagesOnly() throws Exception {
        // With the server stopped, the connection is refused.
        station.stop();
        trackInfo(0); // no answer: -2
        assertNull(shadowOf(page).getDialogById(3)); // removed
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        // A refused connection returns no page, so nothing is kept as a bad page.
        assertNull(page.lastBadHtml);

        final String[] answer = {"404", "<html>404 Not Found</html>"};
        // Binds a second server to the same port; the test changes its status code and body
        // through the answer array between fetches.
        HttpServer other = HttpServer.create(new InetSocketAddress(18088), 0);
        other.createContext("/", exchange -> {
            byte[] body = answer[1].getBytes("UTF-8");
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        try {
            trackInfo(0); // an error page: -1
            assertNull(shadowOf(page).getDialogById(3));
            // The toast count builds up across the test, with one toast per failed fetch.
            assertEquals(2, ShadowToast.shownToastCount());
            assertEquals("<html>404 Not Found</html>", page.lastBadHtml);

            answer[0] = "200";
            answer[1] = "<html><body>Server busy</body></html>";
            trackInfo(0); // not a status line: -3
            assertEquals(3, ShadowToast.shownToastCount());
            // A 200 body that does not parse as the comma list is also kept, just like the 404
            // page.
            assertEquals(answer[1], page.lastBadHtml);
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void cancellingProgressCancelsTheTask() throws Exception {
        station.stop();
        // The socket is never accepted from, so the fetch stays blocked and the progress dialog is
        // still up when the test cancels it.
        try (ServerSocket silent = new ServerSocket(18088)) { // accepts, never answers
            TrackInfoTask task = select(0);
            Dialog progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(task.isCancelled());
            assertNull(page.trackInfoTask);
            assertFalse(progress.isShowing());
        }
    }

    @Test
    public void statusPageParsing() {
        // The body lists current listeners, status, peak, max, unique listeners, bitrate and title
        // in that order. The title is everything after the sixth comma, so its own comma is kept.
        StreamMetadata metadata = RemoteTrackInfoTask.parse(
                "<html><head></head><body>3,1,5,32,4,96,Song, with comma</body></html>");
        assertEquals(3, metadata.currentListeners);
        assertEquals(1, metadata.streamStatus);
        assertEquals(5, metadata.peakListeners);
        assertEquals(32, metadata.maxListeners);
        assertEquals(4, metadata.uniqueListeners);
        assertEquals(96, metadata.bitrate);
        assertEquals("Song, with comma", metadata.getSongTitle());
        // Fewer than seven fields, or a non-numeric field, makes parse return null.
        assertNull(RemoteTrackInfoTask.parse("<html><body>3,1,5</body></html>"));
        assertNull(RemoteTrackInfoTask.parse("<html><body>a,1,5,32,4,96,Song</body></html>"));
    }
}
