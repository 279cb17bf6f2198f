/*
 * Relays a Shoutcast info lookup for one item to the activity: track info is passed on with the
 * item, and some errors keep their HTML in lastBadHtml.
 */
package net.mivorio.dev260045.app795559;

final class Radio231759Closure15 implements ShoutcastInfoTask.PlaylistCallback {
	final Radio231759 radio;
	final AudioItem item;

	Radio231759Closure15(final Radio231759 aRadio, final AudioItem anItem) {
		radio = aRadio;
		item = anItem;
	}
	
	@Override
	public final void onError(String html, int errorId) {
		// Only error ids -3 and -1 record the HTML; other errors are ignored.
		if ((errorId == -3) || (errorId == -1)) {
			radio.lastBadHtml = html;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 anInfo) {
		Radio231759.access$3100(radio, item, anInfo);
	}

}
