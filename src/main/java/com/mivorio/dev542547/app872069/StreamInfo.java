/*
 * Plain holder filled by StreamInfoTask: the counts are public fields set one by one after
 * construction, while the title is fixed when the object is built. The shared EMPTY instance has
 * an empty title and zero counts.
 */
package com.mivorio.dev542547.app872069;

/**
 * A live stream's status, from the stream server's status page: current listeners, status
 * (0 = offline), peak listeners, listener slots, unique listeners, bitrate and song title.
 * empty() stands for "no status" and is one shared instance, so callers compare with ==.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo("");

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    /** The page's unique-listener count. */
    public int listenerSlots;
    public int bitrate;
    private final String title;

    /**
     * Package-private, so only code in this package, such as the task, builds instances.
     */
    StreamInfo(String title) {
        this.title = title;
    }

    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The song title, never null. */
    public String getTitle() {
        return title;
    }
}
