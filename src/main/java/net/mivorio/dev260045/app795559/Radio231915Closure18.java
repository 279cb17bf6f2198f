/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package net.mivorio.dev260045.app795559;

import android.widget.Toast;

final class Radio231915Closure18 implements Runnable {

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Radio231915Closure18(Radio231915 outerThis) {
		activity = outerThis;
	}

	final Radio231915 activity;
}
