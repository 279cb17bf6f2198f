/*
 * Callback that takes the track info looked up for one audio item. It dismisses dialog 3, fills
 * the radio's track-info fields from the item and the result, marks track info as showing, and
 * opens dialog 2.
 */
package net.mivorio.dev260045.app795559;

final class Radio231936Closure16 implements TrackInfoCallback {
    final Radio231936 radio;
    final AudioItem item;

    Radio231936Closure16(Radio231936 radio231936, AudioItem audioItem) {
        this.radio = radio231936;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio231936.access$5300(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null result still leads to dialog 2. Artist, album and year are then blanked so that
        // values from an earlier track do not stay.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio231936.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio231936.access$5500(this.radio);
        this.radio.showDialog(2);
    }
}
