/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package net.mivorio.dev260045.app795559;

import android.widget.Toast;

final class Radio231759Closure18 implements Runnable {
	final Radio231759 radio;

	Radio231759Closure18(final Radio231759 aRadio) {
		radio = aRadio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
