/*
 * Callback that receives looked-up track info for one audio item, copies it into the radio's
 * track-info fields, then removes dialog 3 and shows dialog 2.
 */
package net.mivorio.dev260045.app795559;

final class Radio231929Closure16 implements TrackInfoCallback {

    final Radio231929 radio;
    final AudioItem     item;

    Radio231929Closure16(Radio231929 radio, AudioItem item) {
        this.radio = radio;

        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio231929.access$5300(radio);
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked and title and
        // description taken from the item.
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
        radio.trackInfoDescription = item.description;
        Radio231929.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio231929.access$5500(radio);
        radio.showDialog(2);
    }

}
