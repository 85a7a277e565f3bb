/*
 * Reads the player type from the default shared preferences, defaulting to STREAM; a stored name
 * that is not a PlayerType makes valueOf throw.
 */
package com.mivorio.dev542547.app872069;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's playback settings, in the default shared preferences.
 */
public final class PodcastPreferences {

    private static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {}

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
