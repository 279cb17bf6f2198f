/*
 * Fills the Radio231724 track info fields from the query result and the item, then swaps dialog 3
 * for dialog 2.
 */
package net.mivorio.dev260045.app795559;

/** Shows the track info dialog once the track info query comes back. **/
final class Radio231724Closure16 implements TrackInfoCallback {
	final Radio231724 radio;
	final AudioItem item;

	Radio231724Closure16(Radio231724 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio231724.access$5300(radio);
		radio.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty strings rather than null. Title and
		// description always come from the item.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The Shoutcast field is always blanked on this path.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio231724.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio231724.access$5500(radio);
		radio.showDialog(2);
	}
}
