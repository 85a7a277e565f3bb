/*
 * Relays the outcome of a StreamInfoTask for one captured AudioItem to Audio447474. A success goes
 * to showTrackInfo with that item, and an error is filtered by its code before lastHtml is
 * touched.
 */
package com.mivorio.dev542547.app872069;

final class Audio447474_StreamListener
  implements StreamInfoTask.Listener
{
  final Audio447474 audio;
  final AudioItem item;

  Audio447474_StreamListener(Audio447474 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    this.audio.showTrackInfo(this.item, streamInfo);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the returned html in lastHtml. Any other code is ignored.
    if (errorCode == -3)
    {
      this.audio.lastHtml = html;
      // Returning here keeps the -3 case from being tested against -1 as well; both branches store
      // the same html.
      return;
    }
    if (errorCode == -1)
    {
      this.audio.lastHtml = html;
    }
  }
}
