/*
 * Drives one screen's row context menu against the StubServer on localhost:8765 and checks what
 * the cache service does: download, download-and-play, cancel, delete, restart of the playing
 * track, error answers, and an index that outlives a restart of the services. The menu entry is
 * chosen by number, and then ServiceHost is pumped until the service reaches the expected state.
 * Broadcasts are observed through a receiver that launchAt registers for ERROR and SAVED, and
 * received filters them. Before each test, the static cache maps are dropped so that no cached
 * entry carries over from an earlier test.
 */
package com.mivorio.dev542547.app872069;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The cache entries of a row's context menu (groups 11-19) on the row of the remote track. */
public class CacheScreenTest extends ScreenDriver {
    /**
     * Prefix shared by the cache service's action names and extra keys, as built in received and
     * launchAt.
     */
    static final String P = "com.mivorio.dev542547.app872069.";
    static final String TRACK = "http://localhost:8765/track.wav";
    /**
     * Every cache menu entry is chosen on this row, and its cached mark is read from it, except in
     * the restart test, which uses row 0.
     */
    static final int ROW = 3;

    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test and is
     * never cleared within one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    public CacheScreenTest(String screen) {
        super(screen);
    }

    @After
    public void stopReceiving() {
        // LocalBroadcastManager keeps one instance for the application, so this removes the same
        // registration that launchAt made through the activity, and a finished test's receiver
        // stops collecting.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
    }

    /** Drops the cache maps the static registry keeps across tests, as when the process ends. */
    @Before
    public void endProcess() {
        // Passing null removes the map held under each name: the shared file and this screen's own
        // file. The restart test calls this between runs, so its second service cannot reuse the
        // index that is still in memory.
        for (String name : new String[] {"audio_cache.dat", screen + "_cache.dat"}) {
            AudioCacheService.putCacheMap(name, null);
        }
    }

    /** The cache service's broadcasts of an action, for one URL or any. */
    List<Intent> received(String action, String url) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : broadcasts) {
            // The action must match exactly; a null url accepts a broadcast for any FILE extra,
            // and a url with no FILE extra never matches.
            if (i.getAction().equals(P + "AudioCache.broadcast." + action)
                    && (url == null || url.equals(i.getStringExtra(P + "extra.FILE")))) {
                found.add(i);
            }
        }
        return found;
    }

    AudioCacheService cache() {
        return ServiceHost.service(AudioCacheService.class);
    }

    boolean rowMarkedCached() throws Exception {
        return row(ROW).findViewById(R.id.row_cached).getVisibility() == View.VISIBLE;
    }

    /** Launches the screen, its row pointed at url, and records the cache service's broadcasts. */
    void launchAt(String url) throws Exception {
        launch(null);
        pointRowAt(url);
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.ERROR");
        filter.addAction(P + "AudioCache.broadcast.SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Unregistering first means a repeated launchAt cannot register the receiver twice, which
        // would record each broadcast twice and break the size() == 1 checks.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
    }

    /** The test's way to other answers of the stub server; the app's arrays name the track. */
    void pointRowAt(String url) {
        // The item is changed in place after launch, so the row keeps its title and icon while a
        // later fetch goes to url.
        RecyclerView list = activity.findViewById(R.id.recycler);
        ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(ROW)).uri = url;
    }

    void download() throws Exception {
        // Entry 12 starts a plain download; pumpUntil returns false if the track is not cached in
        // time, and the assertion catches that.
        assertTrue(chooseFromRowMenu(ROW, 12));
        assertTrue(ServiceHost.pumpUntil(() -> cache().isCached(TRACK)));
    }

    @Test
    public void downloadFetchesTheTrackAndMarksTheRow() throws Exception {
        launchAt(TRACK);
        assertFalse(rowMarkedCached());
        download();
        // The download ran as a foreground service under the download notification's id.
        assertEquals(R.id.audio_download_notification, shadowOf(cache()).getLastForegroundNotificationId());
        // Foreground mode must end once the download is done.
        assertTrue(ServiceHost.pumpUntil(() -> shadowOf(cache()).isForegroundStopped()));
        // Equal lengths show that the whole served file was written to the cache path.
        assertEquals(new File("stubs/www/track.wav").length(), new File(cache().getItemPath(TRACK)).length());
        assertTrue(rowMarkedCached());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileWhenDone() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // Records every data source the player is given, so the last one shows where playback
        // actually started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);
        });
        launchAt(TRACK);
        // Entry 11 downloads and then plays.
        assertTrue(chooseFromRowMenu(ROW, 11));
        AudioService audio = ServiceHost.service(AudioService.class);
        assertTrue(ServiceHost.pumpUntil(audio::isPlaying));
        assertTrue(cache().isCached(TRACK));
        assertEquals(TRACK, audio.getCurrentItem().uri);
        // The player was last given the cached file's path, not the remote URL.
        assertEquals(DataSource.toDataSource(cache().getItemPath(TRACK)), played.get(played.size() - 1));
    }

    @Test
    public void cancelStopsASlowDownload() throws Exception {
        // The server is asked for a slow answer so that the download stays in DOWNLOADING long
        // enough for the cancel entry (13) to reach it.
        String slow = TRACK + "?slow";
        launchAt(slow);
        assertTrue(chooseFromRowMenu(ROW, 12));
        assertTrue(ServiceHost.pumpUntil(() -> cache().getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING));
        assertNotNull(shadowOf(cache()).getLastForegroundNotification());
        assertTrue(chooseFromRowMenu(ROW, 13));
        assertTrue(ServiceHost.pumpUntil(() -> cache().getCacheItem(slow).state == CacheItem.CacheState.CANCELLED));
        assertFalse(cache().isCached(slow));
        // Cancelling leaves neither an index entry nor a partial file behind.
        assertFalse(new File(cache().getItemPath(slow)).exists());
        assertFalse(rowMarkedCached());
    }

    @Test
    public void deleteRemovesTheFileAndTheMark() throws Exception {
        launchAt(TRACK);
        download();
        // The path is read before deletion so that the file check afterwards looks where the
        // download wrote.
        String path = cache().getItemPath(TRACK);
        assertTrue(chooseFromRowMenu(ROW, 19));
        assertTrue(ServiceHost.pumpUntil(() -> !cache().isCached(TRACK)));
        assertFalse(new File(path).exists());
        assertFalse(rowMarkedCached());
    }

    @Test
    public void restartSeeksTheCurrentTrackToTheBeginning() throws Exception {
        launchAt(TRACK);
        // Row 0 starts playback; pump lets the audio service pick up the request before it is
        // looked up.
        row(0).performClick();
        ServiceHost.pump();
        AudioService audio = ServiceHost.service(AudioService.class);
        // Advancing the main looper's clock by 1000 ms puts the position at 1000 or more, so the
        // reset to 0 by entry 18 is visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(audio.getCurrentPosition() >= 1000);
        assertTrue(chooseFromRowMenu(0, 18));
        assertEquals(0, audio.getCurrentPosition());
        assertTrue(audio.isPlaying());
    }

    @Test
    public void notFoundAndHtmlAnswersEndInTheErrorBroadcast() throws Exception {
        launchAt(TRACK);
        // Each pair is a URL and text that the error message must contain: a 404 status, and a
        // text/html answer where audio was expected.
        String[][] answers = {{"http://localhost:8765/missing.wav", "404"}, {"http://localhost:8765/track.html", "text/html"}};
        for (String[] answer : answers) {
            String url = answer[0];
            pointRowAt(url);
            assertTrue(chooseFromRowMenu(ROW, 12));
            // The URLs differ, so exactly one ERROR broadcast per URL is expected even though the
            // list accumulates across the loop.
            assertTrue(ServiceHost.pumpUntil(() -> received("ERROR", url).size() == 1));
            assertTrue(received("ERROR", url).get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains(answer[1]));
            assertEquals(CacheItem.CacheState.ERROR, cache().getCacheItem(url).state);
            assertFalse(cache().isCached(url));
            assertFalse(rowMarkedCached());
        }
    }

    @Test
    public void theCacheIndexSurvivesARestartOfTheServices() throws Exception {
        launchAt(TRACK);
        download();
        // Waits for SAVED so that the index is on disk before everything is torn down; without it,
        // the restart could find nothing.
        assertTrue(ServiceHost.pumpUntil(() -> !received("SAVED", null).isEmpty()));
        // Destroying the activity and services, dropping the maps and rebinding stands in for the
        // process ending and starting again.
        controller.pause().stop().destroy();
        ServiceHost.destroyAll();
        endProcess();
        ServiceHost.bindServices();

        // The row is not repointed here, since the app's arrays already give it TRACK, so the
        // cached mark must come from the reloaded index.
        launch(null);
        assertTrue(ServiceHost.pumpUntil(() -> cache().isCached(TRACK)));
        assertTrue(new File(cache().getItemPath(TRACK)).exists());
        assertTrue(rowMarkedCached());
    }
}
