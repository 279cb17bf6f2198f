/*
 * Handles a Shoutcast lookup for one AudioItem: forwards the track info to Radio232012 and keeps
 * the raw HTML for certain errors.
 */
package net.mivorio.dev260045.app795559;

final class Radio232012Closure15 implements ShoutcastInfoTask.PlaylistCallback {
    final Radio232012 radio;
    final AudioItem item;

    Radio232012Closure15(Radio232012 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int message) {
        // Only codes -3 and -1 store the HTML in lastBadHtml; other codes are ignored.
        switch (message) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 track) {
        Radio232012.access$3100(radio, item, track);
    }
}
