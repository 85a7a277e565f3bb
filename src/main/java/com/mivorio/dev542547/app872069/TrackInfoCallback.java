/*
 * Fills the Audio446929's track-info fields when track info loads for an AudioItem, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item. Artist, album and
 * year come from the TrackInfo, or are blank when it is null.
 */
package com.mivorio.dev542547.app872069;

final class TrackInfoCallback implements TrackInfoListener {
    private final Audio446929 audio;
    private final AudioItem item;

    TrackInfoCallback(Audio446929 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, showing only the item's title and description.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll offset is reset so the dialog opens at the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }
}
