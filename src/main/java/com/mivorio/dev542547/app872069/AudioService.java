package com.mivorio.dev542547.app872069;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {

    public enum PlaybackState { Playing, Preparing, Paused, Stopped }

    static void onPlaylistLoaded(Playlist playlist) {}

    static void onPlaylistExpanded(Playlist playlist) {}

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }
}
