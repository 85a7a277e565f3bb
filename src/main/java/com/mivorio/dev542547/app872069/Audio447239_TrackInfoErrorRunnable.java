/*
 * Runs on the main thread after a track-info request fails: closes dialog 3 and shows a long
 * toast. It leaves the activity's track-info fields and task reference unchanged.
 */
package com.mivorio.dev542547.app872069;

import android.widget.Toast;

final class Audio447239_TrackInfoErrorRunnable implements Runnable {
    final Audio447239 audio;

    Audio447239_TrackInfoErrorRunnable(Audio447239 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed before the failure toast is shown.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
