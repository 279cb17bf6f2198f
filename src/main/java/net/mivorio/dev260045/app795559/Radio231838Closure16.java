/*
 * Fills the activity's track-info fields after a lookup for one AudioItem and opens dialog 2.
 * Title and description come from the item; artist, album and year come from the TrackInfo, or
 * become empty strings when it is null, and the Shoutcast field is cleared. Dialog 3 is removed
 * first.
 */
package net.mivorio.dev260045.app795559;

final class Radio231838Closure16 implements TrackInfoCallback {
    final Radio231838 owner;
    final AudioItem item;

    Radio231838Closure16(Radio231838 activity, AudioItem item2) {
        this.owner = activity;
        this.item = item2;
    }

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		Radio231838.access$5300(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio231838.access$5000(this.owner);
        this.owner.showingTrackInfo = true;
        Radio231838.access$5500(this.owner);
        this.owner.showDialog(2);
    }		
}
