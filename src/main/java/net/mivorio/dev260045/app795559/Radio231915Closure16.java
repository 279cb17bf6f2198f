/*
 * Fills the activity's track fields from the item and the TrackInfo result, then removes dialog 3
 * and shows dialog 2. A null TrackInfo leaves artist, album and year as empty strings, and the
 * Shoutcast field is always cleared.
 */
package net.mivorio.dev260045.app795559;

final class Radio231915Closure16 implements TrackInfoCallback {

    @Override
	public final void onTrackInfo(TrackInfo trackInfo) {
	    activity.removeDialog(3);
	    Radio231915.access$5300(activity);
	    activity.trackTitle = item.title;
	    if (trackInfo != null) {
		    activity.trackArtist = trackInfo.artist;
		    activity.trackAlbum = trackInfo.album;
		    activity.trackYear = trackInfo.year;
	    } else {
		    activity.trackArtist = "";
		    activity.trackAlbum = "";
		    activity.trackYear = "";
	    }
	    activity.trackShoutcast = "";
	    activity.trackDescription = item.description;
	    Radio231915.access$5000(activity);
	    activity.showingTrackInfo = true;
	    Radio231915.access$5500(activity);
	    activity.showDialog(2);
	}
	
	Radio231915Closure16(Radio231915 outerThis, AudioItem audioitem) {
        activity = outerThis;
        item = audioitem;
    }

	final Radio231915 activity;
	final AudioItem item;
}
