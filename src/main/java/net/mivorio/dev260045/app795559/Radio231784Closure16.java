/*
 * When track info arrives, closes dialog 3, fills the radio's track fields from the item and the
 * info, marks track info as showing and opens dialog 2.
 */
package net.mivorio.dev260045.app795559;

final class Radio231784Closure16 implements TrackInfoCallback {
	Radio231784Closure16(Radio231784 radio2, AudioItem item) {
		this.radio = radio2;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.radio.removeDialog(3);

		Radio231784.access$5300(this.radio);
		this.radio.trackTitle = this.item.title;
		// A null info sets artist, album and year to empty strings, so no values from an earlier
		// track are left behind.
		if(info != null) {
			this.radio.trackArtist = info.artist;
			this.radio.trackAlbum = info.album;
			this.radio.trackYear = info.year;
		} else {
			this.radio.trackArtist = "";
			this.radio.trackAlbum = "";
			this.radio.trackYear = "";
		}

		this.radio.trackShoutcast = "";
		this.radio.trackDescription = this.item.description;
		Radio231784.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		Radio231784.access$5500(this.radio);
		this.radio.showDialog(2);
	}

	final Radio231784 radio;
	final AudioItem item;
}
