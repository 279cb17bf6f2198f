package net.mivorio.dev260045.app795559;

import android.os.AsyncTask;

/**
 * A background lookup of track info; the stations keep the running one so that they can cancel it.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
