/*
 * Copies a loaded TrackInfo and the captured item's title and description into Audio447239's
 * track-info fields, then shows dialog 2. trackInfoTask is cleared at once. trackInfoItem stays
 * set until every field is written and is cleared just before the dialog opens.
 */
package com.mivorio.dev542547.app872069;

final class Audio447239_TrackInfoCallback implements TrackInfoListener {
    final Audio447239 audio;
    final AudioItem item;

    Audio447239_TrackInfoCallback(Audio447239 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo metadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.audio.removeDialog(3);
        // Nulling the task reference first means the callback no longer holds a finished task
        // while it fills the fields.
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // Null metadata leaves artist, album and year blank. Title and description always come
        // from the item.
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        // This path always blanks the shoutcast field and resets the scroll position, whatever the
        // metadata holds.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        // All track info fields are set before showDialog(2) so the dialog reads complete values.
        this.audio.showingTrackInfo = true;
        this.audio.trackInfoItem = null;
        this.audio.showDialog(2);
    }
}
