/*
 * A Runnable that posts itself again on the main looper drives the tick; the running flag only
 * keeps start from posting a second chain.
 */
package com.mivorio.dev542547.app872069;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread about every half second, from start until stop. Starting a
 * running controller changes nothing.
 */
public class BlinkController {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    /**
     * Runs the tick, then posts itself again, so each gap is measured from the end of the previous
     * tick.
     */
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(repeater, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        // Removing the pending post ends the chain; after stop, start can begin a new one.
        handler.removeCallbacks(repeater);
    }
}
