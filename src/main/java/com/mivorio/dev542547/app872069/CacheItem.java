/*
 * A plain record with public mutable fields; empty() returns a new instance holding the defaults:
 * not cached, empty file name, state NONE, progress 0.
 */
package com.mivorio.dev542547.app872069;

import java.io.Serializable;

/**
 * One entry of the cache index: whether the track is cached, the name of its file in the cache
 * directory (AudioCacheService.getFilePath gives the full path), and its download or playback
 * state.
 */
public class CacheItem implements Serializable {
    /**
     * A fixed serialVersionUID keeps entries serialized earlier readable while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /**
     * The resume position, as AudioCacheService.setItemProgress sets it.
     */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
