/*
 * Fills the track info fields of a Radio231901 from a lookup result for one AudioItem, removing
 * dialog 3 first and showing dialog 2 at the end.
 */
package net.mivorio.dev260045.app795559;

final class Radio231901Closure16
        implements TrackInfoCallback
{
    final Radio231901 radio;
    final AudioItem item;

    Radio231901Closure16(Radio231901 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.radio.removeDialog(3);
        Radio231901.access$5300(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year blanked. The title and
        // description always come from the item, and the Shoutcast field is always cleared.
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
        this.radio.trackInfoDescription = this.item.description;
        Radio231901.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio231901.access$5500(this.radio);
        this.radio.showDialog(2);
    }
}
