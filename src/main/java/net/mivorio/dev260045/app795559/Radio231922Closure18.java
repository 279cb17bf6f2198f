/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package net.mivorio.dev260045.app795559;

import android.widget.Toast;

final class Radio231922Closure18
  implements Runnable
{
  final Radio231922 outer;

  Radio231922Closure18(Radio231922 radio)
  {
    outer = radio;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
