/*
 * Runnable that fills the activity's track fields from the item alone, leaving artist, album, year
 * and Shoutcast text empty, then removes dialog 3 and shows dialog 2.
 */
package net.mivorio.dev260045.app795559;

final class Radio231915Closure17 implements Runnable {

    @Override
	public final void run() {
	    activity.removeDialog(3);
	    Radio231915.access$5300(activity);
	    Radio231915.access$5500(activity);
	    activity.trackTitle = item.title;
	    activity.trackArtist = "";
	    activity.trackAlbum = "";
	    activity.trackYear = "";
	    activity.trackShoutcast = "";
	    activity.trackDescription = item.description;
	    Radio231915.access$5000(activity);
	    activity.showingTrackInfo = true;
	    activity.showDialog(2);
	}
	
	Radio231915Closure17(Radio231915 outerThis, AudioItem audioitem) {
        activity = outerThis;
        item = audioitem;
    }

	final Radio231915 activity;
	final AudioItem item;
}
