/*
 * Hands out increasing request codes from a thread-safe counter that starts at 1 and restarts with
 * each new process.
 */
package com.mivorio.dev542547.app872069;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives each PendingIntent its own request code, so one made with flags 0 never reuses an earlier
 * one's extras.
 */
public final class RequestCodeGenerator {

    private static final AtomicInteger counter = new AtomicInteger();

    private RequestCodeGenerator() {}

    public static int next() {
        return counter.incrementAndGet();
    }
}
