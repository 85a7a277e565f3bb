/*
 * Splits whole seconds into hours, minutes and seconds, dropping leftover milliseconds: 3725000 ms
 * gives 1:02:05, and 65000 gives 1:05.
 */
package com.mivorio.dev542547.app872069;

import java.util.Locale;

/**
 * Formats a time in ms as the player shows it: m:ss, or h:mm:ss from an hour on.
 */
public final class TimeFormatter {

    private TimeFormatter() {}

    public static String format(int ms) {
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
