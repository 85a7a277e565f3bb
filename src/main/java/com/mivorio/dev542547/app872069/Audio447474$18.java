package com.mivorio.dev542547.app872069;

final class Audio447474$18
  implements Runnable
{
  final Audio447474 audio;
  final AudioItem item;

  Audio447474$18(Audio447474 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio447474.access$4500(this.audio);
    Audio447474.access$4700(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio447474.access$4300(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
