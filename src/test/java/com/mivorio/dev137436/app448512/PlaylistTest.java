/*
 * Tests Playlist index movement under its repeat and shuffle modes, and the Storage round trip
 * through a JSON file. stationPlaylist builds the three-track station playlist from the app's
 * string arrays, and the other test classes reuse it as well.
 */
package com.mivorio.dev137436.app448512;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.mivorio.dev137436.app448512.Playlist.AdvanceReason;
import com.mivorio.dev137436.app448512.Playlist.RepeatMode;
import com.mivorio.dev137436.app448512.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds the playlist from four parallel string arrays: files, titles, descriptions and track
     * types. Its current index starts at 0.
     */
    static Playlist stationPlaylist() {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Radio88684/radio_playlist_448512_137436_88684";
        return builder.addTracks(context.getResources().getStringArray(R.array.Radio88684_track_files),
                context.getResources().getStringArray(R.array.Radio88684_track_titles),
                context.getResources().getStringArray(R.array.Radio88684_track_descriptions),
                context.getResources().getStringArray(R.array.Radio88684_track_types)).build();
    }

    @Test
    public void nextAndPreviousFollowRepeatModes() {
        Playlist playlist = stationPlaylist();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(1, playlist.next(AdvanceReason.MANUAL));
        assertEquals(2, playlist.next(AdvanceReason.COMPLETED));
        // A result of -1 means the index did not move, so the current track stays the last one.
        assertEquals(-1, playlist.next(AdvanceReason.COMPLETED)); // end, repeat off
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, next wraps from 2 to 0 and previous wraps from 0 back to 2.
        assertEquals(0, playlist.next(AdvanceReason.COMPLETED));
        assertEquals(2, playlist.previous());

        playlist.repeatMode = RepeatMode.ONE_TRACK;
        assertEquals(2, playlist.next(AdvanceReason.COMPLETED)); // a finished track repeats
        // ONE_TRACK repeats only on COMPLETED. A manual next from the last track returns -1, and
        // previous stops at 0 with -1 instead of wrapping.
        assertEquals(-1, playlist.next(AdvanceReason.MANUAL));
        assertEquals(1, playlist.previous());
        assertEquals(0, playlist.previous());
        assertEquals(-1, playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceAndPreviousWalksBack() {
        Playlist playlist = stationPlaylist();
        playlist.shuffleMode = ShuffleMode.SHUFFLE;
        int first = playlist.next(AdvanceReason.MANUAL);
        int second = playlist.next(AdvanceReason.COMPLETED);
        // Adding the starting index 0 to the two picks must give {0, 1, 2}, so the picks are 1 and
        // 2 in some order and no track plays twice in the round.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(Arrays.asList(0, first, second)));
        assertEquals(-1, playlist.next(AdvanceReason.COMPLETED)); // round over, repeat off
        // previous walks back through the shuffled order, not by index.
        assertEquals(first, playlist.previous());
        assertEquals(0, playlist.previous());

        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        playlist.next(AdvanceReason.MANUAL);
        playlist.next(AdvanceReason.MANUAL);
        // With ALL_TRACKS, picking goes on past the end of a round and still returns a valid index
        // that becomes current.
        int third = playlist.next(AdvanceReason.MANUAL); // a new round starts
        assertTrue(playlist.isValidIndex(third) && playlist.isCurrentIndex(third));
    }

    @Test
    public void storageWritesAndLoadsPlaylistAsJson() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = stationPlaylist();
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // Storage writes through a DataOutputStream into an app-private file.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("p.json", Context.MODE_PRIVATE))) {
            new Playlist.Storage(playlist).write(out);
        }

        Playlist.Storage storage = new Playlist.Storage();
        storage.load(context, "p.json");
        assertEquals(Playlist.Storage.State.SAVED, storage.state);
        // The stored timestamp is the playlist's createdTime, the value the manager's age limit is
        // checked against.
        assertEquals(playlist.createdTime, storage.timestamp);
        // A Playlist built from the loaded storage restores the items, folder, repeat mode and
        // current index.
        Playlist loaded = new Playlist(storage, context);
        assertEquals(playlist.items, loaded.items);
        assertEquals("Radio88684", loaded.folder);
        assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertTrue(loaded.matches(playlist) && loaded.isCurrentIndex(2));
        assertTrue(loaded.getItem(0).type.isLiveStream() && loaded.getItem(2).isAsset());

        // A missing file is thrown as FileNotFoundException rather than reported as a state.
        try {
            new Playlist.Storage().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes("UTF-8"));
        }
        // Malformed JSON throws IOException and sets the storage state to FAILED.
        storage = new Playlist.Storage();
        try {
            storage.load(context, "bad.json");
            fail();
        } catch (IOException expected) {
            assertEquals(Playlist.Storage.State.FAILED, storage.state);
        }
    }
}
