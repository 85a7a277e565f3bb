/*
 * Declares no methods itself; the nested StatusCallback receives the entry's URL and its new
 * CacheState.
 */
package com.mivorio.dev542547.app872069;

/**
 * Marks what takes part in the cache's status reports. StatusCallback is told each change of an
 * entry's state.
 */
public interface BlinkTask {

    interface StatusCallback {
        void onStatusChanged(String fromUrl, CacheItem.CacheState state);
    }
}
