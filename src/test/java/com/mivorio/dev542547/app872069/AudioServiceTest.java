/*
 * setUp makes every mock player report a 3000-ms track and remembers the last player shadow. It
 * binds the service through its LocalBinder and turns each broadcast into NAME or NAME:value in
 * events. Tests send action intents through startCommand, idle the main looper, and compare the
 * events gathered since the last takeEvents. Advancing the looper clock by a track's length plays
 * that track to its end.
 */
package com.mivorio.dev542547.app872069;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Drives the bound AudioService as Audio446929 does: START bind, setPlaylist, action intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String ACTION = "com.mivorio.dev542547.app872069.audio.action.";
    private static final String EXTRA = "com.mivorio.dev542547.app872069.extra.";
    private static final String BROADCAST = "com.mivorio.dev542547.app872069.broadcast.";
    private static final String MANAGER_PREFIX = "com.mivorio.dev542547.app872069.Audio446929.PlaylistManager.";
    private static final String MANAGER_EXTRA = "com.mivorio.dev542547.app872069.PlaylistManager.extra.";
    /**
     * Every source reports this duration, so idling TRACK_MS + 1 ms runs a track to completion.
     */
    private static final int TRACK_MS = 3000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private ShadowMediaPlayer lastPlayer;
    private int startId;

    @Before
    public void setUp() {
        // MediaInfo takes the duration and a preparation delay of 0, so players prepare without
        // waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // Kept so that a test can fire errors on the player the service created last.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);

        Intent start = new Intent(ACTION + "START", null, app, AudioService.class);
        start.putExtra(EXTRA + "PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // onBind returns the LocalBinder, whose serviceRef gives the service instance itself.
        service = (AudioService) ((LocalBinder) controller.get().onBind(start)).serviceRef.get();
        service.setPlaylist(buildPlaylist());
        service.startMode = 0;
        service.setTrackChanging(false);

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String name = intent.getAction().substring(BROADCAST.length());
                // Which extra is read depends on the action. TRACK_CHANGED carries none of these
                // extras, so it is recorded bare, while STATE_CHANGED with state Playing becomes
                // STATE_CHANGED:Playing.
                Object value = intent.getExtras() == null ? null : intent.getExtras().get(EXTRA
                        + (name.equals("STATE_CHANGED") ? "STATE" : name.equals("POSITION_CHANGED") ? "SEEK_POSITION"
                        : name.equals("ERROR") ? "ERROR_MESSAGE" : "NOW_PLAYING_TEXT"));
                events.add(value == null ? name : name + ":" + value);
            }
        }, filter);
        // Events from binding and from setting the playlist are run and dropped before a test
        // starts.
        idle();
        events.clear();
    }

    private Playlist buildPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio446929/playlist_1";
        builder.className = "com.mivorio.dev542547.app872069.Audio446929";
        // Tracks come from resource arrays. The tests play indices 0 to 4, and index 2 is a stream
        // titled Stub Radio.
        return builder.fromResources(app, R.array.Audio446929_track_files, R.array.Audio446929_track_titles,
                R.array.Audio446929_track_descriptions, R.array.Audio446929_track_types).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
        // Integer.MIN_VALUE means no TRACK_INDEX extra is sent, since -1 is a value the service
        // accepts.
        if (trackIndex != Integer.MIN_VALUE) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        send(intent);
    }

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
        // Idling runs posted work and local broadcasts before the caller asserts.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> takeEvents() {
        // Returns a copy and then clears, so each check sees only the events since the previous
        // one.
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    @Test
    public void playPauseResumeSeekStop() {
        send("PLAY", 0);
        // The order matters: the track change comes first, then preparing, then the title, then
        // playing.
        assertEquals(List.of("TRACK_CHANGED", "STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:Tone A",
                "STATE_CHANGED:Playing"), takeEvents());
        assertTrue(service.isPlaying());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Tapping the notification opens Audio446929 with fromNotification set.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.mivorio.dev542547.app872069.Audio446929", tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        service.seekTo(1500);
        idle();
        assertEquals(1500, service.getCurrentPosition());
        assertEquals(List.of("POSITION_CHANGED:1500"), takeEvents());

        send("PAUSE", Integer.MIN_VALUE);
        assertEquals(List.of("STATE_CHANGED:Paused"), takeEvents());
        // Unbinding and rebinding while paused must not broadcast anything; the later resume at
        // 1500 shows playback was kept.
        controller.unbind().rebind();
        idle();
        assertEquals(List.of(), takeEvents());

        // The play button sends the current index (-1 also means the current track): it resumes.
        send("PLAY", -1);
        assertEquals(List.of("STATE_CHANGED:Playing"), takeEvents());
        assertEquals(1500, service.getCurrentPosition());

        send("STOP", Integer.MIN_VALUE);
        // Stopping clears the now-playing text, which is broadcast as an empty value.
        assertEquals(List.of("STATE_CHANGED:Stopped", "NOW_PLAYING_TEXT_CHANGED:"), takeEvents());
        assertTrue(service.isStopped());
        // -1 is the position once playback has stopped.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextPreviousAndCompletionFollowThePlaylist() {
        send("PLAY", 0);
        send("NEXT", Integer.MIN_VALUE);
        assertEquals("Tone B", service.getNowPlayingText());
        send("PREVIOUS", Integer.MIN_VALUE);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        // Navigation events are dropped; only completion is checked below.
        events.clear();

        // Track 0 ends: repeat OFF moves on to track 1; ONE_TRACK then holds track 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 1));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        // ONE_TRACK makes the next completion replay track 1 instead of moving on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 1));
        assertEquals("Tone B", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // The last track ends with repeat OFF: playback stops.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Index 4 is the last track.
        send("PLAY", 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 1));
        assertTrue(service.isStopped());
        // Stopping at the end also empties the now-playing text.
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void downloadAutoPlayPlaysTheLoadedPlaylistsTrack() throws Exception {
        // The screen's playlist was saved by its manager before the service went away.
        Audio446929_PlaylistManager.setCurrentPlaylist(buildPlaylist());
        // Starting the manager service with SAVE writes the playlist to Audio446929_playlist.json,
        // and pumpUntil waits until that file exists.
        Intent save = new Intent(MANAGER_PREFIX + "action.SAVE");
        save.setClassName(app, "com.mivorio.dev542547.app872069.Audio446929_PlaylistManager");
        save.putExtra(MANAGER_EXTRA + "FILENAME", "Audio446929_playlist.json");
        app.startService(save);
        assertTrue(ServiceHost.pumpUntil(() -> app.getFileStreamPath("Audio446929_playlist.json").exists()));
        // Clearing the in-memory playlist makes the later LOAD read it back from the file.
        Audio446929_PlaylistManager.setCurrentPlaylist(null);

        Intent load = new Intent(MANAGER_PREFIX + "action.LOAD");
        load.setClassName(app, "com.mivorio.dev542547.app872069.Audio446929_PlaylistManager");
        load.putExtra(MANAGER_EXTRA + "FILENAME", "Audio446929_playlist.json");
        load.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", 0L);
        Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 3);
        play.putExtra(EXTRA + "PLAYER_TYPE", 0);
        play.putExtra(EXTRA + "PLAYLIST_ID", "Audio446929/playlist_1");
        play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", MANAGER_PREFIX);
        play.putExtra(EXTRA + "TITLE", "Remote Tone");
        // A fresh request code keeps this PendingIntent from matching an earlier one that has an
        // equal intent.
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, RequestCodeGenerator.next(), load, 0));
        service.setPlaylist(null); // as when the download ends after the service was gone
        send(play);
        // With no playlist the service cannot play at once; playback starts only after the load
        // that the PendingIntent asks for.
        assertTrue(service.isStopped());

        assertTrue(ServiceHost.pumpUntil(service::isPlaying));
        assertEquals("Audio446929/playlist_1", service.getPlaylist().id);
        assertEquals(3, service.getPlaylist().getCurrentIndex());
        // The now-playing text is the intent's TITLE, not the track's own title.
        assertEquals("Remote Tone", service.getNowPlayingText());
    }

    @Test
    public void streamThatCannotBePreparedBroadcastsError() {
        send("PLAY", 2);
        assertTrue(service.isStreaming());
        // Fires an I/O error on the player created for the stream, as a failed prepare would.
        lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        idle();
        List<String> taken = takeEvents();
        // Only the last two events are checked: stopped, then an error naming the stream.
        assertEquals(List.of("STATE_CHANGED:Stopped", "ERROR:Unable to play Stub Radio"),
                taken.subList(taken.size() - 2, taken.size()));
        assertFalse(service.isPrepared());
        // With nothing prepared, the duration is -1.
        assertEquals(-1, service.getDuration());
    }
}
