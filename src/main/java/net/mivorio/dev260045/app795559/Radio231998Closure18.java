/*
 * Runnable that closes dialog 3 on the radio activity and shows a long toast saying track info
 * could not be fetched.
 */
package net.mivorio.dev260045.app795559;

import android.widget.Toast;

final class Radio231998Closure18 implements Runnable {
    final Radio231998 radio;

    Radio231998Closure18(Radio231998 Radio231998) {
        this.radio = Radio231998;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
