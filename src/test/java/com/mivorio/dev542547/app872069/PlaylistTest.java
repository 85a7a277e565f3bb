/*
 * Unit tests for Playlist on lists of ASSET tracks. They check matching, how next and previous
 * follow the shuffle order and repeat mode, and that PlaylistExpander.build returns null when a
 * remote list fails or is cancelled. playOrder starts at index -1 and calls next(MANUAL) until it
 * returns false, which gives the order a list plays in.
 */
package com.mivorio.dev542547.app872069;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist tracks(String id, int count) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            items.add(new AudioItem("Track " + i, "", "track_" + i + ".wav", AudioItem.TrackType.ASSET));
        }
        return new Playlist(id, items);
    }

    /** The indices next(MANUAL) visits from no current track until the end (repeat OFF). */
    private static List<Integer> playOrder(Playlist list) {
        List<Integer> visited = new ArrayList<>();
        // Index -1 means no current track, so the first next lands on the first track in play
        // order.
        list.setCurrentIndex(-1);
        while (list.next(Playlist.AdvanceType.MANUAL)) {
            visited.add(list.getCurrentIndex());
        }
        return visited;
    }

    @Test
    public void matchesNeedsEqualIdsAndTracks() {
        Playlist list = tracks("Audio446929/playlist_1", 3);
        assertFalse(list.matches(null));
        assertTrue(list.matches(tracks("Audio446929/playlist_1", 3)));
        assertFalse(list.matches(tracks("Audio446929/playlist_1", 2)));
        assertFalse(list.matches(tracks("Audio447239/playlist_0", 3)));
    }

    @Test
    public void shuffleOrderIsFollowedOnlyWhileShuffling() {
        Playlist list = tracks("Audio446929/playlist_1", 20);
        List<Integer> sequential = playOrder(list);
        // shuffle alone changes nothing while the mode is SEQUENTIAL.
        list.shuffle();
        assertEquals(sequential, playOrder(list));

        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> shuffled = playOrder(list);
        assertNotEquals(sequential, shuffled);
        List<Integer> sorted = new ArrayList<>(shuffled);
        Collections.sort(sorted);
        // Sorting the shuffled order gives back 0 to 19, so each track is visited exactly once.
        assertEquals(sequential, sorted);
        // After the walk, the current index is still the last track played (shuffled item 19), so
        // previous goes back to shuffled item 18.
        assertTrue(list.previous());
        assertEquals(shuffled.get(18).intValue(), list.getCurrentIndex());

        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        list.setCurrentIndex(5);
        assertTrue(list.previous());
        assertEquals(4, list.getCurrentIndex());
    }

    @Test
    public void repeatModeDecidesTheEndOfTheList() {
        Playlist list = tracks("Audio446929/playlist_1", 3);
        list.setCurrentIndex(2);
        // At the last track with repeat OFF, an automatic next fails and the index stays at 2.
        assertFalse(list.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps forward from 2 to 0, and previous wraps back from 0 to 2.
        assertTrue(list.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(1);
        // ONE_TRACK repeats track 1 on an automatic advance, but a manual next still moves on to
        // 2.
        assertTrue(list.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(1, list.getCurrentIndex());
        assertTrue(list.next(Playlist.AdvanceType.MANUAL));
        assertEquals(2, list.getCurrentIndex());
    }

    private static Playlist.PlaylistExpander remoteList(String uri) {
        // One REMOTE_LIST track, so build has to fetch uri to expand it.
        return new Playlist.PlaylistExpander("Audio446929/playlist_1", Playlist.SourceType.AUTOMATIC)
                .setTracks(new String[] {uri}, new String[] {"Remote List"}, new String[] {""}, new String[] {"REMOTE_LIST"});
    }

    @Test
    public void expandGivesNullWhenTheFetchFailsOrIsCancelled() throws Exception {
        StubServer.start();
        assertNull(remoteList("http://localhost:8765/missing.m3u").build());

        Playlist.PlaylistExpander expander = remoteList("http://localhost:8765/list.m3u?slow");
        FutureTask<Playlist> build = new FutureTask<>(expander::build);
        new Thread(build).start();
        // Spinning until the fetch is running makes the cancel land during the fetch, not before
        // it starts.
        while (!expander.isRunning()) {
            Thread.yield();
        }
        expander.cancel();
        assertNull(build.get());
        assertTrue(expander.isCancelled());
    }
}
