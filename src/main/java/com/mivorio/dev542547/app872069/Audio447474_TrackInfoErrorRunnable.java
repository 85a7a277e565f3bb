/*
 * Main-thread failure handler for Audio447474: removes dialog 3 and shows a long toast, leaving
 * metadataTask and pendingItem as they are.
 */
package com.mivorio.dev542547.app872069;

import android.widget.Toast;

final class Audio447474_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio447474 audio;

  Audio447474_TrackInfoErrorRunnable(Audio447474 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
