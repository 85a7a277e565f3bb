/*
 * Checks each screen's playback jobs end to end: tapping rows, the transport buttons, the seek
 * bar, share, auto-play from a launch extra, a failing source and a track running out. Each test
 * acts through ScreenDriver, then reads both the real AudioService and the screen's views, so it
 * fails when either side is out of step. Time moves only when the main looper is idled. With every
 * track TRACK_MS long, 1100 ms puts playback past one second and TRACK_MS + 100 ms carries a track
 * past its end.
 */
package com.mivorio.dev542547.app872069;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class ScreenJobsTest extends ScreenDriver {

    public ScreenJobsTest(String screen) {
        super(screen);
    }

    private String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both read as hidden.
     */
    private boolean shows(int viewId) {
        return activity.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        launch(null);
        // Confirms the list order before row 0 is played.
        assertEquals("Tone B", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        row(0).performClick();
        ServiceHost.pump();
        AudioService service = ServiceHost.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Tone A", text(R.id.track_title));
        // 3000 ms formats as 0:03 in minutes and seconds.
        assertEquals("0:03", text(R.id.time_total));
        SeekBar bar = activity.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        assertEquals(TRACK_MS, bar.getMax());
        // Just over one second, so the elapsed time reads 0:01 and the progress is at least 1000.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(bar.getProgress() >= 1000);
        ImageView mark = row(0).findViewById(R.id.row_state);
        // Tells which drawable resource the row's state icon was created from.
        assertEquals(R.drawable.ic_row_playing, shadowOf(mark.getDrawable()).getCreatedFromResId());
        // Group 16 of the row menu pauses the track that is playing.
        assertTrue(chooseFromRowMenu(0, 16));
        assertTrue(service.isPaused());
    }

    @Test
    public void theButtonsDrivePlayback() throws Exception {
        launch(null);
        row(0).performClick();
        ServiceHost.pump();
        AudioService service = ServiceHost.service(AudioService.class);
        assertTrue(shows(R.id.pause) && !shows(R.id.play));
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shows(R.id.play) && !shows(R.id.pause));
        click(R.id.play);
        assertTrue(service.isPlaying());
        // The position reached before the pause, at least 1000 ms, must carry over into the
        // resumed playback.
        assertTrue("resumes where it paused", service.getCurrentPosition() >= 1000);
        assertTrue(shows(R.id.pause) && !shows(R.id.play));
        click(R.id.next);
        // The service's text and the screen's title are both checked, so an update that reaches
        // only one side fails.
        assertEquals("Tone B", service.getNowPlayingText());
        assertEquals("Tone B", text(R.id.track_title));
        click(R.id.prev);
        assertTrue(service.isPlaying());
        assertEquals("Tone A", text(R.id.track_title));
        // Stop is reached through the menu, not a button.
        shadowOf(activity).clickMenuItem(R.id.stop);
        ServiceHost.pump();
        assertTrue(service.isStopped());
        assertTrue(shows(R.id.play) && !shows(R.id.pause));
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        launch(null);
        row(0).performClick();
        ServiceHost.pump();
        // Drags to 2000 ms of the 3000 ms track.
        drag(activity.findViewById(R.id.seekbar), 2000);
        assertTrue(ServiceHost.service(AudioService.class).getCurrentPosition() >= 2000);
        // 2000 ms shows as 0:02.
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception {
        launch(null);
        row(0).performClick();
        ServiceHost.pump();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The text is "Listening to " followed by the service's now-playing text.
        assertEquals("Listening to Tone A", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoPlayTrackPlaysThatTrack() throws Exception {
        // The extra carries a list position, and 1 is Tone B.
        launch(new Intent().putExtra("AutoPlayTrack", 1));
        // Auto-play starts asynchronously after launch, so this polls the service.
        ServiceHost.pumpUntil(() -> ServiceHost.service(AudioService.class).isPlaying());
        assertEquals("Tone B", ServiceHost.service(AudioService.class).getNowPlayingText());
        assertEquals("Tone B", text(R.id.track_title));

        // Turning the device afterwards leaves the track the user chose playing.
        row(0).performClick();
        ServiceHost.pump();
        // The recreated screen still carries the launch extra. Tone A must keep playing rather
        // than the extra switching back to Tone B.
        rotate();
        assertEquals("Tone A", ServiceHost.service(AudioService.class).getNowPlayingText());
    }

    @Test
    public void playWithNoTrackChosenPlaysTheFirstAndTheControlsFollowTheTrackEnd() throws Exception {
        launch(null);
        // Play with no row chosen starts the first row.
        click(R.id.play);
        AudioService service = ServiceHost.service(AudioService.class);
        assertEquals("Tone A", text(R.id.track_title));
        // Carries the 3000 ms track past its end: the next row plays and the elapsed time starts
        // over at 0:00.
        ShadowLooper.idleMainLooper(TRACK_MS + 100, TimeUnit.MILLISECONDS);
        ServiceHost.pump();
        assertTrue(service.isPlaying());
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shareFallsBackToTheAppNameAndAddsAWebLink() throws Exception {
        launch(null);
        // Nothing has played yet, so the text uses the app name in the listening_to format.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Row 3 is the remote track, whose shared text adds its URL after the title.
        row(3).performClick();
        ServiceHost.pumpUntil(() -> ServiceHost.service(AudioService.class).isPlaying());
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Remote Tone http://localhost:8765/track.wav",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTrackThatFailsShowsTheErrorAndThePlayButton() throws Exception {
        // Registered before launch, so setting that source on a MediaPlayer throws an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/track.wav"), new IOException());
        launch(null);
        row(3).performClick();
        ServiceHost.pump();
        assertTrue(ServiceHost.service(AudioService.class).isStopped());
        // The title shows the failure text with the track's name.
        assertEquals("Unable to play Remote Tone", text(R.id.track_title));
        assertTrue(shows(R.id.play) && !shows(R.id.pause));
    }

    @Test
    public void whileAnotherScreenPlaysTheControlsStayIdleUntilARowIsTapped() throws Exception {
        String mine = screen;
        // Another screen plays first: Audio447474 uses Audio447239, and the other two use
        // Audio447474.
        screen = mine.equals("Audio447474") ? "Audio447239" : "Audio447474";
        launch(null);
        row(1).performClick();
        ServiceHost.pump();
        // The new launch replaces controller, so stopScreen takes down only this test's own
        // screen.
        controller.pause().stop().destroy();
        // Restored so the second launch and the teardown act on this run's screen.
        screen = mine;
        launch(null);
        AudioService service = ServiceHost.service(AudioService.class);
        // The service still holds the other screen's track, yet this screen starts with idle
        // controls.
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shows(R.id.play) && !activity.findViewById(R.id.seekbar).isEnabled());
        // Next acts on the service, but the title stays at no track until a row of this screen is
        // tapped.
        click(R.id.next);
        assertEquals("Tone B", service.getNowPlayingText());
        assertEquals("No track", text(R.id.track_title));
        row(0).performClick();
        ServiceHost.pump();
        assertEquals("Tone A", service.getNowPlayingText());
        assertEquals("Tone A", text(R.id.track_title));
    }
}
