/*
 * Mutable holder whose fields stay null until they are set.
 */
package com.mivorio.dev542547.app872069;

/**
 * A track's artist, album and year, as shown in the track-info dialog.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
