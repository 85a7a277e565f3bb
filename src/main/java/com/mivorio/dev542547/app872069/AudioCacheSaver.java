/*
 * Writes the cache index that AudioCacheService holds in memory to private storage and reports the
 * result by local broadcast. onCreate makes the service foreground before any work, as a service
 * started with startForegroundService must do promptly. Requests then run one at a time on the
 * worker thread. write and foregroundNotification are static, so AudioCacheUpdater reuses them.
 */
package com.mivorio.dev542547.app872069;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache index registered with AudioCacheService.putCacheMap under FILENAME to the
 * app-private file of that name, then broadcasts SAVED or ERROR with FILENAME. Started with
 * startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both saver services use this notification id, so they share one notification slot.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "com.mivorio.dev542547.app872069.AudioCacheSaver.broadcast.SAVED";
        try {
            // A name with no registered map is turned into an IOException so it takes the same
            // ERROR path as a failed write.
            if (map == null) {
                throw new IOException("No cache index registered as " + filename);
            }
            write(this, filename, map);
        } catch (IOException e) {
            e.printStackTrace();
            result = "com.mivorio.dev542547.app872069.AudioCacheSaver.broadcast.ERROR";
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev542547.app872069.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE truncates an existing file, so every save rewrites the whole index.
        // Serialization takes the map's lock through its synchronized writeObject, so setters wait
        // until it finishes.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, MODE_PRIVATE))) {
            out.writeObject(map);
        }
    }

    // On the channel AudioCacheService creates.
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }
}
