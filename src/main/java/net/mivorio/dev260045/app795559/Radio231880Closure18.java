/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package net.mivorio.dev260045.app795559;

import android.widget.Toast;

final class Radio231880Closure18 implements Runnable {
	final Radio231880 owner;
	
	Radio231880Closure18 (Radio231880 owner) {
        this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
