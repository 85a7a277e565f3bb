/*
 * Runs download requests one at a time on the IntentService worker thread and reports each stage
 * as a local broadcast that carries the request's own extras. Cancel intents take effect at once
 * in onStartCommand on the main thread. A cancel for the running URI sets the shared volatile
 * flags that the progress listener hands back to the transfer. A cancel for any other URI is
 * parked in cancelledUris until that request is dequeued. Request and cancel timestamps let a
 * cancel that is older than a download be ignored. A Wi-Fi lock is held while the transfer runs.
 */
package com.mivorio.dev542547.app872069;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
  * Downloads a file in the background. Request extras:
  * FROM_URI  URI to download from.
  * TO_PATH  Path to save as. If pointing to a directory, the file name is guessed from the URI.
  * ACCEPT_HEADER, UNACCEPTABLE_MIME_TYPES and OVERWRITE are optional.
  * Progress and results are reported through local broadcasts.
*/

public class FileDownloader extends IntentService {

  /**
   * Set in onCreate, so every broadcast helper depends on the service having been created first.
   */
  LocalBroadcastManager broadcastManager;
  /**
   * State of the current download. onHandleIntent writes it on the worker thread and
   * onStartCommand reads it on the main thread, which is why these fields are volatile.
   */
  private volatile boolean cancelled;
  private volatile String sourceUri;
  private volatile long timestamp;

  /**
   * Replaced for each download and published here so that onStartCommand and onDestroy can flag
   * the transfer that is running now.
   */
  volatile DownloadProgressListener listener;
  /**
   * URIs cancelled while their download waits in the queue, with the cancel's timestamp.
   */
  private final Map<String, Long> cancelledUris = new ConcurrentHashMap<>();

  public static final String BROADCAST_PROGRESS = "com.mivorio.dev542547.app872069.FileDownloader.broadcast.PROGRESS";
  public static final String BROADCAST_CANCELLED = "com.mivorio.dev542547.app872069.FileDownloader.broadcast.CANCELLED";
  public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev542547.app872069.FileDownloader.broadcast.DOWNLOADED";
  public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev542547.app872069.FileDownloader.broadcast.DOWNLOADING";
  public static final String BROADCAST_ERROR = "com.mivorio.dev542547.app872069.FileDownloader.broadcast.ERROR";
  public static final String ACTION_CANCEL = "com.mivorio.dev542547.app872069.FileDownloader.action.CANCEL";
  public static final String EXTRA_FROM_URI = "com.mivorio.dev542547.app872069.extra.FROM_URI";
  public static final String EXTRA_TIMESTAMP = "com.mivorio.dev542547.app872069.extra.TIMESTAMP";
  public static final String EXTRA_TO_PATH = "com.mivorio.dev542547.app872069.extra.TO_PATH";
  public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev542547.app872069.extra.TOTAL_BYTES";
  public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev542547.app872069.extra.PROGRESS_BYTES";
  public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev542547.app872069.extra.ACCEPT_HEADER";
  public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev542547.app872069.extra.UNACCEPTABLE_MIME_TYPES";
  public static final String EXTRA_OVERWRITE = "com.mivorio.dev542547.app872069.extra.OVERWRITE";
  public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev542547.app872069.extra.ERROR_MESSAGE";

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Destroying the service sets both flags, so a running transfer stops at its next progress
    // report.
    cancelled = true;
    if (listener != null) listener.cancelled = true;
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (action != null && action.equals(ACTION_CANCEL)) {
        // Ignore cancellation requests older than the current download.
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // False only when both timestamps are nonzero and the cancel is older. For example, a
        // cancel at 100 against a download at 200 gives 100 < 200, so it is ignored. If either
        // value is 0, the cancel matches.
        boolean matchTimestamp = !(timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp);
        // A null URI cancels whatever is running. An empty URI falls through both branches and
        // does nothing.
        if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.sourceUri) && matchTimestamp)) {
          cancelled = true;
          // The listener is null until the first download starts. The running download stops at
          // its next progress report, and onHandleIntent then sends the one CANCELLED broadcast.
          if (listener != null) listener.cancelled = true;
        } else if (fromUri.length() > 0) {
          // A download still waiting in the queue is skipped when its turn comes.
          cancelledUris.put(fromUri, timestamp);
        }
      }
    }
    // Cancel intents are queued as well and reach onHandleIntent, which drops them.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A cancel request was handled in onStartCommand; it is queued only to keep the start ids.
    if (ACTION_CANCEL.equals(intent.getAction())) {
      return;
    }
    // Reset so that a cancel aimed at the previous download does not carry over to this one.
    cancelled = false;
    sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
    timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    // remove consumes the parked cancel, so it applies to only one queued request for that URI.
    Long cancelTime = sourceUri != null ? cancelledUris.remove(sourceUri) : null;
    String toLocalPath = intent.getStringExtra(EXTRA_TO_PATH);
    String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
    ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
    // Overwriting is the default when the extra is absent.
    boolean overwriteExisting = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
    if (sourceUri == null || toLocalPath == null) {
      sendErrorBroadcast(sourceUri, getString(R.string.error_invalid_parameters), intent);
    } else if (cancelTime != null && !(cancelTime != 0 && timestamp != 0 && cancelTime < timestamp)) {
      sendCancelledBroadcast(sourceUri, intent);
    } else {
      File destFile = downloadFile(sourceUri, toLocalPath, acceptHeader, unacceptableMimeTypes, overwriteExisting, intent);
      // Checked before the result, because a cancelled transfer still returns its destination
      // file. A null result means downloadFile has already sent the error broadcast.
      if (cancelled) {
        sendCancelledBroadcast(sourceUri, intent);
      } else if (destFile != null) {
        String toPath = destFile.getAbsolutePath();
        Intent broadcast = new Intent();
        broadcast.setAction(FileDownloader.BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
          broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, sourceUri);
        broadcast.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcast);
      }
    }

  }

  /**
   * Returns the destination file, or null after an IOException. When overwriting is off and the
   * file already exists, that file is returned without downloading, and the caller then reports it
   * as DOWNLOADED.
   */
  private File downloadFile(String fromUri, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteExisting, Intent intent) {
    File result = null;
    if (fromUri == null || path == null) {
      return result;
    }
    File destFile = new File(path);
    // For a directory path, the file name is guessed from the URI. A null guess throws
    // IllegalArgumentException, which is not caught here.
    if (destFile.isDirectory()) {
      String fileName = URLUtil.guessFileName(fromUri, null, null);
      if (fileName == null) {
        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
      }
      destFile = new File(destFile, fileName);
    }
    result = destFile;
    // The existing file is kept without sending a DOWNLOADING broadcast.
    if (!overwriteExisting && destFile.exists()) {
      return result;
    }
    WifiManager manager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    WifiManager.WifiLock lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
    try {
      if (lock != null) {
        // Because the lock is not reference counted, the single release in finally frees it.
        lock.setReferenceCounted(false);
        try {
          // If acquire is unsupported, the download continues without the lock.
          lock.acquire();
        } catch (UnsupportedOperationException ex) {
          ex.printStackTrace();
        }
      }

      String toPath = destFile.getAbsolutePath();
      Intent broadcast = new Intent();
      broadcast.setAction(FileDownloader.BROADCAST_DOWNLOADING);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      if (intent != null) {
        broadcast.putExtras(intent.getExtras());
      }
      broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
      broadcast.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
      broadcastManager.sendBroadcast(broadcast);

      // The request intent is copied for the listener's progress broadcasts.
      listener = new DownloadProgressListener(fromUri, new Intent(intent));
      FileTransfer.download(fromUri, destFile, acceptHeader, unacceptableMimeTypes, listener);
    } catch (IOException ex) {
      ex.printStackTrace();
      result = null;
      // The error broadcast carries the exception's message.
      sendErrorBroadcast(fromUri, ex.getMessage(), intent);
    } finally {
      // The lock is released on every exit, including after an exception.
      if (lock != null && lock.isHeld()) {
        lock.release();
      }
    }
    return result;
  }

  private void sendCancelledBroadcast(String fromUri, Intent intent) {
    Intent broadcast = new Intent();
    broadcast.setAction(FileDownloader.BROADCAST_CANCELLED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null) {
      broadcast.putExtras(intent.getExtras());
    }
    broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
    broadcastManager.sendBroadcast(broadcast);
  }

  private void sendErrorBroadcast(String fromUri, String message, Intent intent) {
    Intent broadcast = new Intent();
    broadcast.setAction(FileDownloader.BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null) {
      broadcast.putExtras(intent.getExtras());
    }
    broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
    broadcast.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, message);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Keeps its own cancel flag, which is separate from the service's flag and is checked on every
   * progress report.
   */
  final class DownloadProgressListener implements FileTransfer.TransferListener {
    private String fromUri;
    private Intent intent;
    private long totalBytes;
    volatile boolean cancelled;

    DownloadProgressListener(String fromUri, Intent intent) {
      this.fromUri = fromUri;
      this.intent = intent;
    }

    @Override
    public final int getUpdateThreshold() {
      // For a 100 MB total, 5% is 5,242,880 bytes. For a 10 MB total, 524,288 is below 2,097,152,
      // so 2 MB is used, as it also is when the total is 0.
      return Math.max((int)(totalBytes * 0.05d), 2048 * 1024); // 5% of the total, at least 2 MB
    }

    @Override
    public final void setTotalBytes(long totalBytes) {
      this.totalBytes = totalBytes;
    }

    @Override
    public final boolean onProgress(long progressBytes) {
      // Once cancelled, no more progress is broadcast, and true is returned to the transfer.
      if (!cancelled) {
        FileDownloader.this.sendProgressBroadcast(fromUri, progressBytes, totalBytes, intent);
      }
      return cancelled;
    }
  }

  /**
   * Like the other broadcasts, this copies the request's extras and then sets the URI and byte
   * counts over them.
   */
  private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent intent) {
    Intent broadcast = new Intent();
    broadcast.setAction(FileDownloader.BROADCAST_PROGRESS);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null) {
      broadcast.putExtras(intent.getExtras());
    }
    broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
    broadcast.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progressBytes);
    broadcast.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
    broadcastManager.sendBroadcast(broadcast);
  }
}
