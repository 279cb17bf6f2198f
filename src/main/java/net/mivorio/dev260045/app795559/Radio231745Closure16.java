/*
 * Fills Radio231745's track-info fields for one audio item after removing dialog 3, then shows
 * dialog 2. The title and description always come from the item. The artist, album and year come
 * from trackInfo, or become empty strings when it is null.
 */
package net.mivorio.dev260045.app795559;

final class Radio231745Closure16
        implements TrackInfoCallback {
    Radio231745Closure16(
            Radio231745 radio,
            AudioItem audioItem) {

        this.radio = radio; this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);

        Radio231745.access$5300(radio);

        radio.trackInfoTitle       = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist      = trackInfo.artist;
            radio.trackInfoAlbum       = trackInfo.album;
            radio.trackInfoYear        = trackInfo.year;
        }
        else {
            radio.trackInfoArtist      =
                "";
            radio.trackInfoAlbum       =
                "";
            radio.trackInfoYear        =
                "";
        }
        // The Shoutcast field is cleared in both cases, since this lookup supplies no Shoutcast
        // data.
        radio.trackInfoShoutcast   =
            "";
        radio.trackInfoDescription = item.description;

        Radio231745.access$5000(radio);

        // The flag is set before access$5500 and showDialog(2) run, so both of them see it as
        // true.
        radio.showingTrackInfo = true;
        Radio231745.access$5500(radio);
        radio.showDialog(2);
    }

    final Radio231745 radio;
    final AudioItem item;
}
