/*
 * Fills the radio's track-info fields for one item from a lookup result and then shows dialog 2
 * after closing dialog 3. The title and description always come from the item; only artist, album
 * and year come from the lookup.
 */
package net.mivorio.dev260045.app795559;

final class Radio232005Closure16 implements TrackInfoCallback {
    private final Radio232005 radio;
    private final AudioItem item;

    Radio232005Closure16(Radio232005 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio232005.access$5300(radio);
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year, so no values
        // from an earlier item remain.
        if(trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is cleared in both cases.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio232005.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio232005.access$5500(radio);
        radio.showDialog(2);
    }
}
