/*
 * Callback for a Shoutcast info lookup that holds a Radio231799 and an AudioItem. It keeps the
 * returned HTML on the radio for errors -3 and -1, and passes track info to Radio231799 together
 * with the item.
 */
package net.mivorio.dev260045.app795559;

final class Radio231799Closure15 implements ShoutcastInfoTask.PlaylistCallback {

    final Radio231799 radio;
    final AudioItem item;

    Radio231799Closure15(Radio231799 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        // Any other error code is ignored and leaves lastBadHtml unchanged.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
        Radio231799.access$3100(radio, item, trackInfo);
    }
}
