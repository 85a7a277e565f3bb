/*
 * Checks TimeFormatter's time strings and BlinkController's half-second ticks on the main looper.
 */
package com.mivorio.dev542547.app872069;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlaybackHelpersTest {

    @Test
    public void timesShowAsMinutesOrHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 65999 ms is 65.999 s, and the fraction is dropped, giving 1:05.
        assertEquals("1:05", TimeFormatter.format(65999));
        // 3661000 ms is 1 h 1 min 1 s, so an hours field appears.
        assertEquals("1:01:01", TimeFormatter.format(3661000));
    }

    @Test
    public void blinkTicksEveryHalfSecondUntilStopped() {
        AtomicInteger ticks = new AtomicInteger();
        BlinkController blinker = new BlinkController(ticks::incrementAndGet);
        blinker.start();
        // A second start must not add a second tick chain: over 1600 ms, ticks at 500, 1000 and
        // 1500 give 3.
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(3, ticks.get());
        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(3, ticks.get());
    }
}
