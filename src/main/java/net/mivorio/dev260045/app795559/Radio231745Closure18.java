/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using radio as
 * the context.
 */
package net.mivorio.dev260045.app795559;

import android.widget.Toast;

final class Radio231745Closure18
        implements Runnable {
    Radio231745Closure18(
            Radio231745 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    final Radio231745 radio;
}
