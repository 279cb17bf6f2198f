/*
 * Fills the owner's track info fields from a finished lookup, removing dialog 3 first and showing
 * dialog 2 at the end.
 */
package net.mivorio.dev260045.app795559;

final class Radio231950Closure16 implements TrackInfoCallback {
	Radio231950Closure16(final Radio231950 radio, final AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		Radio231950.access$5300(owner);
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, while title and description still come from
		// the item.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoArtist = "";
		}
		// The Shoutcast field is always cleared here, whatever the result.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio231950.access$5000(owner);
		owner.showingTrackInfo = true;
		Radio231950.access$5500(owner);
		owner.showDialog(2);
	}

	final Radio231950 owner;

	final AudioItem item;
}
