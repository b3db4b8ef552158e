package com.belvebex.lagudangdutlawasoffline;

import android.content.Context;

/**
 * Player settings read by the screens on each start. There is one player, so the stored type is
 * always the streaming player.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
