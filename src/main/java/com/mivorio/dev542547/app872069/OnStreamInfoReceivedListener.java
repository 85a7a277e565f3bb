/*
 * Single-method callback through which a stream status lookup hands its one result back to the
 * caller.
 */
package com.mivorio.dev542547.app872069;

/**
 * Gets a StreamInfoTask's result on the main thread: the stream's status, or StreamInfo.empty()
 * when the status page could not be read.
 */
public interface OnStreamInfoReceivedListener {
    void onStreamInfoReceived(StreamInfo info);
}
