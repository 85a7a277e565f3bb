/*
 * Static helpers over a SharedPreferences set once by initialize; the storage check works from the
 * application context and the cache directory path.
 */
package com.mivorio.dev542547.app872069;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import java.io.File;

/**
 * The track cache's settings. Caching and the restart of queued downloads are on unless the app's
 * default preferences turn them off (keys "caching_enabled" and "queueing_enabled"); storage is
 * ready when the cache directory exists or can be made.
 */
final class CacheSettings {

    private static SharedPreferences preferences;

    private CacheSettings() {}

    static void initialize(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    static boolean isStorageReady() {
        if (MivorioApplication.getAppContext() == null) {
            return false;
        }
        File directory = new File(AudioCacheMap.EMPTY.getDirectory());
        // mkdirs returns false when the directory already exists, so isDirectory is checked first;
        // a failed mkdirs reports not ready.
        return directory.isDirectory() || directory.mkdirs();
    }

    static boolean isCachingEnabled() {
        // Before initialize runs, preferences is null and both flags read as on, matching the
        // preference defaults.
        return preferences == null || preferences.getBoolean("caching_enabled", true);
    }

    static boolean isQueueingEnabled() {
        return preferences == null || preferences.getBoolean("queueing_enabled", true);
    }
}
