/*
 * Holds a station playlist: its descriptive fields, its AudioItem tracks, and a current index that
 * next() and previous() move according to shuffleMode and repeatMode. PlaylistBuilder fills the
 * items from four parallel string arrays and builds a playlist. Storage turns a playlist into a
 * JSON file body with a timestamp and reads one back, and the Playlist(Storage, Context)
 * constructor rebuilds the playlist from that loaded JSON. currentIndex is saved and restored, but
 * the shuffle order in shuffleHistory is not.
 */
package com.mivorio.dev137436.app448512;

import android.content.Context;

import com.mivorio.dev137436.app448512.AudioService.PlaybackState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A list of audio tracks with a current index that moves by the shuffle and repeat modes.
 * The folder is the part of the name before its last '/', and asset tracks live under it.
 */
public class Playlist {

    public enum AdvanceReason {
        MANUAL,     // the user asked for the next track
        COMPLETED   // the current track finished playing
    }

    /**
     * ONE_TRACK affects only next() called with COMPLETED; ALL_TRACKS lets next() and previous()
     * wrap around at both ends instead of returning -1.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum UpdateMode {
        AUTOMATIC
    }

    /**
     * Created lazily by ensureInitialized and shared by all playlists.
     */
    private static Random random;

    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    public String folder;
    public String name;
    public List<AudioItem> items;
    public long createdTime;
    public String ownerClassName;
    public UpdateMode updateMode;
    public String sourceName;
    public String sourceUri;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackState playerState = PlaybackState.Stopped;

    /**
     * -1 means there is no current track; setCurrentIndex stores any value, and getItem returns
     * null for an index out of range.
     */
    private int currentIndex;
    // Indexes left by next() in shuffle mode, so previous() can walk back and a round repeats none.
    private final ArrayList<Integer> shuffleHistory = new ArrayList<>();

    private Playlist(PlaylistBuilder builder) {
        // id and name each fall back to the other, so a builder given only an id still yields a
        // name and a folder.
        id = (builder.id != null ? builder.id : builder.name);
        name = (builder.name != null ? builder.name : builder.id);
        title = builder.title;
        description = builder.description;
        imageUrl = builder.imageUrl;
        author = builder.author;
        link = builder.link;
        items = builder.items;
        createdTime = builder.createdTime;
        ownerClassName = builder.ownerClassName;
        updateMode = builder.updateMode;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        // For the name "music/rock/list", lastIndexOf gives 10 and the folder is "music/rock"; a
        // name with no '/' or with only a leading one gives a null folder.
        int slash = (name != null ? name.lastIndexOf('/') : -1);
        folder = (slash > 0 ? name.substring(0, slash) : null);
        currentIndex = (size() > 0 ? 0 : -1);
    }

    /**
     * Makes the playlist that the storage loaded.
     */
    public Playlist(Storage storage, Context context) {
        // With no loaded data, as after a cancelled load, every field is null or its default and
        // the item list is empty.
        JSONObject json = (storage.data != null ? storage.data : new JSONObject());
        id = string(json, "id");
        title = string(json, "title");
        description = string(json, "description");
        imageUrl = string(json, "imageUrl");
        author = string(json, "author");
        link = string(json, "link");
        folder = string(json, "folder");
        name = string(json, "name");
        createdTime = json.optLong("createdTime");
        ownerClassName = string(json, "ownerClassName");
        String mode = string(json, "updateMode");
        // A name that is not an UpdateMode constant makes valueOf throw IllegalArgumentException;
        // the same holds for shuffleMode, repeatMode and each item's type.
        updateMode = (mode != null ? UpdateMode.valueOf(mode) : null);
        sourceName = string(json, "sourceName");
        sourceUri = string(json, "sourceUri");
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        items = new ArrayList<>();
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); ++i) {
            JSONObject item = array.optJSONObject(i);
            String type = string(item, "type");
            items.add(new AudioItem(string(item, "uri"), string(item, "title"), string(item, "description"),
                    string(item, "artist"), string(item, "album"), string(item, "year"),
                    type != null ? AudioItem.TrackType.valueOf(type) : null));
        }
        // The saved index is restored as it is; a file without one starts at -1, whereas a built
        // playlist starts at 0.
        currentIndex = json.optInt("currentIndex", -1);
    }

    private static String string(JSONObject json, String key) {
        // isNull is true both for a missing key and for a JSON null, so both read back as null
        // rather than as the text "null".
        return json.isNull(key) ? null : json.optString(key);
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key, so null fields are left out of the
        // file and string() reads them back as null.
        json.put("id", id).put("title", title).put("description", description).put("imageUrl", imageUrl)
                .put("author", author).put("link", link).put("folder", folder).put("name", name)
                .put("createdTime", createdTime).put("ownerClassName", ownerClassName)
                .put("updateMode", updateMode != null ? updateMode.name() : null)
                .put("sourceName", sourceName).put("sourceUri", sourceUri)
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (int i = 0; i < size(); ++i) {
            AudioItem item = items.get(i);
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist).put("album", item.album)
                    .put("year", item.year).put("type", item.type.name()));
        }
        json.put("items", array);
        return json;
    }

    // The page keeps its list in the playlist manager's file, so it loads, refreshes and saves it.
    public static boolean isExpandable(Context context) {
        return true;
    }

    /**
     * Synchronized so that threads calling next() at the same time create only one Random.
     */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return (items != null ? items.size() : 0);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex == index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return (isValidIndex(index) ? items.get(index) : null);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null ? item.uri : null);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    // The same station list: the ids match.
    public boolean matches(Playlist other) {
        // Two playlists that both have no id also match, since areEqual treats two nulls as equal.
        return other != null && (other == this || ObjectUtils.areEqual(id, other.id));
    }

    /**
     * Moves to the next track and returns its index, or -1 (index unchanged) when there is none.
     * A finished track repeats under ONE_TRACK; the end wraps to the start only under ALL_TRACKS.
     * SHUFFLE picks a random track not yet played in this round.
     */
    public int next(AdvanceReason reason) {
        int count = size();
        if (count == 0) {
            return -1;
        }
        // Under ONE_TRACK a finished track is replayed, while MANUAL still moves on as if repeat
        // were OFF, returning -1 at the end.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int nextIndex;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            ensureInitialized();
            ArrayList<Integer> unplayed = new ArrayList<>();
            for (int i = 0; i < count; ++i) {
                if (i != currentIndex && !shuffleHistory.contains(i)) {
                    unplayed.add(i);
                }
            }
            // Example with 3 tracks from index 0: the first call picks 1 or 2 and records 0. If it
            // picks 2, the next call picks 1 and records 2. The third call finds nothing left and
            // returns -1, unless ALL_TRACKS starts a new round.
            if (unplayed.isEmpty()) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return -1;
                }
                shuffleHistory.clear();
                for (int i = 0; i < count; ++i) {
                    // A new round leaves out the track just played so it does not repeat at once,
                    // except when it is the only track, which would otherwise leave nothing to
                    // pick.
                    if (i != currentIndex || count == 1) {
                        unplayed.add(i);
                    }
                }
            }
            nextIndex = unplayed.get(random.nextInt(unplayed.size()));
            // The track being left is recorded only when it is valid, so starting from -1 adds
            // nothing for previous() to return to.
            if (isValidIndex(currentIndex)) {
                shuffleHistory.add(currentIndex);
            }
        } else {
            // From -1 this gives 0, so the first next() on a playlist with no current track starts
            // at the first item.
            nextIndex = currentIndex + 1;
            if (nextIndex >= count) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return -1;
                }
                nextIndex = 0;
            }
        }
        currentIndex = nextIndex;
        return currentIndex;
    }

    /**
     * Moves back and returns the new index, or -1 (index unchanged) at the start unless ALL_TRACKS
     * wraps to the end. In SHUFFLE it goes back through the tracks that next() left.
     */
    public int previous() {
        int count = size();
        if (count == 0) {
            return -1;
        }
        int previousIndex;
        // Shuffle steps back through shuffleHistory, taking the index left most recently; with an
        // empty history it falls back to the plain step back by one. Example: history [0, 2] at
        // index 1 moves to 2 and leaves [0].
        if (shuffleMode == ShuffleMode.SHUFFLE && !shuffleHistory.isEmpty()) {
            previousIndex = shuffleHistory.remove(shuffleHistory.size() - 1);
        } else {
            previousIndex = currentIndex - 1;
            // At index 0 this gives -1; ALL_TRACKS then wraps to count - 1, for example to index 2
            // of 3.
            if (previousIndex < 0) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return -1;
                }
                previousIndex = count - 1;
            }
        }
        currentIndex = previousIndex;
        return currentIndex;
    }

    /**
     * Builds a playlist, with its items from the four station arrays.
     */
    public static class PlaylistBuilder {

        /**
         * PENDING until addTracks starts, BUILDING while it runs, BUILT when it finishes, and
         * CANCELLED once cancel() is called.
         */
        public enum BuilderState {
            PENDING,
            BUILDING,
            BUILT,
            CANCELLED
        }

        /**
         * Volatile so that a cancel() from another thread is seen by the loop in addTracks between
         * items.
         */
        public volatile BuilderState state = BuilderState.PENDING;
        public String id;
        public String title;
        public String name;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public String ownerClassName;
        public List<AudioItem> items;
        public long createdTime;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public PlaylistBuilder(Context context) {
            // Records which class made the list; id, name and title stay null unless set
            // afterwards.
            ownerClassName = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one item per entry; the four arrays must be the same length, and each type a
         * TrackType name. A cancel stops it before the timestamp and the BUILT state.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == BuilderState.PENDING) {
                state = BuilderState.BUILDING;
            }
            // When any array is missing or the lengths differ, no items are added and items keeps
            // its earlier value, yet the builder still reaches BUILT with a timestamp. For
            // example, a fresh builder given three files and two titles builds a playlist with no
            // tracks.
            if (files != null && titles != null && descriptions != null && types != null && files.length == titles.length
                    && files.length == descriptions.length && files.length == types.length) {
                items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; ++i) {
                    // A cancel between items returns with the items made so far, createdTime unset
                    // and the state CANCELLED.
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.uri = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    // valueOf throws for a type that is not a TrackType name, which ends the whole
                    // call.
                    itemBuilder.type = AudioItem.TrackType.valueOf(types[i]);
                    items.add(itemBuilder.build());
                }
            }
            if (isCancelled()) {
                return this;
            }
            createdTime = System.currentTimeMillis();
            state = BuilderState.BUILT;
            return this;
        }

        public Playlist build() {
            return new Playlist(this);
        }

        public void cancel() {
            state = BuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }
    }

    /**
     * Loads and writes a playlist file: JSON with the playlist and its timestamp, the time the
     * playlist was built.
     */
    public static class Storage {

        public enum State {
            LOADING,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        /**
         * Another thread may set CANCELLED to stop load; volatile makes that write visible to
         * load's read loop.
         */
        public volatile State state;
        /**
         * For a Storage made from a playlist, this is its createdTime; after load, it is the value
         * saved in the file.
         */
        public long timestamp;
        private Playlist playlist;
        private JSONObject data;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
            // Only a Storage made by this constructor has a playlist, so only such a Storage can
            // write.
            this.timestamp = playlist.createdTime;
        }

        // Throws FileNotFoundException when there is no such file. A cancel leaves it unparsed.
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int read;
                // The read happens before the cancel check, so the block read when a cancel
                // arrives is dropped and the loop ends.
                while ((read = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            // A cancelled load keeps the state CANCELLED and data null, so the Playlist(Storage,
            // Context) constructor then yields an empty playlist.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                data = json.getJSONObject("playlist");
                state = State.SAVED;
            } catch (JSONException e) {
                state = State.FAILED;
                // Bad JSON, or a file without "timestamp" or "playlist", sets FAILED and surfaces
                // as an IOException.
                throw new IOException(e);
            }
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                // The body is {"timestamp": ..., "playlist": {...}}, the same keys that load reads
                // with getLong and getJSONObject.
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson());
                // Written as UTF-8, which is how load decodes it; out is neither flushed nor
                // closed here.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
