/*
 * Callback for fetched track info that copies the item's title and description, plus the returned
 * artist, album and year, into fields of radio, then calls showDialog(2), so those fields are set
 * before the dialog opens.
 */
package net.mivorio.dev260045.app795559;

// Shows the track info dialog once the track info has been fetched
final class Radio231972Closure16 implements TrackInfoCallback {
    final Radio231972 radio;
    final AudioItem item;
    Radio231972Closure16(Radio231972 radio, AudioItem item) { this.radio = radio; this.item = item; }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio231972.access$5300(radio);
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown.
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
        Radio231972.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio231972.access$5500(radio);
        radio.showDialog(2);
    }
}
