/*
 * Deserializes a saved AudioCacheMap from private storage, registers it in AudioCacheService under
 * its file name, and reports the outcome by local broadcast. Requests are handled one at a time on
 * the IntentService worker thread. MERGE_AND_DELETE is not acted on here; it is only echoed back,
 * so the receiver of the broadcast decides what to do with it.
 */
package com.mivorio.dev542547.app872069;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache index from the app-private file FILENAME and registers it with
 * AudioCacheService.putCacheMap, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE as the request gave them.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev542547.app872069.extra.MERGE_AND_DELETE", false);
        String result = "com.mivorio.dev542547.app872069.AudioCacheLoader.broadcast.LOADED";
        // A missing file is reported as FILE_NOT_FOUND, not ERROR, so a first run with no saved
        // index can be told apart from an unreadable one.
        if (!getFileStreamPath(filename).exists()) {
            result = "com.mivorio.dev542547.app872069.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCacheMap(filename, read(this, filename));
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                e.printStackTrace();
                result = "com.mivorio.dev542547.app872069.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev542547.app872069.extra.FILENAME", filename);
        broadcast.putExtra("com.mivorio.dev542547.app872069.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Package-level so AudioCacheUpdater can reuse it. The transient fields of the returned map,
     * both callbacks and the evicted list, are null after deserialization until the caller sets
     * the callbacks.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            return (AudioCacheMap) in.readObject();
        }
    }
}
