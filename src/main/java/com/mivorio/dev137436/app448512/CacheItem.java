package com.mivorio.dev137436.app448512;

/**
 * What the audio cache keeps for one uri.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public String filePath = "";
    public int progress;

    /**
     * A new item that is in no cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
