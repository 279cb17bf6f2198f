/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package net.mivorio.dev260045.app795559;

import android.widget.Toast;

// Track info error response showing toast
final class Radio231972Closure18 implements Runnable {
    final Radio231972 radio;
    Radio231972Closure18(Radio231972 radio) { this.radio = radio; }
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
