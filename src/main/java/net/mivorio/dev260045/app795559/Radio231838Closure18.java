/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package net.mivorio.dev260045.app795559;

import android.widget.Toast;

final class Radio231838Closure18 implements Runnable {
    final Radio231838 owner;

    Radio231838Closure18(Radio231838 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
