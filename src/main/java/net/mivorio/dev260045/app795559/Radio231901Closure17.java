/*
 * Shows dialog 2 for one AudioItem after removing dialog 3, with only the item's title and
 * description filled in and the other fields blanked. This matches what Radio231901Closure16 does
 * for a null result, except that access$5500 is called before the fields are set rather than
 * after.
 */
package net.mivorio.dev260045.app795559;

final class Radio231901Closure17
        implements Runnable
{
    final Radio231901 radio;
    final AudioItem item;

    Radio231901Closure17(Radio231901 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        Radio231901.access$5300(this.radio);
        Radio231901.access$5500(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio231901.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
