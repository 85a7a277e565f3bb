/*
 * Reads the artist, album and year tags of a bundled audio file on a background thread and hands
 * them to a listener on the main thread. doInBackground points a MediaMetadataRetriever at the
 * descriptor's byte range and builds the map with readMetadata. It then releases the retriever and
 * closes the descriptor on every path. readMetadata and release are static and package-level, so
 * other classes in the package can reuse them with their own retriever.
 */
package com.mivorio.dev542547.app872069;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a bundled track's metadata. Run with execute(assetFileDescriptor); the descriptor is
 * closed afterwards. The listener gets a map with the keys "artist", "album" and "year" (an empty
 * string where the track has no such tag), or null when the track can't be read.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor, Map<String, String>> {

    private final AsyncTaskCompleteListener<Map<String, String>> listener;

    public AssetInfoTask(AsyncTaskCompleteListener<Map<String, String>> listener) {
        this.listener = listener;
    }

    @Override
    protected Map<String, String> doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor is used; an empty argument list throws here.
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are passed because an asset descriptor can describe a slice of a
            // larger file, not a whole file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The finally block runs after both the return and the catch. An IOException from
            // close is only logged and does not change the map already chosen.
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Map<String, String> result) {
        listener.onTaskComplete(result);
    }

    /** The map both metadata tasks hand on, read from a retriever whose source is set. */
    static Map<String, String> readMetadata(MediaMetadataRetriever retriever) {
        Map<String, String> result = new HashMap<>();
        result.put("artist", extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST));
        result.put("album", extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM));
        result.put("year", extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
        return result;
    }

    private static String extract(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata returns null for an absent tag; for example, a file with no year tag
        // yields year mapped to an empty string.
        return value != null ? value : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release declares IOException on newer API levels; it is only logged, so a failed
            // release never replaces the result.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
