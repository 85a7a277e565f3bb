package com.mivorio.dev542547.app872069;

final class Audio447239$18 implements Runnable {
    final Audio447239 audio;
    final AudioItem item;

    Audio447239$18(Audio447239 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This matches Audio447239$17 with no metadata, except access$4700 runs before the fields
        // are assigned.
        this.audio.removeDialog(3);
        Audio447239.access$4500(this.audio);
        Audio447239.access$4700(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // Only item title and description are known here, so the other fields are blanked.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio447239.access$4300(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
