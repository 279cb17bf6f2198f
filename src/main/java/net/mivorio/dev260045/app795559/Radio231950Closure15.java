/*
 * Callback tied to a radio screen and one audio item: it passes track info on to the owner, and
 * for some errors it keeps the returned page.
 */
package net.mivorio.dev260045.app795559;

final class Radio231950Closure15 implements ShoutcastInfoTask.PlaylistCallback {
	Radio231950Closure15(final Radio231950 radio, final AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 trackInfo) {
		Radio231950.access$3100(owner, item, trackInfo);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		// Only these error codes keep the received page
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		// Replaces any page stored earlier in owner.lastBadHtml.
		owner.lastBadHtml = html;
	}

	final Radio231950 owner;

	final AudioItem item;
}
