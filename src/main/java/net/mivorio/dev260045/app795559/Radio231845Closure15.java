/*
 * Callback for one AudioItem that passes track info on to Radio231845 and, for error codes -3 and
 * -1 only, stores the returned HTML in lastBadHtml.
 */
package net.mivorio.dev260045.app795559;

final class Radio231845Closure15
implements ShoutcastInfoTask.PlaylistCallback {
    Radio231845Closure15(Radio231845 radio231845, AudioItem audioItem) {
        this.outer = radio231845;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        Radio231845.access$3100(outer, item, trackInfo2);
    }

    @Override
    public final void onError(String html, int n) {
        if (n != -3 && n != -1) {
            return;
        }
        outer.lastBadHtml = html;
    }

    final Radio231845 outer;
    final AudioItem item;
}
