package com.mivorio.dev137436.app448512;

import com.mivorio.dev137436.app448512.CacheItem.CacheState;

/**
 * Told when the cache state of an item changes.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheState state);
}
