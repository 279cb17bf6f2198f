/*
 * Receives shoutcast info results for one audio item. Track info is passed to the radio together
 * with that item, and error codes -1 and -3 store the failing url on the radio.
 */
package net.mivorio.dev260045.app795559;

final class Radio231929Closure15 implements ShoutcastInfoTask.PlaylistCallback {

    final Radio231929 radio;

    final AudioItem   item;

    Radio231929Closure15(Radio231929 radio, AudioItem item) {
        this.radio = radio;

        this.item = item;
    }

    @Override
    public final void onError(String url, int returnCode) {
        switch (returnCode) {
        case -1:
        case -3:
            radio.lastBadHtml = url;
            break;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 shoutcastInfo) {
        Radio231929.access$3100(radio, item, shoutcastInfo);
    }

}
