/*
 * Fills the Audio446929's track-info fields from an AudioItem alone, blanking artist, album, year
 * and the shoutcast field. It clears the pending task and item, then removes dialog 3 and shows
 * dialog 2.
 */
package com.mivorio.dev542547.app872069;

final class EmptyTrackInfoRunnable implements Runnable {
    private final Audio446929 audio;
    private final AudioItem item;

    EmptyTrackInfoRunnable(Audio446929 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll offset is reset so the dialog opens at the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
