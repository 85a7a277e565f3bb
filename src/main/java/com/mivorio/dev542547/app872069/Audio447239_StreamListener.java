package com.mivorio.dev542547.app872069;

final class Audio447239_StreamListener implements StreamInfoTask.Listener {
    final Audio447239 audio;
    final AudioItem item;

    Audio447239_StreamListener(Audio447239 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // The item captured at construction is passed on, so the result stays tied to the track it
        // was requested for.
        this.audio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the returned html; other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastHtml = html;
        }
    }
}
