/*
 * Runnable that removes dialog 3 from the held radio and shows a long toast saying track info
 * could not be obtained.
 */
package net.mivorio.dev260045.app795559;

import android.widget.Toast;

final class Radio231901Closure18
        implements Runnable
{
    /**
     * The radio serves both as the dialog owner and as the toast's context.
     */
    final Radio231901 radio;

    Radio231901Closure18(Radio231901 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
