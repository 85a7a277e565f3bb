/*
 * Reads the application's label resource id from its ApplicationInfo; getAppName then turns that
 * id, or any other string id, into text.
 */
package com.mivorio.dev542547.app872069;

import android.content.Context;

/**
 * The app's name, for the share text.
 */
public final class AppInfo {

    private AppInfo() {}

    /**
     * The string resource of the application's label.
     */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameId) {
        return context.getString(appNameId);
    }
}
