/*
 * Callback that fills the radio's track info fields from the AudioItem and the lookup result, then
 * shows dialog 2. The item supplies the title and description, the lookup supplies artist, album
 * and year, and the Shoutcast field is always cleared.
 */
package net.mivorio.dev260045.app795559;

final class Radio231799Closure16 implements TrackInfoCallback {

    final Radio231799 radio;
    final AudioItem item;

    Radio231799Closure16(Radio231799 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the fields are set and dialog 2 is shown.
        radio.removeDialog(3);
        Radio231799.access$5300(radio);
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier track do not
        // remain on display.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio231799.access$5000(radio);

        // The flag is set before dialog 2 is shown.
        radio.showingTrackInfo = true;

        Radio231799.access$5500(radio);

        radio.showDialog(2);
    }
}
