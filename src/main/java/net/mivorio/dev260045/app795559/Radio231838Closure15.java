/*
 * Callback handed to a ShoutcastInfoTask and bound to the activity and one AudioItem: track info
 * is forwarded with that item through access$3100, and some error messages are stored on the
 * activity as lastBadHtml.
 */
package net.mivorio.dev260045.app795559;

final class Radio231838Closure15 implements ShoutcastInfoTask.PlaylistCallback {
    final Radio231838 owner;
    final AudioItem item;

    Radio231838Closure15(Radio231838 activity, AudioItem item2) {
        this.owner = activity;
        this.item = item2;
    }

    @Override
    public final void onError(String message, int errorCode) {
        // only error codes -1 and -3 keep the message
        if (errorCode == -1 || errorCode == -3) {
        	owner.lastBadHtml = message;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
    	Radio231838.access$3100(this.owner, this.item, trackInfo);
    }
}
