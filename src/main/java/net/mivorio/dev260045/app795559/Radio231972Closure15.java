package net.mivorio.dev260045.app795559;

// Receives the page result and the loaded track info for an audio item
final class Radio231972Closure15 implements ShoutcastInfoTask.PlaylistCallback {
    final Radio231972 radio;
    final AudioItem item;
    Radio231972Closure15(Radio231972 radio, AudioItem item) { this.radio = radio; this.item = item; }
    @Override
    public final void onError(String html, int httpCode) {
        // only the result codes -3 and -1 keep the page
        if (httpCode != -3 && httpCode != -1) {
            return;
        }
        radio.lastBadHtml = html;
    }
    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        Radio231972.access$3100(radio, item, info);
    }
}
