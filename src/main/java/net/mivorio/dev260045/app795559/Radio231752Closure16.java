/*
 * Shows track info for an item: it removes dialog 3, fills the radio's track-info fields from the
 * item's title and description and the result's artist, album and year, then marks track info as
 * showing and shows dialog 2.
 */
package net.mivorio.dev260045.app795559;

final class Radio231752Closure16 implements TrackInfoCallback {

    final Radio231752 radio;
    final AudioItem audioItem;

    Radio231752Closure16(Radio231752 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio231752.access$5300(radio);
        radio.trackInfoTitle = audioItem.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        Radio231752.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio231752.access$5500(radio);
        radio.showDialog(2);
    }
}
