/*
 * Fills the Radio232012 track-info fields from a fetched TrackInfo and the item's title and
 * description, then removes dialog 3 and shows dialog 2.
 */
package net.mivorio.dev260045.app795559;

final class Radio232012Closure16 implements TrackInfoCallback {
    final Radio232012 radio;
    final AudioItem item;

    Radio232012Closure16(Radio232012 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        radio.removeDialog(3);
        Radio232012.access$5300(radio);
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier item are not
        // shown.
        if (track != null) {
            radio.trackInfoArtist = track.artist;
            radio.trackInfoAlbum = track.album;
            radio.trackInfoYear = track.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // This path never has Shoutcast data, so that field is always cleared.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio232012.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio232012.access$5500(radio);
        radio.showDialog(2);
    }
}
