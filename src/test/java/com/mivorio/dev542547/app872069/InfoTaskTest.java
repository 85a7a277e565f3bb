/*
 * Runs the background info tasks against the StubServer and Robolectric's metadata shadow, and
 * checks what their listeners receive. A task is started with execute, and finish then blocks on
 * get and idles the main looper so the callback is delivered. Each test reads received in order.
 * The tests cover a parsed stream status page, the error path and its empty-info fallback, a task
 * cancelled before delivery, and asset metadata that ends with the descriptor closed.
 */
package com.mivorio.dev542547.app872069;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InfoTaskTest {

    /**
     * Collects whatever the listeners are handed, whether StreamInfo objects, an error code
     * followed by its message, or a metadata map, in arrival order.
     */
    private final List<Object> received = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    /** Waits for the task's background part, then runs its callback on the main looper. */
    private static void finish(InfoTask<?, ?> task) throws Exception {
        // get alone would leave the result posted but not delivered. Idling first could run before
        // the result is posted, so get must come before the idle.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageGivesStreamInfo() throws Exception {
        // The cast gives the method reference a target type, choosing the single-method listener
        // over StreamInfoTask.Listener, which has two methods.
        StreamInfoTask task = new StreamInfoTask((OnStreamInfoReceivedListener) received::add);
        task.execute("http://localhost:8765/stream/");
        finish(task);

        StreamInfo info = (StreamInfo) received.get(0);
        assertEquals("Stub Radio - Morning Tones", info.getTitle());
        assertEquals(1, info.status);
        assertEquals(3, info.currentListeners);
        assertEquals(5, info.listenerSlots);
        assertEquals(10, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(128, info.bitrate);
    }

    @Test
    public void badPageTakesErrorPathWithPageText() throws Exception {
        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Listener() {
            @Override
            public void onStreamInfo(StreamInfo streamInfo) {
                received.add(streamInfo);
            }

            @Override
            public void onError(String errorMessage, int errorCode) {
                received.add(errorCode);
                received.add(errorMessage);
            }
        });
        task.execute("http://localhost:8765/badstream");
        finish(task);
        // The error path reports -1 as the code and the page body, including its trailing newline,
        // as the message.
        assertEquals(-1, received.get(0));
        assertEquals("<html><body>Stream server starting up</body></html>\n", received.get(1));

        // The screens' listener gets the shared empty info, so the dialog opens without a status.
        received.clear();
        StreamInfoTask screenTask = new StreamInfoTask((OnStreamInfoReceivedListener) received::add);
        screenTask.execute("http://localhost:8765/badstream/");
        finish(screenTask);
        // assertSame requires the one shared empty instance, not an equal copy.
        assertSame(StreamInfo.empty(), received.get(0));
    }

    @Test
    public void cancelledTaskCallsNoOne() throws Exception {
        StreamInfoTask task = new StreamInfoTask((OnStreamInfoReceivedListener) received::add);
        task.execute("http://localhost:8765/stream/");
        // get only waits for the background work; the result still has to be delivered on the main
        // looper.
        task.get();
        // Cancelled while its result is on the way to the main thread.
        task.cancel(true);
        // The posted result now runs against a cancelled task, and no listener call may follow.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, received.size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void assetInfoReadsMetadataAndClosesDescriptor() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio446929/tone_a.wav");
        // The metadata is registered under a DataSource built from the same descriptor, offset and
        // length, so the shadow returns it only if the task reads the asset the same way.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");

        AssetInfoTask task = new AssetInfoTask(received::add);
        task.execute(fd);
        finish(task);

        Map<String, String> result = (Map<String, String>) received.get(0);
        assertEquals("Tone Maker", result.get("artist"));
        // Album was never registered, and it comes back as an empty string rather than null.
        assertEquals("", result.get("album"));
        assertEquals("2016", result.get("year"));
        // The descriptor is no longer valid, so the task closed it after reading.
        assertFalse(fd.getFileDescriptor().valid());
    }
}
