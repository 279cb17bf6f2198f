/*
 * Runnable that shows track info from the audio item alone, with artist, album, year and Shoutcast
 * left blank, replacing dialog 3 with dialog 2.
 */
package net.mivorio.dev260045.app795559;

final class Radio231950Closure17 implements Runnable {
	Radio231950Closure17(final Radio231950 radio, final AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio231950.access$5300(owner);
		Radio231950.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio231950.access$5000(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Radio231950 owner;

	final AudioItem item;
}
