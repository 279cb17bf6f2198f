/*
 * Removes dialog 3, fills the radio's track-info fields from the item and the TrackInfo result,
 * then shows dialog 2.
 */
package net.mivorio.dev260045.app795559;

final class Radio231773Closure16 implements TrackInfoCallback {
    final Radio231773 radio;
    final AudioItem item;

    Radio231773Closure16(Radio231773 r, AudioItem i) { radio=r; item=i; }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        radio.removeDialog(3);
        Radio231773.access$5300(radio);
        radio.trackInfoTitle = item.title;
        // A null result blanks the artist, album and year so that old values are not shown. The
        // Shoutcast field is cleared in every case.
        if (ti != null) {
            radio.trackInfoArtist = ti.artist;
            radio.trackInfoAlbum = ti.album;
            radio.trackInfoYear = ti.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio231773.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio231773.access$5500(radio);
        radio.showDialog(2);
    }
}
