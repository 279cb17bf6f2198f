/*
 * Shows dialog 2 for an item without any lookup result, after removing dialog 3. Title and
 * description come from the item, and the artist, album, year and Shoutcast fields are blanked.
 */
package net.mivorio.dev260045.app795559;

final class Radio231759Closure17 implements Runnable {
	final Radio231759 radio;
	final AudioItem item;

	Radio231759Closure17(final Radio231759 aRadio, final AudioItem anItem) {
		radio = aRadio;
		item = anItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio231759.access$5300(radio);
		Radio231759.access$5500(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio231759.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
