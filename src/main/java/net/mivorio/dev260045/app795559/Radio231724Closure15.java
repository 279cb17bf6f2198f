/*
 * Receives the result of a Shoutcast playlist query for one AudioItem: certain errors store the
 * returned HTML on the radio, and track info goes to access$3100.
 */
package net.mivorio.dev260045.app795559;

final class Radio231724Closure15 implements ShoutcastInfoTask.PlaylistCallback {
	final Radio231724 radio;
	final AudioItem item;

	Radio231724Closure15(Radio231724 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String playlistHtml, int statusCode) {
		// Only status codes -3 and -1 record the HTML; any other code is ignored.
		if (statusCode != -3 && statusCode != -1) {
			return;
		}
		radio.lastBadHtml = playlistHtml;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		Radio231724.access$3100(radio, item, trackInfo);
	}
}
