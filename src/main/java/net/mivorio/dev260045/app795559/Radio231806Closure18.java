/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string on Radio231806.
 */
package net.mivorio.dev260045.app795559;

import android.widget.Toast;

final class Radio231806Closure18 implements Runnable {

    final Radio231806 android;

    Radio231806Closure18(final Radio231806 android) {
        this.android = android;
    }

    @Override
    public void run() {
        android.removeDialog(3);
        Toast.makeText(android, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
