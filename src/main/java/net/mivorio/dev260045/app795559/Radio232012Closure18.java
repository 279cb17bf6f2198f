/*
 * Removes dialog 3 on the Radio232012 and shows a long toast saying track info could not be
 * fetched.
 */
package net.mivorio.dev260045.app795559;

import android.widget.Toast;

final class Radio232012Closure18 implements Runnable {
    final Radio232012 radio;

    Radio232012Closure18(Radio232012 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
