/*
 * Fills radio's trackInfo fields with only the item's title and description, leaves every other
 * field empty, and then replaces dialog 3 with dialog 2.
 */
package net.mivorio.dev260045.app795559;

final class Radio231738Closure17 implements Runnable {
	Radio231738Closure17(Radio231738 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio231738.access$5300(radio);
		Radio231738.access$5500(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio231738.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio231738 radio;
	final AudioItem item;
}
