/*
 * Callback passed to ShoutcastInfoTask for one audio item: error text with code -3 or -1 is kept
 * in the activity's lastBadHtml, and track info is handed to a Radio231915 helper together with
 * the item.
 */
package net.mivorio.dev260045.app795559;

final class Radio231915Closure15 implements ShoutcastInfoTask.PlaylistCallback {

    @Override
	public final void onError(String s, int errorCode) {
	    if (errorCode == -3 || errorCode == -1) {
		    activity.lastBadHtml = s;
	    }
	}

    @Override
	public final void onTrackInfo(TrackInfo2 trackInfo2) {
		Radio231915.access$3100(activity, item, trackInfo2);
	}
	
	Radio231915Closure15(Radio231915 outerThis, AudioItem audioitem) {
        activity = outerThis;
        item = audioitem;
    }

	final Radio231915 activity;
	final AudioItem item;
}
