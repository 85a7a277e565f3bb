/*
 * One-method callback, so a lambda can implement it.
 */
package com.mivorio.dev542547.app872069;

/**
 * Gets a track's artist, album and year; null when there are none.
 */
public interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
