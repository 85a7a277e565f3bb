/*
 * Robolectric tests, driven through ScreenDriver, for the track info dialog reached by menu choice
 * 6 on a row's context menu. Overriding ShadowPausedAsyncTask's executor captures the lookup's
 * background work in lookups instead of running it. Each test can therefore check progress dialog
 * 3 while the work waits, then run it: normally it ends in info dialog 2, and when cancelled it
 * ends in neither. Live-stream tests get the stream's status page from StubServer, whose root one
 * test swaps for a temporary folder through the stubs.www property.
 */
package com.mivorio.dev542547.app872069;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Track info from a row's context menu. Robolectric's removeDialog forgets a managed dialog
 * without dismissing it, so a removed dialog shows as a null getDialogById.
 */
public class TrackInfoScreenTest extends ScreenDriver {
    /**
     * Row position of the live-stream track in the launched list; row 0 is the asset track Tone A.
     */
    private static final int LIVE_STREAM = 2;
    private static final String STREAM_DESCRIPTION = "A live stream from the local stub server.";

    /**
     * Alternate web root for StubServer, deleted after each test.
     */
    @Rule
    public TemporaryFolder www = new TemporaryFolder();
    private final List<Runnable> lookups = new ArrayList<>();

    public TrackInfoScreenTest(String screen) {
        super(screen);
    }

    /**
     * StubServer reads stubs.www on every request. Without clearing it, later tests would be
     * served from a temporary folder that no longer exists.
     */
    @After
    public void serveStubs() {
        System.clearProperty("stubs.www");
    }

    /** Chooses Track info on a row: dialog 3 shows while the lookup waits, then dialog 2. */
    private Dialog trackInfo(int position) throws Exception {
        // From here on, the AsyncTask's work is only collected. This is what lets the progress
        // dialog be checked while the lookup has not run.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        assertTrue(chooseFromRowMenu(position, 6));
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        assertNull(shadowOf(activity).getDialogById(2));
        // Each captured lookup runs on a fresh thread and is joined before the next one starts.
        // Its result is handled only by the ServiceHost.pump() that follows, as the dialog checks
        // after it show.
        for (Runnable lookup : lookups) {
            Thread thread = new Thread(lookup);
            thread.start();
            thread.join();
        }
        ServiceHost.pump();
        // The progress dialog must end up removed rather than just dismissed; as the class note
        // says, removal shows as null. The info dialog must then be showing.
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        return info;
    }

    /** A text view's text, or null when it is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsStatusFromItsPage() throws Exception {
        launch(null);
        Dialog info = trackInfo(LIVE_STREAM);
        // In the unreadable-page test below, the title is the bare Stub Radio. So the blank line
        // and "Stub Radio - Morning Tones" appear only when the status page can be read.
        assertEquals("Stub Radio\n\nStub Radio - Morning Tones", text(info, R.id.title_text));
        assertEquals("Status: online\nListeners: 3 of 5\nPeak listeners: 10\nMaximum listeners: 32\n"
                + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals(STREAM_DESCRIPTION, text(info, R.id.description_text));
    }

    @Test
    public void unreadableStatusPageStillShowsTitleAndDescription() throws Exception {
        launch(null);
        // Only stream/7.html exists under the temporary root. It holds the unreadable page, and
        // any other path requested from StubServer answers 404.
        File page = new File(www.newFolder("stream"), "7.html");
        Files.copy(Paths.get("stubs/www/badstream/7.html"), page.toPath());
        System.setProperty("stubs.www", www.getRoot().getPath());
        Dialog info = trackInfo(LIVE_STREAM);
        assertEquals("Stub Radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals(STREAM_DESCRIPTION, text(info, R.id.description_text));
    }

    @Test
    public void assetTrackShowsTitleAndDescription() throws Exception {
        launch(null);
        Dialog info = trackInfo(0);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("A short tone bundled with the app.", text(info, R.id.description_text));
    }

    @Test
    public void assetLookupRunningWhenTheDeviceTurnsEndsInTheTrackDetails() throws Exception {
        launch(null);
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        assertTrue(chooseFromRowMenu(0, 6));
        turn();
        // Android brings the progress dialog back while it recreates the screen, before a list that
        // loads in the background is there; Robolectric's dialogs skip that step.
        Dialog progress = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog", ClassParameter.from(int.class, 3));
        ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog",
                ClassParameter.from(int.class, 3), ClassParameter.from(Dialog.class, progress));
        // Here the lookups are held across turn() and run directly on the test thread, so they
        // finish against the recreated screen. Iterating a copy keeps the loop valid even if
        // running a lookup adds to lookups.
        for (Runnable lookup : new ArrayList<>(lookups)) {
            lookup.run();
        }
        ServiceHost.pump();
        Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Tone A", text(info, R.id.title_text));
    }

    @Test
    public void cancellingProgressCancelsLookup() throws Exception {
        launch(null);
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        assertTrue(chooseFromRowMenu(LIVE_STREAM, 6));
        Dialog progress = shadowOf(activity).getDialogById(3);
        // Cancels through the dialog's cancel path, not a button. The captured lookup must come
        // out cancelled, and dialog 3 must be removed.
        progress.cancel();
        ServiceHost.pump();
        // The executor was handed the AsyncTask's FutureTask, so the captured Runnable can be cast
        // to Future.
        assertTrue(((Future<?>) lookups.get(0)).isCancelled());
        assertNull(shadowOf(activity).getDialogById(3));

        // Running a cancelled FutureTask returns without doing the work. No result is delivered,
        // so dialog 2 must not appear even after pumping.
        lookups.get(0).run();
        ServiceHost.pump();
        assertNull(shadowOf(activity).getDialogById(2));
    }
}
