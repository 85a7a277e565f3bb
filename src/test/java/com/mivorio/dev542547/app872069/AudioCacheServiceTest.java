/*
 * setUp starts the stub server, records every cache and cancel broadcast in broadcasts, and
 * creates the cache service without starting it. Tests queue intents with app.startService and
 * then call run() until a condition holds. run() delivers each queued intent to its service, keeps
 * AudioService intents in played, and idles the main looper. restart() clears the in-memory index
 * before reloading it from file.
 */
package com.mivorio.dev542547.app872069;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/**
 * Drives AudioCacheService as the screens do, against the local stub server. Robolectric only
 * records started services, so run() hands each started intent to its service.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name; those names are built by appending to it.
     */
    private static final String P = "com.mivorio.dev542547.app872069.";
    private static final String TRACK = "http://localhost:8765/track.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Never cleared within a test, so count() results add up across all of a test's steps.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * AudioService intents that run() keeps instead of starting that service, such as a fired
     * autoplay PendingIntent.
     */
    private final List<Intent> played = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;
    /**
     * Built on the first FileDownloader intent and then reused, so a cancel reaches the instance
     * that is doing the download.
     */
    private ServiceController<FileDownloader> downloader;
    private AudioCacheService acs;
    private int startId;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_CANCELLED);
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // Every category on an intent must also be in the filter, so broadcasts that carry the
        // default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only created here; every command reaches the service through run().
        controller = Robolectric.buildService(AudioCacheService.class).create();
        acs = controller.get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Either controller may be missing, if setUp failed or if no download was started.
        if (controller != null) {
            controller.destroy();
        }
        if (downloader != null) {
            downloader.destroy();
        }
    }

    @Test
    public void downloadFetchesTrackIntoCacheWhileNotificationShows() throws Exception {
        app.startService(cacheIntent("DOWNLOAD", TRACK));
        // The notification is checked while the download is still running, before the test waits
        // for the cached state.
        run(() -> shadowOf(acs).getLastForegroundNotification() != null);
        assertFalse(shadowOf(acs).isForegroundStopped());

        run(() -> acs.isCached(TRACK));
        CacheItem item = acs.getCacheItem(TRACK);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/track.wav").toPath()),
                Files.readAllBytes(new File(acs.getFilePath(item.fileName)).toPath()));
        assertTrue(shadowOf(acs).isForegroundStopped());
        assertEquals(1, count("AudioCache.broadcast.DOWNLOADED", TRACK));
    }

    @Test
    public void downloadAndPlayPlaysWhenDoneAndAtOnceWhenCached() throws Exception {
        // The autoplay intent targets AudioService, so run() stores it in played when the cache
        // fires it.
        PendingIntent play = PendingIntent.getService(app, 0,
                new Intent(P + "audio.action.PLAY").setClass(app, AudioService.class), 0);
        app.startService(cacheIntent("DOWNLOAD", TRACK)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
        run(() -> played.size() == 1);
        assertTrue(acs.isCached(TRACK));
        assertEquals(P + "audio.action.PLAY", played.get(0).getAction());

        assertTrue(acs.enqueueDownload(TRACK, false, true, play));
        run(() -> played.size() == 2);
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void cancelStopsRunningAndQueuedDownloads() throws Exception {
        // The query strings make two separate cache entries from the same file. The stub serves
        // the ?slow one slowly.
        String slow = TRACK + "?slow";
        String queued = TRACK + "?queued";
        app.startService(cacheIntent("DOWNLOAD", slow));
        app.startService(cacheIntent("DOWNLOAD", queued));
        // Waiting until slow is downloading makes the cancel interrupt a transfer that is in
        // progress.
        run(() -> acs.getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING);

        long start = System.currentTimeMillis();
        // Both downloads are cancelled, queued first, and each must produce exactly one CANCELLED
        // broadcast.
        acs.cancelDownload(queued);
        acs.cancelDownload(slow);
        run(() -> count(FileDownloader.BROADCAST_CANCELLED, null) == 2 && shadowOf(acs).isForegroundStopped());
        // The whole slow transfer takes over 12 seconds.
        assertTrue(System.currentTimeMillis() - start < 5000);
        // Half a second more of pumping lets any late broadcast arrive before the counts are
        // checked.
        run(settled(500));
        assertEquals(2, count(FileDownloader.BROADCAST_CANCELLED, null));
        assertEquals(0, count("AudioCache.broadcast.ERROR", null));
        for (String url : new String[] {slow, queued}) {
            assertEquals(CacheItem.CacheState.CANCELLED, acs.getCacheItem(url).state);
            assertFalse(acs.isCached(url));
            assertFalse(new File(acs.getItemPath(url)).exists());
            assertFalse(new File(acs.getItemTempPath(url)).exists());
        }

        // A cancel with no extras stops whatever is running.
        app.startService(cacheIntent("DOWNLOAD", slow));
        run(() -> acs.getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        app.startService(new Intent(P + "FileDownloader.action.CANCEL").setClass(app, FileDownloader.class));
        // The count is two because the first CANCELLED for slow is still in broadcasts.
        run(() -> count(FileDownloader.BROADCAST_CANCELLED, slow) == 2 && shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFileAndMark() throws Exception {
        app.startService(cacheIntent("DOWNLOAD", TRACK));
        run(() -> acs.isCached(TRACK));
        String path = acs.getItemPath(TRACK);

        app.startService(cacheIntent("DELETE", TRACK));
        run(() -> count("AudioCache.broadcast.DELETED", TRACK) == 1);
        assertFalse(new File(path).exists());
        assertFalse(acs.isCached(TRACK));
    }

    @Test
    public void notFoundAndHtmlAnswersEndInErrorBroadcast() throws Exception {
        // Each case pairs a URL with text that its error message must contain: the stub answers
        // missing.wav with a 404 and track.html as text/html.
        String[][] cases = {{"http://localhost:8765/missing.wav", "404"}, {"http://localhost:8765/track.html", "text/html"}};
        for (String[] c : cases) {
            app.startService(cacheIntent("DOWNLOAD", c[0]));
            run(() -> count("AudioCache.broadcast.ERROR", c[0]) == 1);
            // Takes the newest broadcast to be the ERROR that ended the wait.
            Intent error = broadcasts.get(broadcasts.size() - 1);
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(c[1]));
            assertEquals(CacheItem.CacheState.ERROR, acs.getCacheItem(c[0]).state);
            assertFalse(acs.isCached(c[0]));
            assertFalse(new File(acs.getItemPath(c[0])).exists());
            assertTrue(shadowOf(acs).isForegroundStopped());
        }
    }

    @Test
    public void cacheIndexSurvivesServiceRestart() throws Exception {
        String name = "AudioCacheServiceTest_cache.dat";
        // A file used only by this test keeps its index apart from other tests.
        acs.switchToFile(name);
        app.startService(cacheIntent("DOWNLOAD", TRACK));
        run(() -> count("AudioCache.broadcast.SAVED", null) == 1);
        String path = acs.getItemPath(TRACK);

        restart(name);
        assertTrue(acs.isCached(TRACK));
        assertEquals(path, acs.getFilePath(acs.getCacheItem(TRACK).fileName));
        assertTrue(new File(path).exists());
    }

    @Test
    public void changeMadeWhileTheIndexIsSavingIsSavedOnDestroy() throws Exception {
        String name = "AudioCacheServiceTest_change.dat";
        acs.switchToFile(name);
        app.startService(cacheIntent("DOWNLOAD", TRACK));
        run(() -> acs.isCached(TRACK)); // and the index save is asked for
        // Taking the save intent here keeps run() from delivering it. The saver is started by
        // hand, so the test can act while the saver works.
        Intent save = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AudioCacheSaver.class, save).create().startCommand(0, ++startId);
        // The main looper stops being idle once the saver has posted to it.
        do {
            Thread.sleep(10); // until the index is written and its SAVED waits for the main thread
        } while (shadowOf(Looper.getMainLooper()).isIdle());
        // The track's file has gone from storage, and the user deletes the track.
        assertTrue(new File(acs.getItemPath(TRACK)).delete());
        assertTrue(acs.deleteCache(TRACK));
        // This SAVED belongs to the first save, whose index was written before the deletion.
        run(() -> count("AudioCache.broadcast.SAVED", null) == 1);

        // restart() destroys the service, and its last save must carry the deletion. If the
        // reloaded index still listed the track, the check below would fail.
        restart(name);
        assertFalse(acs.isCached(TRACK));
    }

    /** Destroys the service, runs its last index save, and starts it again on that index. */
    private void restart(String name) throws Exception {
        // Destroying the service asks for the final index save, which run() then delivers to its
        // service.
        controller.destroy();
        // run() checks this condition first on each pass, so it returns only after every queued
        // start has been handed on.
        run(() -> shadowOf(app).peekNextStartedService() == null);
        // Gives the save's own thread time to write the file.
        run(settled(300));
        AudioCacheService.putCacheMap(name, null); // as when the process ends
        controller = Robolectric.buildService(AudioCacheService.class).create();
        acs = controller.get();
        // Nothing is cached before switchToFile, so the check after loading proves the index was
        // read from the file.
        assertFalse(acs.isCached(TRACK));
        acs.switchToFile(name);
        // Counts are kept per test, so this expects restart() to be called only once in a test.
        run(() -> count("AudioCache.broadcast.LOADED", null) == 1);
    }

    private Intent cacheIntent(String action, String url) {
        return new Intent(P + "AudioCache.action." + action).setClass(app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url);
    }

    private int count(String action, String file) {
        int n = 0;
        for (Intent i : broadcasts) {
            // Cache broadcasts name their track in FROM_URI; a broadcast without that extra is
            // matched on FILE instead.
            String url = i.hasExtra(P + "extra.FROM_URI") ? i.getStringExtra(P + "extra.FROM_URI") : i.getStringExtra(P + "extra.FILE");
            // Matching on the end of the action lets callers leave off the package prefix, and a
            // full action still matches itself.
            if (i.getAction().endsWith(action) && (file == null || file.equals(url))) {
                n++;
            }
        }
        return n;
    }

    private static BooleanSupplier settled(long millis) {
        // The deadline is fixed when settled() is called, so run(settled(500)) keeps pumping for
        // 500 ms from that moment.
        long end = System.currentTimeMillis() + millis;
        return () -> System.currentTimeMillis() >= end;
    }

    /**
     * Hands started services their intents and idles the main looper until done, on real time:
     * the downloader and the index services work on their own threads.
     */
    @SuppressWarnings("unchecked")
    private void run(BooleanSupplier done) throws Exception {
        // A 20-second limit; a wait that never ends fails with the message timed out.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent started = shadowOf(app).getNextStartedService();
            // When no start is queued, pending main-thread work runs and the thread sleeps briefly
            // so other threads can progress.
            if (started == null) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            } else if (started.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                controller.withIntent(started).startCommand(0, ++startId);
            } else if (started.getComponent().getClassName().equals(FileDownloader.class.getName())) {
                if (downloader == null) {
                    downloader = Robolectric.buildService(FileDownloader.class).create();
                }
                downloader.withIntent(started).startCommand(0, ++startId);
            } else if (started.getComponent().getClassName().equals(AudioService.class.getName())) {
                played.add(started);
            } else {
                // Any other service, such as the index saver, gets a new instance for each intent.
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                Robolectric.buildService(type, started).create().startCommand(0, ++startId);
            }
        }
    }
}
