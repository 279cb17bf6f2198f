/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package net.mivorio.dev260045.app795559;

import android.widget.Toast;

final class Radio231950Closure18 implements Runnable {
	Radio231950Closure18(final Radio231950 radio) {
		owner = radio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio231950 owner;
}
