/*
 * Receives results from a Shoutcast info task for one audio item: response codes -3 and -1 store
 * the returned HTML on the radio, and track info is handed to the radio through its static helper.
 */
package net.mivorio.dev260045.app795559;

final class Radio231852Closure15 implements ShoutcastInfoTask.PlaylistCallback {
    final Radio231852 radio;
    final AudioItem audioItem;

    Radio231852Closure15(Radio231852 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onError(String html, int responseCode) {
        switch (responseCode) {
            case -3:
                radio.lastBadHtml = html;
                break;
            case -1:
                radio.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info2) {
        Radio231852.access$3100(radio, audioItem, info2);
    }
}
