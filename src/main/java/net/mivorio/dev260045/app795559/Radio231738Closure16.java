/*
 * Fills radio's trackInfo fields from the stored item and the lookup result, clears the Shoutcast
 * field, sets showingTrackInfo, and then swaps dialog 3 for dialog 2.
 */
package net.mivorio.dev260045.app795559;

final class Radio231738Closure16 implements TrackInfoCallback {
	Radio231738Closure16(Radio231738 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio231738.access$5300(radio);
		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio231738.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio231738.access$5500(radio);
		radio.showDialog(2);
	}

	final Radio231738 radio;
	final AudioItem item;
}
