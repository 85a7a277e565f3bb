package stubs.ads;

import android.content.Context;

/**
 * Stand-in for the ad network, which can't be had here: no network, and every ad request is
 * answered with no ad.
 */
public final class AdNetwork {
    private AdNetwork() {}

    public static void initialize(Context context) {}

    /** Returns whether an ad was filled; this stand-in never fills one. */
    public static boolean request(Context context, boolean personalized) {
        return false;
    }
}
