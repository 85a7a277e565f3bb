/*
 * Removes dialog 3 of the Audio446929 and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev542547.app872069;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    private final Audio446929 audio;

    TrackInfoErrorRunnable(Audio446929 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        // The activity itself serves as the Toast's context.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
