/*
 * Runs each screen's playlist manager, an IntentService found by name, once per parameter row of
 * screen, playlist id and expected titles. Tests call onHandleIntent directly on the test thread,
 * idle the main looper so local broadcasts arrive, and return what was sent. The current playlist
 * and the status are static on the manager class and are read and set by reflection. The tests
 * cover a missing file, expand-then-save, save, fresh and stale loads, a corrupt file, and a
 * cancelled expand.
 */
package com.mivorio.dev542547.app872069;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import stubs.server.StubServer;

/** Each screen's playlist manager, driven by the intents its screen sends. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PACKAGE = "com.mivorio.dev542547.app872069.";
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    /**
     * One day in milliseconds, used both as the LOAD max age and to age the saved file beyond it.
     */
    private static final long DAY = 86400000L;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Two screens expand to these four titles; the first screen expands to six.
        String[] arrays = {"Tone A", "Tone B", "Stub Radio", "Remote Tone"};
        return Arrays.asList(
                new Object[] {"Audio446929", "Audio446929/playlist_1",
                        new String[] {"Tone A", "Tone B", "Stub Radio", "Remote Tone", "Chime", "Bell"}},
                new Object[] {"Audio447239", "Audio447239/playlist_0", arrays},
                new Object[] {"Audio447474", "Audio447474/playlist_2", arrays});
    }

    @ParameterizedRobolectricTestRunner.Parameter(0)
    public String screen;
    @ParameterizedRobolectricTestRunner.Parameter(1)
    public String playlistId;
    @ParameterizedRobolectricTestRunner.Parameter(2)
    public String[] expandedTitles;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Class<? extends IntentService> manager;
    private IntentService service;
    private String file;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        StubServer.start();
        // Each screen has its own manager class, named from the package, the screen and
        // _PlaylistManager.
        manager = (Class<? extends IntentService>) Class.forName(PACKAGE + screen + "_PlaylistManager");
        // Only created, never started, so intents run only when handle calls onHandleIntent.
        service = Robolectric.buildIntentService(manager).create().get();
        file = screen + "_playlist.json";
        IntentFilter filter = new IntentFilter();
        // Every broadcast the tests check is registered, so handle returns them all in the order
        // sent.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(broadcast(name));
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void loadOfMissingFileIsNotLoaded() {
        assertBroadcast(handle(load()), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
    }

    @Test
    public void expandedListIsSavedThenLoadedFreshUntilOld() throws Exception {
        setCurrent(template());
        List<Intent> sent = handle(expand());
        assertEquals(broadcast("PLAYLIST_EXPANDED"), sent.get(0).getAction());
        assertEquals(broadcast("PLAYLIST_SAVED"), sent.get(1).getAction());
        Playlist expanded = current();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < expanded.size(); i++) {
            titles.add(expanded.getItem(i).title);
        }
        assertEquals(Arrays.asList(expandedTitles), titles);
        assertEquals(PACKAGE + screen, expanded.className);
        assertEquals(screen, expanded.folder);

        // Deleting the file written by the expand makes the next load depend on the file that SAVE
        // writes.
        app.deleteFile(file);
        assertEquals(broadcast("PLAYLIST_SAVED"), handle(intent("SAVE")).get(0).getAction());
        // With no current playlist, LOAD has to rebuild it from the file.
        setCurrent(null);
        assertEquals(broadcast("PLAYLIST_LOADED"), handle(load()).get(0).getAction());
        assertEquals(PlaylistStatus.FRESH, status());
        assertTrue(current().matches(expanded));

        // The file is now 2 days old against a 1-day max age, so the load must report STALE.
        assertTrue(app.getFileStreamPath(file).setLastModified(System.currentTimeMillis() - 2 * DAY));
        assertBroadcast(handle(load()), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

        // A lone brace is not valid JSON, and loading it must report ERROR_LOADING.
        try (FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write("{".getBytes("UTF-8"));
        }
        assertBroadcast(handle(load()), "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void cancelledExpandEndsCancelled() {
        Playlist template = template();
        setCurrent(template);
        // CANCEL goes through onStartCommand, not handle. The expand that follows still ends
        // cancelled, so the flag it sets lasts until that expand runs.
        service.onStartCommand(intent("CANCEL"), 0, 1);
        assertBroadcast(handle(expand()), "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // A cancelled expand leaves the very template object as the current playlist.
        assertSame(template, current());
    }

    private void assertBroadcast(List<Intent> sent, String name, PlaylistStatus status) {
        assertEquals(1, sent.size());
        assertEquals(broadcast(name), sent.get(0).getAction());
        // The status travels as the enum constant's name in the STATUS extra.
        assertEquals(status.name(), sent.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    /** Runs the intent as the manager's worker would and returns the broadcasts it sent. */
    private List<Intent> handle(Intent intent) {
        broadcasts.clear();
        // Reflection is needed because onHandleIntent is protected, and the call runs
        // synchronously on the test thread.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        shadowOf(Looper.getMainLooper()).idle();
        // A copy is returned because the next handle clears the shared list.
        return new ArrayList<>(broadcasts);
    }

    private String broadcast(String name) {
        return PACKAGE + screen + ".PlaylistManager.broadcast." + name;
    }

    private Intent intent(String action) {
        // An explicit intent aimed at this screen's manager class, carrying the screen's file
        // name.
        Intent intent = new Intent(PACKAGE + screen + ".PlaylistManager.action." + action, null, app, manager);
        intent.putExtra(EXTRA + "FILENAME", file);
        return intent;
    }

    private Intent load() {
        return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
    }

    private Intent expand() {
        String[] kinds = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        String[] arrays = {"files", "titles", "descriptions", "types"};
        Intent intent = intent("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        for (int i = 0; i < kinds.length; i++) {
            // Each resource id comes from an array named after the screen, such as the screen name
            // followed by _track_titles.
            intent.putExtra(EXTRA + kinds[i] + "_RES_ID",
                    app.getResources().getIdentifier(screen + "_track_" + arrays[i], "array", app.getPackageName()));
        }
        return intent;
    }

    /** The empty list each screen hands the manager before an expand. */
    private Playlist template() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = playlistId;
        builder.sourceType = Playlist.SourceType.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = PACKAGE + screen;
        return builder.build();
    }

    private Playlist current() {
        return ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
    }

    private void setCurrent(Playlist playlist) {
        ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist", ClassParameter.from(Playlist.class, playlist));
    }

    private PlaylistStatus status() {
        // readStatus takes a ContextWrapper, which the application is.
        return ReflectionHelpers.callStaticMethod(manager, "readStatus", ClassParameter.from(ContextWrapper.class, app));
    }
}
