/*
 * Bridges a ShoutcastInfoTask playlist lookup back to a Radio231873, pairing each track-info
 * result with the captured item; some error codes also store their message on the radio.
 */
package net.mivorio.dev260045.app795559;

final class Radio231873Closure15 implements ShoutcastInfoTask.PlaylistCallback {
	final Radio231873 radio;
	final AudioItem item;

	Radio231873Closure15(Radio231873 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		Radio231873.access$3100(radio, item, trackInfo);
	}

	@Override
	public final void onError(String errMsg, int err) {
		// only the error codes -3 and -1 keep the message
		if (err == -3 || err == -1) {
			radio.lastBadHtml = errMsg;
		}
	}
}
