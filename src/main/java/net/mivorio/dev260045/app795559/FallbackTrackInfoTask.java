/*
 * Fills the track info fields of Radio231866 from the item alone, with artist, album, year and
 * shoutcast set to empty strings, then opens dialog 2.
 */
package net.mivorio.dev260045.app795559;

/**
 * Displays the track info dialog with the item's own title and description.
 */
final class FallbackTrackInfoTask implements Runnable {
    private final Radio231866 radio;
    private final AudioItem item;

    FallbackTrackInfoTask(Radio231866 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed and the old state cleared before the dialog is prepared and filled.
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoDisplay();
        // The flag is set before showDialog(2), the same order TrackInfoLoadCallback uses.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
