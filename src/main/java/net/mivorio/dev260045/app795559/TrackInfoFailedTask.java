/*
 * Closes dialog 3 and shows a long toast with the track info error string, using the Radio231866
 * instance as the toast's context.
 */
package net.mivorio.dev260045.app795559;

import android.widget.Toast;

/**
 * Displays error if unable to get track info.
 */
final class TrackInfoFailedTask implements Runnable {
    private final Radio231866 radio;

    TrackInfoFailedTask(Radio231866 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
