/*
 * When track info arrives, fills the activity's track-info fields from the item and the result,
 * blanking artist, album and year when the result is null, and then shows dialog 2.
 */
package net.mivorio.dev260045.app795559;

final class Radio231873Closure16 implements TrackInfoCallback {
	final Radio231873 radio;
	final AudioItem item;

	Radio231873Closure16(Radio231873 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		radio.removeDialog(3);
		Radio231873.access$5300(radio);
		if (result != null) {
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		} else {
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared and the description always comes from the item,
		// whether or not a result arrived.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio231873.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio231873.access$5500(radio);
		radio.showDialog(2);
	}
}
