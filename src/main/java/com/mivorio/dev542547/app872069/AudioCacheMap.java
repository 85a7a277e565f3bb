/*
 * Size-bounded, least-recently-used index from URL to CacheItem, serialized to disk by the saver
 * services. Every mutation runs in two phases. First the LinkedHashMap is updated under the
 * object's lock, where trim moves overflow entries onto the transient evicted list. Then
 * deleteEvicted takes that list, outside the lock, and deletes the entries' files. Getters hand
 * out copies, so no caller ever holds a CacheItem the map is still using.
 */
package com.mivorio.dev542547.app872069;

import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The cache index: URL to CacheItem, holding at most capacity entries. Past the capacity the
 * least recently used entry is dropped, its file deleted and the deletion reported through
 * deleteCallback. Every state change is reported through statusCallback. All members may be
 * called from any thread; the callbacks run on the calling thread, outside the map's lock.
 * The files live in one directory under the app's files directory, and an entry keeps its
 * file's bare name.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * key is the evicted entry's URL; success is the result of File.delete.
     */
    public interface FileDeletedCallback {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Capacity 0: any entry a setter creates is evicted again by the same call, and there is no
     * delete callback.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Seeded with the current time so names from one process run are unlikely to repeat an earlier
     * run's. incrementAndGet gives every createPath call a distinct number within the process.
     */
    private static final AtomicLong sequence = new AtomicLong(System.currentTimeMillis());

    /**
     * transient: callbacks are not saved with the index and are null after deserialization until
     * reassigned.
     */
    public transient BlinkTask.StatusCallback statusCallback;
    public transient FileDeletedCallback deleteCallback;

    private final int capacity;
    /**
     * The true flag selects access order, so iteration runs from least to most recently used. Both
     * get and put count as an access, and trim removes from the front.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Entries trim has removed but whose files are not yet deleted; deleteEvicted swaps it for
     * null under the lock.
     */
    private transient List<Map.Entry<String, CacheItem>> evicted;

    /**
     * capacity is the maximum number of entries; statusCallback starts null and is assigned
     * directly.
     */
    public AudioCacheMap(int capacity, FileDeletedCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Computed on every call from the application context, so it never enters the serialized form;
     * nothing here creates the directory.
     */
    public String getDirectory() {
        return new File(MivorioApplication.getAppContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * A path in the cache directory that no file and no earlier call has taken.
     */
    public String createPath(String url) {
        // For example, a URL ending in /track.mp3 with the sequence at 1000 gives the name
        // 1001-track.mp3 in the cache directory.
        String name = URLUtil.guessFileName(url, null, null);
        File file;
        do {
            file = new File(getDirectory(), sequence.incrementAndGet() + "-" + name);
        } while (file.exists());
        return file.getAbsolutePath();
    }

    /**
     * containsKey, unlike get, does not count as an access, so this leaves the LRU order
     * unchanged.
     */
    public synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.cached;
    }

    public synchronized CacheItem.CacheState getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * A copy of the entry, or an empty item when there is none.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // A miss returns CacheItem.empty() and does not create an entry.
        return item != null ? copyOf(item) : CacheItem.empty();
    }

    /**
     * The full path of the entry's file, or "" when it has none.
     */
    public synchronized String getPath(String url) {
        CacheItem item = items.get(url);
        // Both a missing entry and one with no file yet give an empty string, which callers test
        // with length() > 0.
        if (item == null || item.fileName == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getAbsolutePath();
    }

    /**
     * Where FileTransfer writes the entry's file while it downloads.
     */
    public String getTempPath(String url) {
        String path = getPath(url);
        // For example, file 1001-track.mp3 gives that file's full path plus TEMP_SUFFIX; no file
        // gives an empty string, not a bare suffix.
        return path.length() > 0 ? path + FileTransfer.TEMP_SUFFIX : "";
    }

    public void setPath(String url, String path) {
        synchronized (this) {
            // Only the bare name is kept; a path in another folder is later resolved inside
            // getDirectory().
            entry(url).fileName = new File(path).getName();
        }
        // Each setter ends with deleteEvicted, because entry() may have trimmed an older entry
        // when it created this one.
        deleteEvicted();
    }

    public void setCached(String url, boolean cached) {
        synchronized (this) {
            entry(url).cached = cached;
        }
        deleteEvicted();
    }

    public void setProgress(String url, int progress) {
        synchronized (this) {
            entry(url).progress = progress;
        }
        deleteEvicted();
    }

    public void setStatus(String url, CacheItem.CacheState state) {
        // -1 leaves the stored progress untouched.
        setProgressAndStatus(url, -1, state);
    }

    /**
     * A negative progress leaves the entry's progress as it is.
     */
    public void setProgressAndStatus(String url, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = entry(url);
            // For example, setProgressAndStatus(url, 100, DOWNLOADED) sets both fields; a later
            // setStatus passes -1 and keeps the 100.
            if (progress >= 0) {
                item.progress = progress;
            }
            item.state = state;
        }
        deleteEvicted();
        // Reading the field once into a local means a reassignment between the null test and the
        // call cannot cause a NullPointerException.
        BlinkTask.StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(url, state);
        }
    }

    /**
     * Copies the other map's entries into this one; they replace entries with the same URL.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> copies = new ArrayList<>();
        // Copies are taken under the other map's lock only, and inserted under this map's lock
        // only. The two locks are never held together, so two maps merging into each other cannot
        // deadlock.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                copies.add(new java.util.AbstractMap.SimpleEntry<>(e.getKey(), copyOf(e.getValue())));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copies) {
                // put on an existing key replaces the value and moves it to the most recent end,
                // so merged entries end up newest, in other's order.
                items.put(e.getKey(), e.getValue());
            }
            // One trim after all puts. For example, capacity 3 with 2 entries here and 3 new ones
            // merged keeps the merged three and evicts both old entries.
            trim();
        }
        deleteEvicted();
    }

    // Called with the lock held.
    private CacheItem entry(String url) {
        // get also marks the entry as most recently used, so an entry being updated is the last
        // one trim would drop.
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
            // The new entry sits at the most recent end, so trim evicts it only when the capacity
            // is 0.
            trim();
        }
        return item;
    }

    // Called with the lock held: drops the least recently used entries past the capacity.
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Removal goes through the iterator, which LinkedHashMap allows during iteration. For
        // example, capacity 2 with 3 entries removes only the least recently used one.
        while (items.size() > capacity && it.hasNext()) {
            if (evicted == null) {
                evicted = new ArrayList<>();
            }
            evicted.add(it.next());
            it.remove();
        }
    }

    private void deleteEvicted() {
        List<Map.Entry<String, CacheItem>> dropped;
        synchronized (this) {
            if (evicted == null || evicted.isEmpty()) {
                return;
            }
            // Taking the list and nulling the field under the lock means each evicted entry is
            // handled by exactly one caller, even when several threads finish setters at once.
            dropped = evicted;
            evicted = null;
        }
        for (Map.Entry<String, CacheItem> e : dropped) {
            String fileName = e.getValue().fileName;
            File file = new File(getDirectory(), fileName != null ? fileName : "");
            // Entries without a file name, and files already gone, are skipped silently. The
            // callback fires only when a delete was attempted, with success false if it failed.
            if (fileName != null && fileName.length() > 0 && file.exists()) {
                boolean success = file.delete();
                FileDeletedCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onFileDeleted(e.getKey(), file.getAbsolutePath(), success);
                }
            }
        }
    }

    /**
     * Copies cached, fileName, state and progress; any other CacheItem field is not carried into
     * copies or merges.
     */
    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.cached = item.cached;
        copy.fileName = item.fileName;
        copy.state = item.state;
        copy.progress = item.progress;
        return copy;
    }

    /**
     * synchronized so the saved map and capacity form one snapshot while other threads call
     * setters; defaultWriteObject skips the transient fields.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
