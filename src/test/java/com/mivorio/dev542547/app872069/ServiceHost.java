/*
 * Keeps one ServiceController per service class name in a static map shared by every test.
 * service() creates a service on first request and returns that same instance until reset or
 * destroyAll clears the map. bindServices must run after reset and before a screen launches, so
 * the screens' binds get the binders of those instances. pump and pumpUntil advance the queued
 * service starts and main-looper work that the tests wait on.
 */
package com.mivorio.dev542547.app872069;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the part of Android's service host under Robolectric, which records bind and start calls
 * but runs no service: the screens' binds reach the real AudioService and AudioCacheService, and
 * every started intent (startService, startForegroundService, PendingIntent) is handed to the
 * real service's onStartCommand. The screens bind AudioService with its START action and
 * AudioCacheService with no action: such entries are their binds. Every other intent is handed on
 * (AudioCacheService starts its downloader and index services with no action).
 */
final class ServiceHost {
    /**
     * Keyed by class name, and static, so it persists across tests until cleared.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    private ServiceHost() {}

    static void reset() {
        services.clear();
    }

    /** Destroys the services started so far, as when the process ends, and forgets them. */
    static void destroyAll() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    @SuppressWarnings("unchecked")
    static <S extends Service> S service(Class<S> cls) {
        // computeIfAbsent creates the service and runs onCreate once. Later calls, including
        // pump's, reuse that instance.
        return (S) services.computeIfAbsent(cls.getName(), name -> Robolectric.buildService(cls).create()).get();
    }

    /** Makes the screens' bind intents reach the real services. */
    static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService audio = service(AudioService.class);
        ComponentName audioName = new ComponentName(app, AudioService.class);
        // The START and PLAY intents both resolve to the one AudioService instance, with
        // onBind(null) called once for each action.
        for (String action : new String[] {"START", "PLAY"}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.mivorio.dev542547.app872069.audio.action." + action, null, app, AudioService.class),
                    audioName, audio.onBind(null));
        }
        // AudioCacheService is matched by its intent with no action, the form its binds take.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(null));
    }

    /** Hands every started intent to its service and runs the main looper, until none is left. */
    @SuppressWarnings("unchecked")
    static void pump() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Runs the looper first so intents started by posted work are queued before the loop reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // A null action counts as a bind only for AudioCacheService, and an action counts only
            // when it ends in .audio.action.START. For example, a downloader intent with no action
            // is started.
            if (intent.getAction() == null ? cls == AudioCacheService.class : intent.getAction().endsWith(".audio.action.START")) {
                continue; // a bind, which Robolectric lists with the started intents
            }
            service(cls);
            // Every intent is delivered with flags 0 and startId 1.
            services.get(cls.getName()).withIntent(intent).startCommand(0, 1);
            // Idled after each delivery so intents this one started join the same loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Pumps until the condition holds, for work that runs on the services' worker threads. */
    static boolean pumpUntil(java.util.function.BooleanSupplier condition) throws Exception {
        // At most 200 rounds with a 25 ms sleep each, about 5 s plus pumping time, before
        // returning the condition's last value.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            pump();
            Thread.sleep(25);
        }
        return condition.getAsBoolean();
    }
}
