/*
 * doInBackground opens the first given URI with MediaMetadataRetriever off the main thread, and
 * onPostExecute hands the result to the listener on the main thread.
 */
package com.mivorio.dev542547.app872069;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads a remote track's metadata. Run with execute(uri). The listener gets the same map as
 * AssetInfoTask's ("artist", "album", "year"), or null when the track can't be read.
 */
public class ItemInfoTask extends InfoTask<String, Map<String, String>> {

    private final AsyncTaskCompleteListener<Map<String, String>> listener;

    public ItemInfoTask(AsyncTaskCompleteListener<Map<String, String>> listener) {
        this.listener = listener;
    }

    @Override
    protected Map<String, String> doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An unreadable source makes setDataSource throw a RuntimeException, caught below so
            // the listener gets null.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return AssetInfoTask.readMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The finally block releases the retriever on both success and failure.
            AssetInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Map<String, String> result) {
        listener.onTaskComplete(result);
    }
}
