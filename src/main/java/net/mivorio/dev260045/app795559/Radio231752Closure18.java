/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package net.mivorio.dev260045.app795559;

import android.widget.Toast;

final class Radio231752Closure18 implements Runnable {

    final Radio231752 radio;

    Radio231752Closure18(Radio231752 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
