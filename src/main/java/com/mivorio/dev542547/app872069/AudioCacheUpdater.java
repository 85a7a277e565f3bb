/*
 * Records one finished download in a cache index and saves the whole index to its file. It uses
 * the map held in memory if there is one, else the saved file, else a new empty map of the default
 * size. Any action other than SET_DOWNLOADED is dropped. Work runs one request at a time on the
 * worker thread, after onCreate has made the service foreground.
 */
package com.mivorio.dev542547.app872069;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as cached and DOWNLOADED at PATH in the cache index of the file
 * AUDIO_CACHE_FILENAME (the registered one, else the one in the file) and saves that file, then
 * broadcasts SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY. Started with
 * startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null or unknown action returns without sending any broadcast.
        if (!"com.mivorio.dev542547.app872069.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.PATH");
        Intent broadcast = new Intent("com.mivorio.dev542547.app872069.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A map read from file or created here has null callbacks, so the updates below
                // notify no listener, and any eviction deletes its file without a report.
                map = getFileStreamPath(filename).exists() ? AudioCacheLoader.read(this, filename)
                        : new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
            }
            // Three separately locked updates; setStatus comes last, so a registered map's
            // statusCallback fires only once the path and the cached flag are in place.
            map.setPath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The whole map is written, so other unsaved changes in a registered map are saved
            // too.
            AudioCacheSaver.write(this, filename, map);
            // These extras are added only after the write succeeds, so an ERROR broadcast carries
            // just KEY.
            broadcast.putExtra("com.mivorio.dev542547.app872069.extra.PATH", path);
            broadcast.putExtra("com.mivorio.dev542547.app872069.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.mivorio.dev542547.app872069.extra.AUTOPLAY", false));
            // The cast picks the putExtra overload that takes a Parcelable, since
            // getParcelableExtra has a generic return type.
            broadcast.putExtra("com.mivorio.dev542547.app872069.extra.AUTOPLAY_INTENT",
                    (Parcelable) intent.getParcelableExtra("com.mivorio.dev542547.app872069.extra.AUTOPLAY_INTENT"));
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
            // The broadcast already built is reused; only its action changes, from SAVED to ERROR.
            broadcast.setAction("com.mivorio.dev542547.app872069.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev542547.app872069.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
