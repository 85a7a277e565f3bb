/*
 * One static volatile flag, set by onForeground, cleared by onBackground and read by isForeground;
 * it starts false, and volatile makes each write visible on every thread.
 */
package com.mivorio.dev542547.app872069;

import android.content.Context;

/**
 * Keeps whether the app is in the foreground, as MivorioApplication reports it.
 */
public final class BackgroundController {

    private static volatile boolean foreground;

    private BackgroundController() {}

    public static void onForeground() {
        foreground = true;
    }

    public static void onBackground(Context context) {
        foreground = false;
    }

    public static boolean isForeground() {
        return foreground;
    }
}
