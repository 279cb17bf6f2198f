/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package net.mivorio.dev260045.app795559;

import android.widget.Toast;

final class Radio231773Closure18 implements Runnable {
    final Radio231773 radio;

    Radio231773Closure18(Radio231773 r) { radio=r; }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
