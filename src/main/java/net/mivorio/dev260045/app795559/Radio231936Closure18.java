/*
 * Task that dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
package net.mivorio.dev260045.app795559;

import android.widget.Toast;

final class Radio231936Closure18 implements Runnable {
    final Radio231936 radio;

    Radio231936Closure18(Radio231936 radio231936) {
        this.radio = radio231936;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
