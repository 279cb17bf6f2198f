/*
 * Forwards track info from a ShoutcastInfoTask callback, together with one audio item, to
 * Radio231745.access$3100. On error codes -3 and -1 it stores the returned HTML in
 * radio.lastBadHtml; other codes are ignored.
 */
package net.mivorio.dev260045.app795559;

final class Radio231745Closure15
        implements ShoutcastInfoTask.PlaylistCallback {
    Radio231745Closure15(
            Radio231745 radio,
            AudioItem audioItem) {

        this.radio = radio; this.item = audioItem;
    }

    @Override
    public final void onError(String html, int statusCode) {
        switch (statusCode) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        Radio231745.access$3100(radio, item, trackInfo2);
    }

    final Radio231745 radio;
    final AudioItem item;
}
