/*
 * Reads the player type saved as a name under "player_type" in the private podcast_preferences
 * file, and gives STREAM when none is saved.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.content.Context;

/** The listener's playback settings. */
class PodcastPreferences {
    private static final String FILE_NAME = "podcast_preferences";

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
