/*
 * Shows the track-info dialog when no lookup result exists. It removes dialog 3, takes only the
 * title and description from the item, blanks the artist, album, year and Shoutcast fields, and
 * shows dialog 2.
 */
package net.mivorio.dev260045.app795559;

final class Radio231745Closure17
        implements Runnable {
    Radio231745Closure17(
            Radio231745 radio,
            AudioItem audioItem) {
        this.radio = radio; this.item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio231745.access$5300(radio);
        // Unlike Radio231745Closure16, this calls access$5500 before the fields are filled and
        // before showingTrackInfo is set.
        Radio231745.access$5500(radio);
        radio.trackInfoTitle       = item.title;
        radio.trackInfoArtist      =
            "";
        radio.trackInfoAlbum       =
            "";
        radio.trackInfoYear        =
            "";
        radio.trackInfoShoutcast   =
            "";
        radio.trackInfoDescription = item.description;

        Radio231745.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio231745 radio;
    final AudioItem item;
}
