/*
 * Fills the radio's track fields from an item and its looked-up TrackInfo, then replaces dialog 3
 * with dialog 2.
 */
package net.mivorio.dev260045.app795559;

final class Radio231894Closure16 implements TrackInfoCallback
{
    final Radio231894 radio;
    final AudioItem item;

    Radio231894Closure16(Radio231894 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio231894.access$5300(radio);
        radio.trackTitle = item.title;
        // A null trackinfo sets artist, album and year to empty strings, so no values from an
        // earlier track remain.
        if (trackinfo != null)
        {
            radio.trackArtist = trackinfo.artist;
            radio.trackAlbum = trackinfo.album;
            radio.trackYear = trackinfo.year;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        // The shoutcast field is cleared on both paths; title and description come from the item,
        // not the lookup.
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio231894.access$5000(radio);
        // The flag is set and the accessors run before showDialog(2), so the fields are filled
        // when that dialog is shown.
        radio.showingTrackInfo = true;
        Radio231894.access$5500(radio);
        radio.showDialog(2);
    }
}
