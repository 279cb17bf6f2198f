/*
 * Relays the result of a ShoutcastInfoTask playlist lookup for one AudioItem back to the
 * Radio231998 instance it was created with.
 */
package net.mivorio.dev260045.app795559;

final class Radio231998Closure15 implements ShoutcastInfoTask.PlaylistCallback {
    final Radio231998 radio;
    final AudioItem item;

    Radio231998Closure15(Radio231998 Radio231998, AudioItem audioItem) {
        this.radio = Radio231998;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        // Passes the stored item and the received info to a Radio231998 helper.
        Radio231998.access$3100(this.radio, item, trackInfo2);
    }

    @Override
    public final void onError(String filename, int statusCode) {
        // Only codes -1 and -3 record the filename in lastBadHtml; any other code is ignored.
        if (statusCode == -1 || statusCode == -3) {
            this.radio.lastBadHtml = filename;
        }
    }
}
