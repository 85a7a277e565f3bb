/*
 * Keeps one in-memory audio cache map current, tied to a cache file name, and runs downloads,
 * saves and loads by starting helper services and reacting to their local broadcasts. Requests
 * arrive through onStartCommand or the public methods. enqueueDownload starts FileDownloader, and
 * FileDownloaderReceiver turns its results into map status changes, queue removals and outgoing
 * AudioCache broadcasts. Saves go through AudioCacheSaver and loads through AudioCacheLoader: the
 * static cacheMaps registry holds maps by file name, and savingFileName and loadingFileName tie
 * each result broadcast back to its request. Each started download raises a foreground counter
 * that finishDownload lowers, and the last result saves unsaved changes and leaves the foreground.
 */
package com.mivorio.dev542547.app872069;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs as both a started and a bound service; the receivers are inner classes, so they read and
 * change this instance's fields directly.
 */
public class AudioCacheService extends Service implements BlinkTask {
    /**
     * Handles results from AudioCacheUpdater, which writes a finished download into a cache file
     * other than the current one (see enqueueCacheUpdate).
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev542547.app872069.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev542547.app872069.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent is fired before any bookkeeping; a cancelled
                    // PendingIntent is ignored, so it cannot stop the broadcast below.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev542547.app872069.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // A key that is still queued means no earlier result removed it, so this
                    // result balances its foreground count. In both branches listeners get a
                    // DOWNLOADED broadcast carrying the path the updater wrote.
                    if (isQueued(key)) {
                        removeQueued(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev542547.app872069.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.KEY");
                // Cancel and error results from the updater only release a download that is still
                // queued; unknown or empty keys are ignored.
                if (key != null && key.length() > 0 && isQueued(key)) {
                    removeQueued(key);
                    finishDownload();
                }
            } else if ("com.mivorio.dev542547.app872069.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    removeQueued(key);
                    finishDownload();
                }
            }
        }
    }

    // ── Inner class: FileDownloaderReceiver ───────────────────────────────────

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Turns FileDownloader results into map status, queue and foreground-count updates, plus
         * outgoing AudioCache broadcasts for the app.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.AUDIO_CACHE_FILENAME");
            // enqueueDownload and cancelDownload put currentFileName into this extra, so this flag
            // is true only when the file is still current. Example: a download started while "a"
            // was current, with "b" current now, gives false; events are then handled only for
            // URLs that the map for "b" also holds.
            boolean onCurrentMap = cacheFilename != null && cacheFilename.equals(currentFileName);

            if ("com.mivorio.dev542547.app872069.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.FROM_URI");
                // Re-marking the URL queued here lets the result handlers below recognise it, even
                // when it reached this state by another route.
                if (fromUri != null && fromUri.length() > 0 && (onCurrentMap || currentMap.hasItem(fromUri))) {
                    String destPath = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.TO_PATH");
                    currentMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    markQueued(fromUri);
                    broadcastDownloading(fromUri, destPath);
                }
            }

            if ("com.mivorio.dev542547.app872069.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (onCurrentMap || currentMap.hasItem(fromUri)) {
                        String destPath = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.TO_PATH");
                        currentMap.setCached(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev542547.app872069.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev542547.app872069.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }

                        // wasQueued is read before removeQueued clears the entry. A download for
                        // the current file always counts as queued, even if its URL is no longer
                        // in the set.
                        boolean wasQueued = onCurrentMap || isQueued(fromUri);
                        removeQueued(fromUri);
                        broadcastDownloaded(fromUri, destPath);
                        if (wasQueued) {
                            finishDownload();
                        }
                    }

                    // A download started for another cache file is written into that file by
                    // AudioCacheUpdater, whose SAVED broadcast is handled by
                    // AudioCacheUpdaterReceiver. This also runs when the current map held the URL
                    // and was updated above.
                    if (!onCurrentMap) {
                        String destPath = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.TO_PATH");
                        enqueueCacheUpdate(cacheFilename, fromUri, destPath, intent);
                    }
                }
            }

            if ("com.mivorio.dev542547.app872069.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (onCurrentMap || currentMap.hasItem(fromUri))) {
                    // Missing extras default to 0. Both longs are cast to int for the progress
                    // bar, with size as its maximum; for example, 2,000,000 of 5,000,000 bytes
                    // shows 40 percent.
                    long progress = intent.getLongExtra("com.mivorio.dev542547.app872069.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("com.mivorio.dev542547.app872069.extra.TOTAL_BYTES", 0);
                    String destPath = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.TO_PATH");
                    // Only the last path segment is shown; for example, "/x/cache/a.mp3" shows
                    // "a.mp3".
                    String fileName = destPath != null ? fileNameOf(destPath) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) size, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground in showDownloadNotification, so each
                    // update replaces the foreground notification instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.mivorio.dev542547.app872069.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (onCurrentMap || currentMap.hasItem(fromUri))) {
                    // The CANCELLED status is set for any known URL, but the foreground count is
                    // lowered only for a download that was counted.
                    currentMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (onCurrentMap || isQueued(fromUri)) {
                        removeQueued(fromUri);
                        finishDownload();
                    }
                }
            }

            if ("com.mivorio.dev542547.app872069.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (onCurrentMap || currentMap.hasItem(fromUri))) {
                    currentMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.ERROR_MESSAGE");
                    // A non-empty message is sent in the ERROR_MESSAGE extra of the error
                    // broadcast, with the URL in FILE. Without one, the plain error broadcast
                    // carries an empty FILE.
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev542547.app872069.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev542547.app872069.extra.FILE", fromUri);
                        errorIntent.putExtra("com.mivorio.dev542547.app872069.extra.ERROR_MESSAGE", message);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // As with cancel, only a counted download lowers the foreground count; the
                    // error broadcast above goes out either way.
                    if (onCurrentMap || isQueued(fromUri)) {
                        removeQueued(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    // ── Inner class: AudioCacheSaverReceiver ──────────────────────────────────

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each result counts only for the file named in savingFileName; a late result for some
            // other file is ignored.
            String action = intent.getAction();
            if ("com.mivorio.dev542547.app872069.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // The save time is when the save was requested, so a change made while the
                    // saver ran still counts as unsaved. hasUnsavedChanges compares against it.
                    lastSaveMillis = saveStartMillis;
                    broadcastSaved(filename);
                    // Clearing savingFileName lets saveFile start a new save of the same file,
                    // which it refuses while this name matches.
                    savingFileName = "";
                    // A load held back in pendingLoadName starts once the save ends; the same step
                    // follows the cancel and error results below.
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.mivorio.dev542547.app872069.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.mivorio.dev542547.app872069.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    // ── Inner class: AudioCacheLoaderReceiver ─────────────────────────────────

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles AudioCacheLoader results, both for plain loads of the current file and for
            // merge loads started by mergeCacheFile.
            String action = intent.getAction();
            if ("com.mivorio.dev542547.app872069.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev542547.app872069.extra.MERGE_AND_DELETE", false);
                    // A merge load goes to mergeAndDeleteLoaded whatever file is current;
                    // lastChangeMillis is stamped only when the merge took place, so the merged
                    // map then counts as unsaved.
                    if (mergeAndDelete) {
                        if (mergeAndDeleteLoaded(filename)) {
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // With mergeExisting true, the placeholder map made earlier by
                        // setCurrentCache, with any entries added while loading, is merged into
                        // the loaded map. Because loadingFileName still equals filename at this
                        // point, a missing registry entry does not start a second load.
                        setCurrentCache(filename, true);
                        if (filename.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }
                        // Stamping a change makes hasUnsavedChanges true, so the next conditional
                        // save writes the loaded map back.
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev542547.app872069.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev542547.app872069.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev542547.app872069.extra.MERGE_AND_DELETE", false);
                // A merge source that is not found is flagged, so mergeCacheFile skips that name
                // from now on.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev542547.app872069.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev542547.app872069.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast; only a plain load in
                // progress reports one.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Time of the last map change, set by statusListener and by load results; hasUnsavedChanges
     * compares it with lastSaveMillis.
     */
    private long lastChangeMillis;
    private long lastSaveMillis;
    /**
     * Time at which saveFile started the current save; it is copied into lastSaveMillis when that
     * save is reported SAVED.
     */
    private long saveStartMillis;
    /**
     * Started downloads whose result has not been handled yet; finishDownload keeps it at zero or
     * above.
     */
    private int activeDownloads;
    /**
     * Empty while no cache file is attached; switchToFile then merges into the target instead of
     * saving first.
     */
    private String currentFileName = "";
    /**
     * Name of the save in progress, or "" when none; it stays null until onCreate registers the
     * saver receiver.
     */
    private String savingFileName;
    /**
     * Name of the plain load in progress, or "" when none; it stays null until onCreate registers
     * the loader receiver.
     */
    private String loadingFileName;
    /**
     * A file to load once the running save ends, or "" when none.
     */
    private String pendingLoadName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional extra observer that statusListener forwards status changes to; null means none.
     */
    private BlinkTask.StatusCallback listener;
    /**
     * Static, so the maps registered here outlive a single service instance and can be looked up
     * by file name anywhere in the process; created on the first put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * URLs handed to FileDownloader whose result has not been handled yet; null is used in place
     * of an empty set.
     */
    private Set<String> queuedUrls;

    // ── Service lifecycle ─────────────────────────────────────────────────────

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast this service sends or receives goes through this process-local manager.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android 8.0 on; the id "audio_cache" must match the one
        // used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has normally built the map already; this covers a null or EMPTY
        // map.
        if (this.currentMap == null || this.currentMap == AudioCacheMap.EMPTY) {
            this.currentMap = new AudioCacheMap(getDefaultSize(), deleteCallback);
        }
        // Installs statusListener, so status changes stamp lastChangeMillis and are rebroadcast.
        this.currentMap.statusCallback = statusListener;

        // Each receiver is registered at most once per instance; the null checks pair with
        // onDestroy, which unregisters the receivers and sets them back to null.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542547.app872069.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev542547.app872069.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev542547.app872069.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev542547.app872069.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev542547.app872069.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542547.app872069.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev542547.app872069.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev542547.app872069.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // savingFileName becomes empty only once its receiver can hear results.
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542547.app872069.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev542547.app872069.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev542547.app872069.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev542547.app872069.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFileName = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542547.app872069.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev542547.app872069.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev542547.app872069.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every branch returns START_NOT_STICKY, so the system does not recreate the service just
        // to redeliver work after killing it. START and SET_ITEM only make sure the service is
        // running.
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev542547.app872069.AudioCache.action.START")) {
            return START_NOT_STICKY;

        } else if (action.equals("com.mivorio.dev542547.app872069.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFileName; if both are empty,
            // saveFile ignores the call.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // ONLY_IF_CHANGED skips the save when no change is newer than the last completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev542547.app872069.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
            return START_NOT_STICKY;

        } else if (action.equals("com.mivorio.dev542547.app872069.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.FILENAME");
            // Uses the same fallback as SAVE_CACHE; loadFile then ignores an empty name and a name
            // that is already loading.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadFile(filename);
            return START_NOT_STICKY;

        } else if (action.equals("com.mivorio.dev542547.app872069.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;

        } else if (action.equals("com.mivorio.dev542547.app872069.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev542547.app872069.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev542547.app872069.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev542547.app872069.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev542547.app872069.extra.AUTOPLAY_INTENT");
            // The boolean result of enqueueDownload is not reported back to the sender.
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;

        } else if (action.equals("com.mivorio.dev542547.app872069.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.mivorio.dev542547.app872069.extra.FROM_URI"));
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onDestroy() {
        // The receivers are removed before the final save below, so this instance never handles
        // that save's result.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        saveCurrentIfChanged();

        // The map may still be held in the static registry; dropping its callbacks stops it from
        // calling into this destroyed service.
        if (this.currentMap != null) {
            this.currentMap.statusCallback = null;
            this.currentMap.deleteCallback = null;
        }
        this.currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder around this instance.
        return new LocalBinder<>(this);
    }

    // ── Broadcast helpers ─────────────────────────────────────────────────────

    final void broadcastDownloading(String fromUri, String toPath) {
        // Tells local listeners that a download has started, with source and target; the helpers
        // below follow the same pattern, each adding CATEGORY_DEFAULT.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev542547.app872069.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev542547.app872069.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev542547.app872069.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev542547.app872069.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev542547.app872069.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev542547.app872069.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by enqueueDownload in place of a download when the cached file still exists on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev542547.app872069.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev542547.app872069.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev542547.app872069.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev542547.app872069.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev542547.app872069.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev542547.app872069.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev542547.app872069.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev542547.app872069.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev542547.app872069.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev542547.app872069.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev542547.app872069.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev542547.app872069.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * An error without details: FILE is "" and no ERROR_MESSAGE is set.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev542547.app872069.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev542547.app872069.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * An error naming the URL in FILE, with a readable message.
     */
    final void broadcastError(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev542547.app872069.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev542547.app872069.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev542547.app872069.extra.FILE", file);
        this.broadcastManager.sendBroadcast(intent);
    }

    // ── Cache map registry ────────────────────────────────────────────────────

    public static void putCacheMap(String filename, AudioCacheMap map) {
        // Null or empty names are ignored. A null map removes the entry instead, since
        // ConcurrentHashMap cannot hold null values.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for an empty name, before any put, or for a name that was never registered.
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    // ── Persistence ───────────────────────────────────────────────────────────

    private void saveCurrentIfChanged() {
        // Saves the current map under currentFileName, but only when a change is newer than the
        // last completed save.
        if (hasUnsavedChanges()) {
            saveCache(this.currentFileName);
        }
    }

    private void saveCache(String filename) {
        saveFile(filename, this.currentMap);
    }

    private void saveFile(String filename, AudioCacheMap map) {
        // Skips an empty name, a null map, and a file that is already being saved; a second save
        // of the same file while one runs is dropped, not queued.
        if (filename != null && filename.length() > 0
                && map != null
                && !filename.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the file name before the saver starts, so it can be
            // found by that name.
            putCacheMap(filename, map);
            intent.putExtra("com.mivorio.dev542547.app872069.extra.FILENAME", filename);
            // savingFileName lets AudioCacheSaverReceiver match the result; saveStartMillis
            // records the request time, which is later copied into lastSaveMillis.
            this.savingFileName = filename;
            this.saveStartMillis = System.currentTimeMillis();
            // On Android 8.0 and later this starts AudioCacheSaver as a foreground service.
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    final void loadFile(String filename) {
        // A repeat request for the file that is already loading is ignored; the loader's results
        // clear loadingFileName again.
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev542547.app872069.extra.FILENAME", filename);
            this.loadingFileName = filename;
            this.startService(intent);
            // A direct load of the pending name makes the deferred load unneeded.
            if (filename.equals(this.pendingLoadName)) {
                this.pendingLoadName = "";
            }
        }
    }

    // Loads another cache file so that it is merged into the current one and then deleted.
    public final void mergeCacheFile(String filename) {
        // filename must not be null. Names marked not found and the current file are skipped; the
        // loader answers with broadcasts carrying MERGE_AND_DELETE.
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(this.currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev542547.app872069.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev542547.app872069.extra.MERGE_AND_DELETE", true);
            this.startService(intent);
        }
    }

    private void saveAndPersistCurrent() {
        // Re-registers the current map under its name before the save, so the registry holds this
        // object when switching away.
        putCacheMap(this.currentFileName, this.currentMap);
        saveCache(this.currentFileName);
    }

    /**
     * Makes filename current. With no registered map, an empty map becomes current at once and a
     * load starts, and the loader's LOADED later calls back here with mergeExisting true. With a
     * registered map, that map gets this service's callbacks and, when mergeExisting is set and it
     * is a different object, takes in the current map's entries.
     */
    private void setCurrentCache(String filename, boolean mergeExisting) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            this.currentMap = new AudioCacheMap(getDefaultSize(), deleteCallback);
            this.currentMap.statusCallback = statusListener;
            putCacheMap(filename, this.currentMap);
            loadFile(filename);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusCallback = statusListener;
            if (mergeExisting && this.currentMap != null && map != this.currentMap) {
                map.mergeFrom(this.currentMap);
            }
            this.currentMap = map;
        }
        // currentFileName is set last, in both branches.
        this.currentFileName = filename;
    }

    // ── Public cache API ──────────────────────────────────────────────────────

    public final void switchToFile(String filename) {
        // filename must not be null; an empty name is ignored.
        if (filename.length() <= 0) {
            return;
        }
        if (this.currentMap == null) {
            setCurrentCache(filename, false);
            return;
        }
        if (filename.equals(this.currentFileName)) {
            return;
        }
        // With no file attached yet, entries gathered in the unnamed map are merged into the
        // target. Otherwise the current file is saved first and the target replaces it without a
        // merge. Example: current "" and switchToFile("a") merges; current "a" and
        // switchToFile("b") saves "a", then reuses or loads "b".
        if (this.currentFileName == null || this.currentFileName.length() <= 0) {
            setCurrentCache(filename, true);
        } else {
            saveAndPersistCurrent();
            setCurrentCache(filename, false);
        }
    }

    private boolean hasUnsavedChanges() {
        // Example: a change at 1200 ms and a save requested at 1500 ms and then reported SAVED
        // gives false; a further change at 1600 ms gives true.
        return this.lastChangeMillis > this.lastSaveMillis;
    }

    private void markQueued(String fromUri) {
        // The set is created on first use.
        if (this.queuedUrls == null) this.queuedUrls = new android.support.v4.util.ArraySet<>();
        this.queuedUrls.add(fromUri);
    }

    final boolean isQueued(String fromUri) {
        return this.queuedUrls != null && fromUri != null && this.queuedUrls.contains(fromUri);
    }

    private void removeQueued(String fromUri) {
        if (this.queuedUrls == null) return;
        this.queuedUrls.remove(fromUri);
        // An empty set is dropped, so isQueued fails fast and no set is held while idle.
        if (this.queuedUrls.isEmpty()) this.queuedUrls = null;
    }

    public final boolean downloadFile(String fromUrl) {
        // A plain download, without overwrite or autoplay.
        return enqueueDownload(fromUrl, false, false, null);
    }

    /**
     * Returns true when the download is started, already queued, or already cached on disk, and
     * false when there is no map, the URL is empty, or storage is not ready. For a URL that is
     * already queued, no second download starts and the autoplay request is not kept.
     */
    public final boolean enqueueDownload(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isQueued(fromUrl)) {
            return true;
        }

        if (this.currentMap == null || fromUrl == null || fromUrl.length() <= 0) {
            return false;
        }

        // A cached entry whose file has vanished falls through and is downloaded again.
        if (!overwrite && this.currentMap.isCached(fromUrl)) {
            String cachePath = this.currentMap.getPath(fromUrl);
            if (new File(cachePath).exists()) {
                // The existing file is reported as ready and autoplay fires at once, with no
                // download and no change to the foreground count.
                this.currentMap.setStatus(fromUrl, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUrl, cachePath);
                if (autoplay && autoplayIntent != null) {
                    try {
                        autoplayIntent.send();
                    } catch (PendingIntent.CanceledException e) {}
                }
                return true;
            }
        }

        if (!CacheSettings.isStorageReady()) {
            return false;
        }

        this.currentMap.setStatus(fromUrl, CacheItem.CacheState.QUEUED);

        // Makes sure the cache directory exists before a path inside it is handed to the
        // downloader.
        File dir = new File(this.currentMap.getDirectory());
        dir.mkdirs();
        // A fresh path is made and stored in the map even if one existed; that stored path is what
        // the downloader is told to write.
        String newPath = this.currentMap.createPath(fromUrl);
        this.currentMap.setPath(fromUrl, newPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev542547.app872069.extra.FROM_URI", fromUrl);
        intent.putExtra("com.mivorio.dev542547.app872069.extra.TO_PATH", this.currentMap.getPath(fromUrl));
        intent.putExtra("com.mivorio.dev542547.app872069.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev542547.app872069.extra.AUTOPLAY", autoplay);
        // The current file name travels with the download, so FileDownloaderReceiver can tell
        // through onCurrentMap whether the result belongs to the map that is still current.
        intent.putExtra("com.mivorio.dev542547.app872069.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
        intent.putExtra("com.mivorio.dev542547.app872069.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.mivorio.dev542547.app872069.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.mivorio.dev542547.app872069.extra.OVERWRITE", false);

        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev542547.app872069.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        // Only a download that is started raises activeDownloads and enters the foreground. Each
        // raise is balanced by a finishDownload from a later result broadcast.
        showDownloadNotification(getNotificationBuilder().setContentText("").build());
        // The foreground notification is shown before the downloader starts. The URL is marked
        // queued afterwards, so a repeat call returns early.
        this.startService(intent);
        markQueued(fromUrl);
        return true;
    }

    public final void cancelDownload(String fromUrl) {
        if (this.currentMap == null || fromUrl == null || fromUrl.length() <= 0) {
            return;
        }
        // Only QUEUED or DOWNLOADING items can be cancelled; FileDownloader answers with a
        // CANCELLED broadcast, which FileDownloaderReceiver turns into status and counter updates.
        CacheItem.CacheState state = this.currentMap.getStatus(fromUrl);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev542547.app872069.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev542547.app872069.extra.FROM_URI", fromUrl);
            intent.putExtra("com.mivorio.dev542547.app872069.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev542547.app872069.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
            this.startService(intent);
        }
    }

    public final boolean deleteCache(String fromUrl) {
        // Returns false when there is nothing cached to delete. True means the delete was handled
        // or started; the file removal itself runs in DeleteFileTask and reports later.
        if (this.currentMap == null || fromUrl == null || fromUrl.length() <= 0
                || !CacheSettings.isStorageReady() || !this.currentMap.isCached(fromUrl)) {
            return false;
        }
        String cachePath = this.currentMap.getPath(fromUrl);
        // An empty stored path leaves the item unchanged, yet the method still returns true.
        if (cachePath != null && cachePath.length() > 0) {
            if (new File(cachePath).exists()) {
                // The callback reads currentMap when it runs, so it updates whichever map is
                // current at that time.
                new DeleteFileTask(new DeleteFileTask.DeleteResultCallback() {
                    @Override
                    public final void onDeleted(boolean success) {
                        if (success) {
                            AudioCacheService.this.currentMap.setCached(fromUrl, false);
                            AudioCacheService.this.currentMap.setStatus(fromUrl, CacheItem.CacheState.READY);
                            AudioCacheService.this.broadcastDeleted(fromUrl, cachePath);
                        } else {
                            AudioCacheService.this.broadcastError(fromUrl, AudioCacheService.this.getString(R.string.unable_to_delete_file, cachePath));
                        }
                    }
                }).execute(cachePath);
            } else {
                // A missing file only clears the cached flag and resets the status; no DELETED
                // broadcast is sent.
                this.currentMap.setCached(fromUrl, false);
                this.currentMap.setStatus(fromUrl, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * The full path of a cache item's file; CacheItem.fileName is a bare name in the cache directory.
     */
    public final String getFilePath(String fileName) {
        // Example: cache directory "/c" and name "a.mp3" give "/c/a.mp3".
        return new File(getCachePath(), fileName).getAbsolutePath();
    }

    public final String getCachePath() {
        // Returns "" when no map is current.
        return this.currentMap != null ? this.currentMap.getDirectory() : "";
    }

    public final CacheItem getCacheItem(String fromUrl) {
        // With no map, returns CacheItem.empty() rather than null.
        return this.currentMap != null ? this.currentMap.getItem(fromUrl) : CacheItem.empty();
    }

    public final boolean isItemPresent(String fromUrl) {
        return this.currentMap != null && this.currentMap.hasItem(fromUrl);
    }

    public final boolean isCached(String fromUrl) {
        return this.currentMap != null && this.currentMap.isCached(fromUrl);
    }

    public final void setItemFlag(String fromUrl, boolean flag) {
        // This setter and the ones below do nothing while no map is current, as after onDestroy.
        if (this.currentMap != null) {
            this.currentMap.setCached(fromUrl, flag);
        }
    }

    public final void setItemProgress(String fromUrl, int progress) {
        if (this.currentMap != null) {
            this.currentMap.setProgress(fromUrl, progress);
        }
    }

    public final void setItemStatus(String fromUrl, CacheItem.CacheState state) {
        if (this.currentMap != null) {
            this.currentMap.setStatus(fromUrl, state);
        }
    }

    public final void setItemProgressStatus(String fromUrl, int progress, CacheItem.CacheState state) {
        if (this.currentMap != null) {
            this.currentMap.setProgressAndStatus(fromUrl, progress, state);
        }
    }

    public final String getItemPath(String fromUrl) {
        return this.currentMap != null ? this.currentMap.getPath(fromUrl) : "";
    }

    public final String getItemTempPath(String fromUrl) {
        return this.currentMap != null ? this.currentMap.getTempPath(fromUrl) : "";
    }

    // ── Notification ──────────────────────────────────────────────────────────

    private void showDownloadNotification(Notification notification) {
        // Each call raises the count; startForeground with the same id replaces the notification
        // instead of stacking one per download.
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is created once and reused; text and progress set by one caller stay on it
        // until a later caller overwrites them.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // ── Internals ─────────────────────────────────────────────────────────────

    private void finishDownload() {
        // Example: two started downloads give a count of 2. The first result leaves 1 and the
        // service stays in the foreground; the second reaches 0, saves pending changes and removes
        // the notification. A count that drops below zero is reset to 0.
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            saveCurrentIfChanged();
            stopForeground(true);
        }
    }

    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // Flags live in private SharedPreferences under "notfound_" plus the file name, for
            // example "notfound_a", so they persist across restarts; apply writes them
            // asynchronously.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private static boolean isMarkedNotFound(Context context, String filename) {
        // Empty or null names are never reported as marked.
        if (filename == null || filename.length() <= 0) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        return prefs != null && prefs.getBoolean("notfound_" + filename, false);
    }

    private boolean mergeAndDeleteLoaded(String filename) {
        // The current file cannot be merged into itself.
        if (filename == null || filename.length() <= 0 || filename.equals(this.currentFileName)) {
            return false;
        }
        // Relies on the loaded map being registered under filename; without it nothing is merged
        // and false is returned.
        AudioCacheMap loadedMap = getCacheMap(filename);
        if (loadedMap == null) {
            return false;
        }
        if (loadedMap != null) {
            loadedMap.deleteCallback = deleteCallback;
            loadedMap.statusCallback = statusListener;
            // The current map's entries are merged into the loaded map, which then replaces the
            // current map and is registered under the current file name.
            if (loadedMap != this.currentMap && this.currentMap != null) {
                loadedMap.mergeFrom(this.currentMap);
            }
            this.currentMap = loadedMap;
            putCacheMap(this.currentFileName, this.currentMap);
        }
        // The merged file is looked up in the app's private files directory and deleted in the
        // background; the result of the delete is ignored.
        File mergedFile = getFileStreamPath(filename);
        String path = mergedFile.getAbsolutePath();
        if (mergedFile.exists()) {
            new DeleteFileTask(new DeleteFileTask.DeleteResultCallback() {
                @Override
                public final void onDeleted(boolean success) {
                }
            }).execute(path);
        }
        // Marking the file not found keeps mergeCacheFile from requesting it again, and its
        // registry entry under its own name is dropped.
        markNotFound(this, filename);
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMaps.remove(filename);
        }
        return true;
    }

    private void enqueueCacheUpdate(String cacheFilename, String fromUri, String destPath, Intent downloadedIntent) {
        // All three values are required; otherwise nothing is sent.
        if (cacheFilename == null || cacheFilename.isEmpty()
                || fromUri == null || fromUri.isEmpty()
                || destPath == null || destPath.isEmpty()) {
            return;
        }
        Intent updateIntent = new Intent("com.mivorio.dev542547.app872069.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
        if (downloadedIntent != null) {
            // Every extra of the DOWNLOADED broadcast is copied, autoplay ones included, and then
            // the cache file, key and path are set explicitly on top.
            updateIntent.putExtras(downloadedIntent.getExtras());
        }
        updateIntent.putExtra("com.mivorio.dev542547.app872069.extra.AUDIO_CACHE_FILENAME", cacheFilename);
        updateIntent.putExtra("com.mivorio.dev542547.app872069.extra.KEY", fromUri);
        updateIntent.putExtra("com.mivorio.dev542547.app872069.extra.PATH", destPath);
        // The updater's SAVED, CANCELLED or ERROR result comes back to AudioCacheUpdaterReceiver.
        android.support.v4.content.ContextCompat.startForegroundService(this, updateIntent);
    }

    static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        // The last forward slash wins, and backslashes are searched only when no forward slash
        // exists. Examples: "/a/b.mp3" gives "b.mp3", "C:\\a\\b.ogg" gives "b.ogg", "plain" stays
        // "plain", and null gives "".
        int slash = path.lastIndexOf('/');
        if (slash < 0) {
            slash = path.lastIndexOf('\\');
        }
        if (slash >= 0) {
            return path.substring(slash + 1);
        }
        return path;
    }

    static int getDefaultSize() {
        // The size value passed to every AudioCacheMap created in this class.
        return 1024;
    }

    /**
     * Installed as each current map's status callback. Every change stamps lastChangeMillis, so it
     * counts as unsaved, and is broadcast with the state name and URL before being passed on to
     * listener.
     */
    private BlinkTask.StatusCallback statusListener = new BlinkTask.StatusCallback() {
        @Override
        public final void onStatusChanged(String fromUrl, CacheItem.CacheState state) {
            AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev542547.app872069.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev542547.app872069.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev542547.app872069.extra.FILE", fromUrl);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(fromUrl, state);
            }
        }
    };

    /**
     * Reports deletions carried out by the map itself, using the same DELETED and error broadcasts
     * as deleteCache.
     */
    private AudioCacheMap.FileDeletedCallback deleteCallback = new AudioCacheMap.FileDeletedCallback() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastError(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // Declared after deleteCallback so the callback is already set when the map is created.
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultSize(), deleteCallback);
}
