package com.evravel.sabyan.mp3.offline;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Playback preferences, kept in the app's default SharedPreferences.
 */
public final class PodcastPreferences {
    public static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The stored player type, or STREAM when none or an unknown one is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences",
                                                               Context.MODE_PRIVATE);
        String name = prefs.getString(KEY_PLAYER_TYPE, null);
        if (name != null) {
            try {
                return PlayerType.valueOf(name);
            } catch (IllegalArgumentException e) {
                // Unknown name: fall through to the default.
            }
        }
        return PlayerType.STREAM;
    }
}
