/*
 * Receives playlist callbacks for a stored item: it keeps the failed HTML on radio only for error
 * codes -3 and -1, and passes track info for the item to Radio231738.
 */
package net.mivorio.dev260045.app795559;

final class Radio231738Closure15 implements ShoutcastInfoTask.PlaylistCallback {
	Radio231738Closure15(Radio231738 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int errorCode) {
		if ((errorCode != -3) && (errorCode != -1))
			return;
		radio.lastBadHtml = html;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		Radio231738.access$3100(radio, item, trackInfo);
	}

	final Radio231738 radio;
	final AudioItem item;
}
