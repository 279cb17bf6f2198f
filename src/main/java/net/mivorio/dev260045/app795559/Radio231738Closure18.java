/*
 * Removes dialog 3 on radio and shows the unable_to_get_track_info message as a toast.
 */
package net.mivorio.dev260045.app795559;

import android.widget.Toast;

final class Radio231738Closure18 implements Runnable {
	Radio231738Closure18(Radio231738 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio231738 radio;
}
