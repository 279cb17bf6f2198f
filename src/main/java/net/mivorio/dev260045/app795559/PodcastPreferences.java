package net.mivorio.dev260045.app795559;

import android.content.Context;

/**
 * The player settings that the station screens read when they start.
 */
public final class PodcastPreferences {

    static PlayerType getPlayerType(Context c) {
        return PlayerType.STREAM;
    }
}
