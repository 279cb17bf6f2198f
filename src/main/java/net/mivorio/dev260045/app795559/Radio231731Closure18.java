/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package net.mivorio.dev260045.app795559;

import android.widget.Toast;

final class Radio231731Closure18 implements Runnable
{
  final Radio231731 activity;

  Radio231731Closure18(Radio231731 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
