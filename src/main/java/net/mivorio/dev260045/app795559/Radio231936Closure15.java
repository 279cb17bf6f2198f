/*
 * Receives playlist callbacks from a ShoutcastInfoTask on behalf of one Radio231936 and one
 * AudioItem, and passes track info on to the radio.
 */
package net.mivorio.dev260045.app795559;

final class Radio231936Closure15 implements ShoutcastInfoTask.PlaylistCallback {
    final Radio231936 radio;
    final AudioItem item;

    Radio231936Closure15(Radio231936 radio231936, AudioItem audioItem) {
        this.radio = radio231936;
        this.item = audioItem;
    }

    @Override
    public final void onError(String message, int code) {
        switch (code) {
            // Error codes -3 and -1 keep the message in lastBadHtml on the radio. Every other code
            // is ignored.
            case -3:
            case -1:
                this.radio.lastBadHtml = message;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        Radio231936.access$3100(this.radio, this.item, trackInfo2);
    }
}
