/*
 * Sets up the application: it installs multidex, keeps the application context and resources in
 * static fields, runs the app and ad initializers, and tracks whether any activity is visible. A
 * lifecycle callback counts started activities. When the count moves from 0 to 1 or from 1 to 0,
 * it notifies the static foregroundListener, which onCreate points at handleForegroundChange so
 * that BackgroundController learns of each transition.
 */
package com.mivorio.dev542547.app872069;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.google.ads.consent.ConsentForm;

public class MivorioApplication extends AirBopApplication {

    private final String nullValue = "null";

    /**
     * Assigned in onCreate, so getAppContext returns null before then.
     */
    private static Context appContext;

    public interface ForegroundListener {
        void onForegroundChanged(boolean foreground);
    }

    /**
     * Incremented on each start and decremented on each stop, so it equals the number of
     * activities started but not yet stopped.
     */
    public int startedActivityCount = 0;
    public static ForegroundListener foregroundListener;

    ConsentForm consentForm;
    boolean personalizedAds;

    public static Context getAppContext() {
        return appContext;
    }

    private static Resources resources;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        //enable multiDex support
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

                    @Override
                    public void onActivityStarted(Activity activity) {
                        startedActivityCount++;
                        // Only the first started activity signals a move to the foreground; later
                        // starts only raise the count.
                        if (startedActivityCount == 1 && foregroundListener != null) {
                            foregroundListener.onForegroundChanged(true);
                        }
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {}

                    @Override
                    public void onActivityPaused(Activity activity) {}

                    @Override
                    public void onActivityStopped(Activity activity) {
                        startedActivityCount--;
                        // Only the last stop signals the background, so switching between two
                        // activities does not notify, since the next start comes before the
                        // previous stop.
                        if (startedActivityCount == 0 && foregroundListener != null) {
                            foregroundListener.onForegroundChanged(false);
                        }
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

                    @Override
                    public void onActivityDestroyed(Activity activity) {}
                }
        );
        foregroundListener = MivorioApplication::handleForegroundChange;

        resources = getResources();
        // appContext is read by handleForegroundChange on every background transition.
        appContext = getApplicationContext();

        AppInitializer.initialize();

        AdLoader.initialize(this);
    }

    /**
     * Routes true to BackgroundController.onForeground and false to onBackground, passing the
     * stored application context.
     */
    static void handleForegroundChange(boolean foreground) {
        if (foreground) {
            BackgroundController.onForeground();
        }
        else {
            BackgroundController.onBackground(MivorioApplication.getAppContext());
        }
    }
}
