/*
 * Removes dialog 3 from the radio activity and shows a long toast saying track info could not be
 * fetched.
 */
package net.mivorio.dev260045.app795559;

import android.widget.Toast;

final class Radio231852Closure18 implements Runnable {
    final Radio231852 radio;

    Radio231852Closure18(Radio231852 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
