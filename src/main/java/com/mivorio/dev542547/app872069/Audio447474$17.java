package com.mivorio.dev542547.app872069;

final class Audio447474$17
  implements TrackInfoListener
{
  final Audio447474 audio;
  final AudioItem item;

  Audio447474$17(Audio447474 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.audio.removeDialog(3);
    Audio447474.access$4500(this.audio);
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
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio447474.access$4300(this.audio);
    // The flag is set before showDialog(2) is called.
    this.audio.showingTrackInfo = true;
    Audio447474.access$4700(this.audio);
    this.audio.showDialog(2);
  }
}
