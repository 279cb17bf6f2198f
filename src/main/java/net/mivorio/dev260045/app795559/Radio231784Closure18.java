/*
 * Closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package net.mivorio.dev260045.app795559;

import android.widget.Toast;

final class Radio231784Closure18 implements Runnable {
	Radio231784Closure18(Radio231784 radio2) {
		this.radio = radio2;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio231784 radio;
}
