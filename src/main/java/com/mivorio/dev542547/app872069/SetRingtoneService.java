/*
 * Runs requests one at a time on the IntentService worker thread. onHandleIntent checks the track
 * kind, addSound copies the track's bytes into a public sound folder and registers them with the
 * media store, and the returned uri becomes the system default for the chosen type. Every request
 * ends in exactly one local broadcast, which is ERROR unless the whole chain succeeds.
 */
package com.mivorio.dev542547.app872069;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a bundled or cached track as the default ringtone, notification or alarm sound. Extras:
 * AUDIO_ITEM (the AudioItem: an asset, or a remote file in the screen's cache), AUDIO_FOLDER (its
 * assets folder, which names the screen's cache file "FOLDER_cache.dat") and RINGTONE_TYPE
 * (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM). The track is copied to the
 * public Ringtones, Notifications or Alarms folder, added to the media store flagged for that type
 * and made the default with RingtoneManager.setActualDefaultRingtoneUri; then the local broadcast
 * RINGTONE_SET is sent, or ERROR when that can't be done (neither an asset nor a cached file, the
 * track can't be read, the media store refuses it, or writing settings isn't allowed).
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extra keys and broadcast actions shared with the screens that start this service and listen
     * for its result.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev542547.app872069.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev542547.app872069.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev542547.app872069.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev542547.app872069.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mivorio.dev542547.app872069.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Bundled tracks and cached remote files: the screens refuse live streams.
        String result = BROADCAST_ERROR;
        // The success action is chosen only after setActualDefaultRingtoneUri returns; any earlier
        // exit, null uri or exception keeps ERROR.
        try {
            if (item.isAsset() || item.isCacheable()) {
                Uri uri = addSound(item, folder, type);
                if (uri != null) {
                    // Writing the system default needs permission to write settings; without it a
                    // SecurityException is thrown and caught below as a RuntimeException.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result = BROADCAST_RINGTONE_SET;
                }
            }
        } catch (IOException | RuntimeException e) {
            // Failures are only logged; the caller learns of them through the ERROR broadcast.
            e.printStackTrace();
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the asset folder/uri, or the remote file's copy cached in the map registered under
     * folder_cache.dat, into the public folder of the sound type and adds it to the media store
     * flagged for that type; returns its media-store uri, null if the store refuses it.
     */
    private Uri addSound(AudioItem item, String folder, int type) throws IOException {
        // Asset paths are relative to the playlist's folder: folder "Audio1" and uri "a.mp3" give
        // "Audio1/a.mp3". A null or empty folder uses the uri alone.
        String path = (folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
        // TYPE_RINGTONE and any unrecognised type both go to the Ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        // The uri's last path segment names the copy, and its extension is used to guess the MIME
        // type.
        String name = new File(item.uri).getName();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // For a known type exactly one of the three flags is true, which tells the media store
        // what kind of sound the entry is.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // Looked up by the screen's cache file name; only the branch for non-asset tracks reads
        // it.
        AudioCacheMap cache = AudioCacheService.getCacheMap(folder + "_cache.dat");
        // A remote track is read from its cached path only when the map reports it as cached.
        InputStream in = item.isAsset() ? getAssets().open(path)
                : new FileInputStream(cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : "");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 the media store makes the file, and the track is written
                // through the new entry's uri.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // insert returns null when the store refuses the entry; then nothing is written,
                // and null reaches the caller, which broadcasts ERROR.
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    // copy closes the output stream as well as filling it.
                    copy(in, getContentResolver().openOutputStream(uri));
                }
                return uri;
            }
            // Before Android 10 the file is written straight into the public folder, which is
            // created if it is missing, and its path goes into the DATA column.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // The entry is inserted only after the copy, so the store registers a complete file.
            return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } finally {
            // Closes the source on every path, including a refused insert and a failed copy.
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            // Stops at the end of the stream; the output is closed in finally even when a read or
            // a write throws.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
