/*
 * Fills the track info fields of Radio231866 when a track info lookup returns, then closes dialog
 * 3 and opens dialog 2.
 */
package net.mivorio.dev260045.app795559;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    private final Radio231866 radio;
    private final AudioItem item;

    TrackInfoLoadCallback(Radio231866 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year and the item's
        // own title and description.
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
        radio.updateTrackInfoDisplay();
        radio.showingTrackInfo = true;
        // Here the dialog is prepared after the fields are set and the display updated, whereas
        // FallbackTrackInfoTask prepares it first.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
