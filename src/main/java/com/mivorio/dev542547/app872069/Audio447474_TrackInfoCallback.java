/*
 * Copies a loaded TrackInfo and the captured item's title and description into Audio447474's
 * track-info fields, then swaps dialog 3 for dialog 2. metadataTask is cleared at once.
 * pendingItem stays set until every field is written.
 */
package com.mivorio.dev542547.app872069;

final class Audio447474_TrackInfoCallback
  implements TrackInfoListener
{
  final Audio447474 audio;
  final AudioItem item;

  Audio447474_TrackInfoCallback(Audio447474 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.audio.removeDialog(3);
    this.audio.metadataTask = null;
    // The title always comes from the item, in both branches, never from the metadata.
    this.audio.trackInfoTitle = this.item.title;
    // A null trackInfo still opens the dialog, with artist, album and year set to empty strings
    // rather than null.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // Shoutcast and scroll position are reset on every call, whether or not trackInfo was null.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    // The flag is set before showDialog(2) is called.
    this.audio.showingTrackInfo = true;
    this.audio.pendingItem = null;
    this.audio.showDialog(2);
  }
}
