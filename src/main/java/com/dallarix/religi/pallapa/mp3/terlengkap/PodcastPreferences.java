package com.dallarix.religi.pallapa.mp3.terlengkap;

import android.content.Context;

/**
 * Player preferences read by the screens when they start.
 */
public class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The app offers no choice of player, so this is always the streaming player.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
