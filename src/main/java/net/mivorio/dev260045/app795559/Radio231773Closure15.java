/*
 * Callback for one AudioItem. For status codes -3 or -1 it keeps the error result in the radio's
 * lastBadHtml, and on success it passes the item and TrackInfo2 to access$3100.
 */
package net.mivorio.dev260045.app795559;

final class Radio231773Closure15 implements ShoutcastInfoTask.PlaylistCallback {
    final Radio231773 radio;
    final AudioItem item;

    Radio231773Closure15(Radio231773 r, AudioItem i) { radio=r; item=i; }

    @Override
    public final void onError(String result, int statusCode) {
        if (statusCode == -3 || statusCode == -1) radio.lastBadHtml = result;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 ti) {
        Radio231773.access$3100(radio, item, ti);
    }
}
