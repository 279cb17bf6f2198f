/*
 * Fills the same track-info fields as the callback version using only the item's title and
 * description, blanks artist, album, year and the shoutcast field, and then calls showDialog(2).
 */
package net.mivorio.dev260045.app795559;

// Shows the track info dialog with only the audio item's own title and description
final class Radio231972Closure17 implements Runnable {
    final Radio231972 radio;
    final AudioItem item;
    Radio231972Closure17(Radio231972 radio, AudioItem item) { this.radio = radio; this.item = item; }
    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio231972.access$5300(radio);
        Radio231972.access$5500(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio231972.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
