/*
 * Shows the track info dialog for an item using only its title and description, with the artist,
 * album, year and Shoutcast fields blanked.
 */
package net.mivorio.dev260045.app795559;

final class Radio231724Closure17 implements Runnable {
	final Radio231724 radio;
	final AudioItem item;

	Radio231724Closure17(Radio231724 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio231724.access$5300(radio);
		// access$5500 runs here before the fields are set, whereas Radio231724Closure16 calls it
		// after showingTrackInfo is set.
		Radio231724.access$5500(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio231724.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
