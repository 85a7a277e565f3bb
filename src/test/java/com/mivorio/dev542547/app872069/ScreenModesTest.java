/*
 * Covers shuffle and repeat, which the screen and AudioService each hold in a Playlist.
 * assertModes reads the screen's copy by reflection and the service's through ServiceHost, and
 * requires the two to agree. Modes are switched either by tapping the indicators, which show a
 * toast, or by options-menu entries, which show none. indicators() captures the tints and the
 * repeat icon so states can be compared. Refresh is exercised only on Audio446929, and the last
 * test checks that the list position and modes survive a rotation and a relaunch.
 */
package com.mivorio.dev542547.app872069;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Shuffle and repeat, Refresh, Go to current track, and what a restart and a rotation keep. */
public class ScreenModesTest extends ScreenDriver {

    public ScreenModesTest(String screen) {
        super(screen);
    }

    /** What the shuffle and repeat indicators show: their tints and the repeat icon. */
    private List<Object> indicators() {
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // The two colour filters and the repeat icon's resource id, compared as one list.
        return Arrays.asList(shuffle.getColorFilter(), repeat.getColorFilter(),
                shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    private void assertModes(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) throws Exception {
        Playlist servicePlaylist = ServiceHost.service(AudioService.class).getPlaylist();
        assertEquals(shuffle, screenPlaylist().shuffleMode);
        assertEquals(shuffle, servicePlaylist.shuffleMode);
        assertEquals(repeat, screenPlaylist().repeatMode);
        assertEquals(repeat, servicePlaylist.repeatMode);
    }

    private void tap(int indicator, int toast) throws Exception {
        click(indicator);
        // Only the latest toast is read, so each tap must show its own.
        assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    private int firstRow() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The first completely visible row, or -1 when there is none.
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    private String rowTitle(int position) throws Exception {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void indicatorsSwitchTheModesWithTheirToasts() throws Exception {
        launch(null);
        settle();
        // Taken after settle so the header's colours are already applied to the baseline.
        List<Object> off = indicators();

        tap(R.id.indicator_shuffle, R.string.audio_shuffle_is_on);
        // Each tap moves repeat one step: OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
        tap(R.id.indicator_repeat, R.string.repeating_current_song);
        assertModes(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK);
        List<Object> on = indicators();
        // Turning shuffle on changes the shuffle tint.
        assertNotEquals(off.get(0), on.get(0));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, on.get(2));

        tap(R.id.indicator_repeat, R.string.repeating_all_songs);
        assertModes(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        assertNotEquals(off, indicators());

        tap(R.id.indicator_shuffle, R.string.audio_shuffle_is_off);
        tap(R.id.indicator_repeat, R.string.repeat_is_off);
        assertModes(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // With both modes off again, the indicators must match the baseline exactly.
        assertEquals(off, indicators());
    }

    @Test
    public void menuEntriesSwitchTheModesSilentlyAndCheckThem() throws Exception {
        launch(null);
        settle();
        // Menu entries set a mode directly instead of stepping through the cycle.
        chooseFromOptionsMenu(R.id.shuffle_mode_on);
        chooseFromOptionsMenu(R.id.repeat_mode_single);
        assertModes(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, indicators().get(2));
        // optionsMenu() prepares the menu again on each call, so the checks reflect the modes at
        // that moment.
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());

        chooseFromOptionsMenu(R.id.repeat_mode_all);
        chooseFromOptionsMenu(R.id.shuffle_mode_off);
        assertModes(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        // The menu paths pass no message: the indicators' toasts are theirs alone.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void refreshExpandsTheListWithTheSpinnerWhereTheArraysHoldARemoteList() throws Exception {
        launch(null);
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        if (!screen.equals("Audio446929")) {
            // Without a REMOTE_LIST entry there is nothing to expand: no Refresh, the arrays' rows.
            assertNull(refresh);
            // The arrays' four rows, with the remote track last at position 3.
            assertEquals(4, screenPlaylist().size());
            assertEquals("Remote Tone", rowTitle(3));
            return;
        }
        // Shuffle is set first so the expansion can be shown to keep it.
        chooseFromOptionsMenu(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.refresh); // the manager gets the request from the next pump on
        // While the manager works, the refresh item's action view is expanded and shows the
        // spinner.
        assertTrue(refresh.isActionViewExpanded());
        // The item collapses when the manager finishes, whether the expansion succeeded or failed.
        assertTrue(ServiceHost.pumpUntil(() -> !refresh.isActionViewExpanded()));

        // The remote list's entry gives way to its two tracks, once, and the mode stays.
        assertEquals(6, screenPlaylist().size());
        // The two expanded tracks occupy positions 4 and 5.
        assertEquals("Chime", rowTitle(4));
        assertEquals("Bell", rowTitle(5));
        assertModes(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        // readStatus reads the outcome the manager recorded, through the activity's context.
        assertEquals(PlaylistStatus.SAVED, Audio446929_PlaylistManager.readStatus(activity));

        // With the remote list gone from its server, the spinner still stops and the list stays.
        String www = System.getProperty("stubs.www", "stubs/www");
        // A directory that does not exist, so the stub server cannot serve the remote list.
        System.setProperty("stubs.www", "target/no-such-www");
        try {
            shadowOf(activity).clickMenuItem(R.id.refresh);
            assertTrue(refresh.isActionViewExpanded());
            assertTrue(ServiceHost.pumpUntil(() -> !refresh.isActionViewExpanded()));
        } finally {
            System.setProperty("stubs.www", www);
        }
        // The failure is recorded as ERROR_EXPANDING, and the six rows from before remain.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio446929_PlaylistManager.readStatus(activity));
        assertEquals(6, screenPlaylist().size());
        assertEquals("Bell", rowTitle(5));
    }

    @Test
    public void gotoCurrentTrackWithoutOneToastsNoCurrentTrack() throws Exception {
        launch(null);
        chooseFromOptionsMenu(R.id.goto_current_track);
        // A fresh launch has no current track, so the entry only shows a toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listPositionAndModesSurviveRotationAndRestart() throws Exception {
        launch(null);
        settle();
        tap(R.id.indicator_shuffle, R.string.audio_shuffle_is_on);
        tap(R.id.indicator_repeat, R.string.repeating_current_song);
        tap(R.id.indicator_repeat, R.string.repeating_all_songs);
        ((RecyclerView) activity.findViewById(R.id.recycler)).scrollToPosition(3);
        // Pumps so the scroll is laid out before the first row is read.
        ServiceHost.pump();
        int position = firstRow();
        List<Object> shown = indicators();
        // A position other than 0, so a screen that reopens at the top fails the check.
        assertNotEquals(0, position);

        rotate();
        assertEquals(position, firstRow());
        assertModes(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(shown, indicators());

        // relaunch destroys the screen and clears Glide's memory, but the services stay up.
        relaunch();
        assertEquals(position, firstRow());
        assertModes(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(shown, indicators());
    }
}
