/*
 * Receives StreamInfoTask results for one AudioItem: stream info goes to the Audio446929's
 * showTrackInfo. Errors with code -3 or -1 keep their message in lastBadHtml.
 */
package com.mivorio.dev542547.app872069;

final class PlaylistStreamListener implements StreamInfoTask.Listener {
    private final Audio446929 audio;
    private final AudioItem item;

    PlaylistStreamListener(Audio446929 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onStreamInfo(StreamInfo streamInfo) {
        audio.showTrackInfo(item, streamInfo);
    }

    @Override
    public void onError(String errorMessage, int errorCode) {
        // Any other error code is dropped with no feedback.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = errorMessage;
        }
    }
}
