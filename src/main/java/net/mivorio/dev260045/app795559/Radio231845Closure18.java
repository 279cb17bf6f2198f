/*
 * Removes dialog 3 and tells the user that track info could not be fetched.
 */
package net.mivorio.dev260045.app795559;

import android.widget.Toast;

final class Radio231845Closure18
implements Runnable {
    Radio231845Closure18(Radio231845 radio231845) {
        this.outer = radio231845;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio231845 outer;
}
