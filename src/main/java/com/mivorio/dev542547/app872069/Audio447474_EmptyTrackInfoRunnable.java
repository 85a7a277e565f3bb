/*
 * Performs the same steps as Audio447239_EmptyTrackInfoRunnable against Audio447474, whose request
 * fields are metadataTask and pendingItem. It removes dialog 3, clears both request fields, takes
 * the title and description from the item, blanks the other fields and shows dialog 2. Post it to
 * the main thread.
 */
package com.mivorio.dev542547.app872069;

final class Audio447474_EmptyTrackInfoRunnable
  implements Runnable
{
  final Audio447474 audio;
  final AudioItem item;

  Audio447474_EmptyTrackInfoRunnable(Audio447474 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.metadataTask = null;
    this.audio.pendingItem = null;
    this.audio.trackInfoTitle = this.item.title;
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
