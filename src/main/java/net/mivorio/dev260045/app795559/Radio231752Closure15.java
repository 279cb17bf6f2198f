/*
 * Callback for a Shoutcast info request: it keeps the error message on the radio for the listed
 * error codes and passes any track info to Radio231752 together with this item.
 */
package net.mivorio.dev260045.app795559;

final class Radio231752Closure15 implements ShoutcastInfoTask.PlaylistCallback {

    final Radio231752 radio;
    final AudioItem audioItem;

    Radio231752Closure15(Radio231752 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onError(String message, int errorCode) {
        // only these error codes keep the server response
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = message;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        Radio231752.access$3100(radio, audioItem, trackInfo);
    }
}
