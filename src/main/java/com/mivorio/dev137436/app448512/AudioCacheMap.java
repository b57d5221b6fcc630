/*
 * Holds one mutable CacheItem per uri. Setters create the item on first use through item(), while
 * getters fall back to CacheItem.empty() and never add entries. Only status changes are reported
 * to the single StatusListener. The map is written to a Parcel by writeToParcel and rebuilt by
 * CREATOR, which AudioCacheSaver and AudioCacheLoader use to store it in a file, so the two field
 * orders must match.
 */
package com.mivorio.dev137436.app448512;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivorio.dev137436.app448512.CacheItem.CacheState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * An AudioCache held in a map keyed by uri, kept in a directory on external storage.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
    /**
     * A single shared instance: any setter called on it adds items that every holder of EMPTY then
     * sees.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Lazily creates and stores the item, so after any setter the uri is in the map and contains()
     * returns true.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getCacheItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Reading an unknown uri does not add it; it gets a fresh empty item instead.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(), "com.mivorio.dev137436.app448512/cache").getAbsolutePath();
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String fromUri, int progress, CacheState status) {
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheState state) {
        CacheItem item = item(fromUri);
        // Only a real change is reported: setting the same state twice notifies the listener once.
        if (item.state != state) {
            item.state = state;
            if (listener != null)
                listener.onStatusChanged(fromUri, state);
        }
    }

    @Override
    public void setFilePath(String fromUri, String toPath) {
        item(fromUri).filePath = toPath;
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    @Override
    public boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return getCacheItem(fromUri).downloaded;
    }

    @Override
    public CacheState getStatus(String fromUri) {
        return getCacheItem(fromUri).state;
    }

    @Override
    public String getFilePath(String fromUri) {
        return getCacheItem(fromUri).filePath;
    }

    @Override
    public String getFileLabel(String fromUri) {
        String path = getFilePath(fromUri);
        return (path.length() > 0) ? new File(path).getName() : "";
    }

    @Override
    public String createFilePath(String fromUri) {
        // Keeps the last path segment, with every character other than letters, digits,
        // underscore, dot and dash turned into an underscore, and prefixes the uri's hash in hex
        // so equal names from different uris differ; for example ".../my song.mp3" gives a file
        // named <hash>_my_song.mp3 in the cache directory.
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        return new File(getCacheDirPath(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getAbsolutePath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count comes first so CREATOR knows how many entries follow; each entry's fields are
        // written in the order createFromParcel reads them. The listener is not written.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.state.name());
            dest.writeString(item.filePath);
            dest.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Counts down from the stored size; a count of 0 yields an empty map.
            for (int i = in.readInt(); i > 0; --i) {
                CacheItem item = map.item(in.readString());
                item.downloaded = in.readInt() != 0;
                // valueOf throws IllegalArgumentException for a name not in CacheState, which
                // AudioCacheLoader catches as a RuntimeException and reports as ERROR.
                item.state = CacheState.valueOf(in.readString());
                item.filePath = in.readString();
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
