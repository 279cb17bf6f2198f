/*
 * Handles the result of a track-info lookup for one item: it removes dialog 3, fills the
 * activity's track-info fields and shows dialog 2.
 */
package net.mivorio.dev260045.app795559;

final class Radio231759Closure16 implements TrackInfoCallback {
	final Radio231759 radio;
	final AudioItem item;

	Radio231759Closure16(final Radio231759 aRadio, final AudioItem anItem) {
		radio = aRadio;
		item = anItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo aTrackInfo) {
		radio.removeDialog(3);
		Radio231759.access$5300(radio);
		// The title and description always come from the item, and the Shoutcast field is always
		// cleared.
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so that no values from an earlier item are
		// shown.
		if (aTrackInfo != null) {
			radio.trackInfoArtist = aTrackInfo.artist;
			radio.trackInfoAlbum = aTrackInfo.album;
			radio.trackInfoYear = aTrackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio231759.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio231759.access$5500(radio);
		radio.showDialog(2);
	}
}
