/*
 * Fills Audio447239's track-info fields from an AudioItem alone, then replaces dialog 3 with
 * dialog 2. It clears both trackInfoTask and trackInfoItem first, so no request is left recorded
 * as pending. It calls removeDialog and showDialog, so it has to be posted to the activity's main
 * thread.
 */
package com.mivorio.dev542547.app872069;

final class Audio447239_EmptyTrackInfoRunnable implements Runnable {
    final Audio447239 audio;
    final AudioItem item;

    Audio447239_EmptyTrackInfoRunnable(Audio447239 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This matches Audio447239_TrackInfoCallback with no metadata, except the pending item is
        // cleared before the fields are assigned.
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // Only item title and description are known here, so the other fields are blanked.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
