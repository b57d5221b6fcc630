package com.mivorio.dev137436.app448512;

import com.mivorio.dev137436.app448512.CacheItem.CacheState;

/**
 * A cache of downloaded audio files, keyed by the uri each file was downloaded from.
 */
public interface AudioCache {
    CacheItem getCacheItem(String fromUri);
    /**
     * Named apart from Context.getCacheDir(), which returns a File, as AudioCacheService is both.
     */
    String getCacheDirPath();
    void setListener(StatusListener listener);
    void setProgress(String fromUri, int progress);
    void setProgressAndStatus(String fromUri, int progress, CacheState status);
    void setStatus(String fromUri, CacheState state);
    void setFilePath(String fromUri, String toPath);
    void setDownloaded(String fromUri, boolean downloaded);
    boolean contains(String fromUri);
    /**
     * True when the item is marked as downloaded.
     */
    boolean isCached(String fromUri);
    CacheState getStatus(String fromUri);
    String getFilePath(String fromUri);
    String getFileLabel(String fromUri);
    /**
     * A path in the cache directory whose file name is derived from the uri.
     */
    String createFilePath(String fromUri);
}
